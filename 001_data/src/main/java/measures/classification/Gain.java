/*
 * Sums the entropy term -p·log2(p) per class share; a share of zero gives 0.
 */
package measures.classification;

import util.MathUtils;

public class Gain extends MeasureBase{

    public Gain(){
        this.min=0.0;
        this.max=Double.MAX_VALUE;
    }

    public double impurity(double p){
        // Returning 0 at p=0 keeps 0·log2(0) out of the sum, using its limit instead.
        if(p==0.0){
            return 0.0;
        }
        return -p*MathUtils.log2(p);
    }


}
