package data.parameter;

import data.feature.SingleValueFeature;
import data.value.Value;

import java.util.Arrays;

import org.jdom2.Element;

/**
 * Affine numeric shift
 */
public class AffineShift extends NumericShiftFunction{
	
	private double alpha;
	private double beta;
	
	/**
	 * Constructor for AffineShift
	 */
	public AffineShift() {
		super();
		this.alpha = 1.;
		this.beta = 0.;
	}

	/**
	 * Constructor for AffineShift
	 *
	 */
	public AffineShift(SingleValueFeature svf) {
		this.alpha = 1.;
		this.beta = 0.;
		this.feature = svf;
	}
	
	/**
	 * Constructor for AffineShift
	 * @param slope
	 * @param intercept
	 */
	public AffineShift(double slope, double intercept) {
		// The implicit super() leaves both ranges at {0, 1} and the shift uninitialized.
		this.alpha = slope;
		this.beta = intercept;
	}
	
	/**
	 * Constructor for AffineShift
	 */
	public AffineShift(double slope, double intercept, SingleValueFeature svf) {
		this.alpha = slope;
		this.beta = intercept;
		this.feature = svf;
	}

	/**
	 * All four attributes must be present and parse as doubles, or an exception is thrown. Storing
	 * the original range marks the shift initialized, while the deploy range stays at {0, 1}.
	 */
	public AffineShift(Element shiftEl){
		this(Double.valueOf(shiftEl.getAttributeValue("slope")),
				Double.valueOf(shiftEl.getAttributeValue("intercept")));
		this.setParamsOrig(new double[]{Double.valueOf(shiftEl.getAttributeValue("minOrig")),
				Double.valueOf(shiftEl.getAttributeValue("maxOrig"))});
	}
	
	@Override
	public Value apply(Value input) {
		// The input must carry a number. For example, slope 2 and intercept 1 map 3.0 to 7.0.
		return new Value(alpha*input.getNumericValue()+beta);
	}
	
	/**
	 * Returns the slope
	 * @return the slope
	 */
	public double getAlpha() {
		return alpha;
	}
	
	/**
	 * Sets the slope
	 * @param alpha
	 */
	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * Returns the intercept
	 * @return the intercept
	 */
	public double getBeta() {
		return beta;
	}
	
	/**
	 * Sets the intercept
	 */
	public void setBeta(double beta) {
		this.beta = beta;
	}

	/**
	 * The copy is initialized and deployed exactly when this shift is. The feature and the output
	 * flag are not carried over.
	 */
	@Override
	public AffineShift clone(){
		AffineShift res = new AffineShift(this.alpha, this.beta);
		res.paramsOrig = Arrays.copyOf(this.paramsOrig, this.paramsOrig.length);
		res.paramsDeploy = Arrays.copyOf(this.paramsDeploy, this.paramsDeploy.length);
		res.initialized = this.initialized;
		res.deployed = this.deployed;
		return res;
	}

	/**
	 * Expects at least two entries, in the order {slope, intercept} that getParameters returns.
	 */
	public void setParameters(double[] params){
		this.alpha = params[0];
		this.beta = params[1];
	}

	/**
	 * The deploy range is not written, so a shift read back from XML starts undeployed.
	 */
	public Element toXMLElement(){
		Element el = new Element("affine");

		el.setAttribute("slope", String.valueOf(this.alpha));
		el.setAttribute("intercept", String.valueOf(this.beta));
		el.setAttribute("minOrig", String.valueOf(this.paramsOrig[0]));
		el.setAttribute("maxOrig", String.valueOf(this.paramsOrig[1]));

		return el;
	}

	@Override
	public String toString(){
		return Arrays.toString(this.paramsOrig)+" "+ Arrays.toString(this.paramsDeploy)+" "+this.alpha+"*x+"+this.beta;
	}

	@Override
	public double[] getParameters(){
		return new double[]{this.alpha,this.beta};
	}

	@Override
	public void rebootParams(){
		this.alpha = 1.;
		this.beta = 0.;
	}

}
