package measures.regression;

import data.instance.Instance;
import data.instance.Instances;

/**
 * Population standard deviation of numeric labels, used as the per-part spread.
 */
public class StandardDeviation extends MeasureBase{

    public StandardDeviation(){
        this.min=0.0;
        this.max=Double.MAX_VALUE;
    }

    public double scoreForOnePartition(Instances ex){
        double res=0.0;

        // One or zero examples give 0.
        if(ex.size()>1){
            int n=ex.size();
            double sumSquares=0.0;
            double sum=0.0;

            for(Instance inst:ex){
                Double val=inst.getLabel().getNumericValue();
                sumSquares+=val*val;
                sum+=val;
            }

            sumSquares/=n;
            sum/=n;
            // E[x²] minus the squared mean, e.g. labels 1 and 3 give 5-4=1 and a standard
            // deviation of 1.
            res=sumSquares-sum*sum;

            // Rounding can push the difference slightly below zero, so it is clamped before the
            // square root.
            res=(res<0)? 0.0 : Math.sqrt(res);
            return res;
        }
        else{
            return res;
        }
    }
}
