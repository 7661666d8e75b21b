/*
 * Contract for ending tree growth at a node: true means stop splitting these instances.
 */
package model.criterion.stop;

import data.instance.Instances;

public interface StopCriterion {
	public boolean stopCriterion(Instances insts);
}
