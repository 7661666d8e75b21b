/*
 * Rejects a node split when its left or right side holds fewer than minSize instances.
 */
package model.criterion.cancel;

import model.NodeSplit;

public class MinLeafSize implements CancelCriterion {
	private int minSize;
	
	public MinLeafSize(int instPerLeaf){
		minSize=instPerLeaf;
	}
	
	public boolean cancelCriterion(NodeSplit spl) {
		// Counts instances, not weights: with minSize 3, sides of 5 and 2 give true.
		if(spl.getLeft().size()<minSize || spl.getRight().size()<minSize)
			return true;
		else
			return false;
	}

}
