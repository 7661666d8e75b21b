package measures.classification;

/**
 * Gini term p(1-p) per class share, summed by MeasureBase into Gini gain.
 */
public class Gini extends MeasureBase{

    public Gini(){
        this.min=0.0;
        this.max=Double.MAX_VALUE;
    }

    public double impurity(double p){
        return p*(1.0-p);
    }
}
