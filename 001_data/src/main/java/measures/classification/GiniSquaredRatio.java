package measures.classification;

/**
 * Square-root Gini gain divided by its own split information; declared range 0 to 1.
 */
public class GiniSquaredRatio extends MeasureRatio{

    public GiniSquaredRatio(){
        super(new GiniSquared());
        this.min=0.0;
        this.max=1.0;
    }
}
