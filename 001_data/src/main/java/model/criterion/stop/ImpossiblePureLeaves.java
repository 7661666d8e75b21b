/*
 * Stop test that ends growth when the set has fewer than twice minSize instances, or when fewer
 * than two labels each occur at least minSize times.
 */
package model.criterion.stop;

import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.HashMap;

public class ImpossiblePureLeaves implements StopCriterion {
	private int minSize;

	public ImpossiblePureLeaves(int instPerLeaf) {
		minSize=instPerLeaf;
	}
	
	public boolean stopCriterion(Instances insts) {
		if(insts.size()<2*minSize)
			return true;
		boolean res=false;
		HashMap<Value,Integer> counts=new HashMap<Value,Integer>();
		for(Instance inst:insts){
			Value val=inst.getLabel();
			if(!counts.containsKey(val))
				counts.put(val, 0);
			counts.put(val, counts.get(val)+1);
		}
		// Counts are unweighted: with minSize 2 and labels a:5, b:1, only one label qualifies, so
		// it stops.
		int countAboveNeeded=counts.size();
		for(Integer c:counts.values()){
			if(c<minSize)
				countAboveNeeded-=1;
		}
		res=(countAboveNeeded<2);
		return res;
	}
	
}
