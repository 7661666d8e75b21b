package measures.classification;

/**
 * Entropy gain divided by entropy split information; declared range 0 to 1.
 */
public class GainRatio extends MeasureRatio{

    public GainRatio(){
        super(new Gain());
        this.min=0.0;
        this.max=1.0;
    }
}
