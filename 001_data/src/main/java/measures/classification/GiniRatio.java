package measures.classification;

/**
 * Gini gain divided by Gini split information; declared range 0 to 1.
 */
public class GiniRatio extends MeasureRatio{

    public GiniRatio(){
        super(new Gini());
        this.min=0.0;
        this.max=1.0;
    }
}
