/*
 * Reports a set as pure when every label equals the first one; an empty set counts as pure.
 */
package model.criterion.stop;

import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

public class PureLeaf implements StopCriterion {

	public boolean stopCriterion(Instances insts) {
		boolean pure=true;
		if(!insts.isEmpty()){
			Value firstVal=null;
			for(Instance inst:insts){
				Value val=inst.getLabel();
				if(firstVal==null)
					firstVal=val;
				else
					pure= pure && val.equals(firstVal);
			}
		}
		return pure;
	}
}
