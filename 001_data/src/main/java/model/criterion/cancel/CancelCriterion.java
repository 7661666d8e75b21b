/*
 * Contract for rejecting a candidate split: true means discard it.
 */
package model.criterion.cancel;

import model.NodeSplit;

public interface CancelCriterion {
	public boolean cancelCriterion(NodeSplit spl);
}
