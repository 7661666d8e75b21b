package measures.classification;

/**
 * MinClass gain divided by MinClass split information; declared range 0 to 1.
 */
public class MinClassRatio extends MeasureRatio{

    public MinClassRatio(){
        super(new MinClass());
        this.min=0.0;
        this.max=1.0;
    }
}
