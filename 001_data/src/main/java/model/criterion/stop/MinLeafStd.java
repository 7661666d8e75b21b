/*
 * Stops growth once a node's weighted label variance drops below f squared times the variance of
 * the set given at construction, so its standard deviation is under f times that baseline.
 */
package model.criterion.stop;

import data.instance.Instance;
import data.instance.Instances;

public class MinLeafStd implements StopCriterion {
	private Double threshold;
	
	/**
	 * Variance is the weighted mean of squares minus the squared weighted mean; sets of zero or
	 * one instance keep variance 0.
	 */
	public MinLeafStd(Instances insts, double f) {
		double variance=0;
		if(insts.size()>1){
			double squareSum=0;
			double sum=0;
			double count=0;
			for(Instance inst:insts){
				Double val=inst.getLabel().getNumericValue();
				squareSum+=inst.getWeight()*val*val;
				sum+=inst.getWeight()*val;
				count+=inst.getWeight();
			}
			squareSum/=count;
			sum/=count;
			variance=squareSum-sum*sum;
		}
		threshold=f*f*variance;
	}

	public boolean stopCriterion(Instances insts) {
		double variance=0;
		if(insts.size()>1){
			double squareSum=0;
			double sum=0;
			double count=0;
			for(Instance inst:insts){
				Double val=inst.getLabel().getNumericValue();
				squareSum+=inst.getWeight()*val*val;
				sum+=inst.getWeight()*val;
				count+=inst.getWeight();
			}
			squareSum/=count;
			sum/=count;
			variance=squareSum-sum*sum;
		}
		
		// Example: f 0.5 and baseline variance 4 give threshold 1, so a node with variance 0.8
		// stops.
		if(variance<threshold)
			return true;
		else
			return false;
	}
	
}
