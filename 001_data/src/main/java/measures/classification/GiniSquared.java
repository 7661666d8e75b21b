package measures.classification;

/**
 * Square root of the Gini term p(1-p), summed per class by MeasureBase.
 */
public class GiniSquared extends MeasureBase{

    public GiniSquared(){
        this.min=0.0;
        this.max=Double.MAX_VALUE;
    }
    public double impurity(double p){
        return Math.sqrt(p*(1.0-p));
    }
}
