package measures.classification;

/**
 * Per-class term min(p, 1-p), summed by MeasureBase into a split score.
 */
public class MinClass extends MeasureBase{

    public double impurity(double p){
        return (p>(1-p))? (1-p) : p;
    }
}
