package measures.regression;

import data.instance.Instance;
import data.instance.Instances;

/**
 * Population variance of numeric labels, computed as E[x²] minus the squared mean.
 */
public class Variance extends MeasureBase{

    public Variance(){
        this.min=0.0;
        this.max=Double.MAX_VALUE;
    }

    public double scoreForOnePartition(Instances ex){
        double res=0.0;

        // One or zero examples leave the result at 0.
        if(ex.size()>1){
            double n=ex.size();
            double sumSquares=0.0;
            double sum=0.0;

            for(Instance inst:ex){
                Double val=inst.getLabel().getNumericValue();
                sumSquares+=val*val;
                sum+=val;
            }

            sumSquares/=n;
            sum/=n;
            res=sumSquares-sum*sum;
        }

        // Example: labels 2, 4 and 6 give 56/3-16≈2.67. Rounding negatives are clamped to 0.
        return (res<0)? 0.0 : res;
    }
}
