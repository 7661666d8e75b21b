/*
 * Stops growth when the set has fewer than twice minSize instances, too few for two minimum-sized
 * sides.
 */
package model.criterion.stop;

import data.instance.Instances;

public class LeafTooSmall implements StopCriterion {
	private int minSize;

	public LeafTooSmall(int instPerLeaf) {
		minSize=instPerLeaf;
	}
	
	public boolean stopCriterion(Instances insts) {
		if(insts.size()<2*minSize)
			return true;
		else
			return false;
	}

}
