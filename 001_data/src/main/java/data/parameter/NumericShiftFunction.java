/*
 * Holds the state shared by numeric shift functions: an original range and a deployment range,
 * each set once and guarded by a flag, while subclasses supply the formula and its parameters.
 * setParamsOrig must succeed before setParamsDeploy has any effect; reboot clears both ranges,
 * rebootDeploy only the deployment.
 */
package data.parameter;

import data.feature.SingleValueFeature;
import data.value.Value;

import org.jdom2.Element;

/**
 * Function to apply to a numeric feature and optimize.
 */
public abstract class NumericShiftFunction implements Cloneable{

    protected SingleValueFeature feature;

    /**
     * Both ranges start as {0, 1}, with index 0 as the minimum and index 1 as the maximum.
     */
    protected double[] paramsOrig;
    protected double[] paramsDeploy;

    protected boolean initialized;
    protected boolean deployed;

    boolean output;

    public NumericShiftFunction(){
        this.paramsOrig = new double[]{0., 1.};
        this.paramsDeploy = new double[]{0., 1.};
        this.initialized = false;
        this.deployed = false;
        this.output = false;
    }

    public abstract Value apply(Value input);

    public abstract void setParameters(double[] params);

    public abstract double[] getParameters();

    public abstract NumericShiftFunction clone();

    public abstract Element toXMLElement();

    public abstract String toString();

    public void setFeature(SingleValueFeature svf){
        this.feature = svf;
    }

    public void setOutput(){
        output = true;
    }

    public boolean isOutput(){
        return this.output;
    }

    /**
     * Reads the first child element; only an "affine" child yields a shift, another name returns
     * null, and an element without children makes get(0) throw.
     */
    public static NumericShiftFunction fromXML(Element shEl){
        Element shiftEl = shEl.getChildren().get(0);
        if(shiftEl.getName().equals("affine")){
            return new AffineShift(shiftEl);
        }
        else{
            return null;
        }
    }

    public double[] getParamsOrig() {
        return paramsOrig;
    }

    public void setParamsOrig(double[] paramsOrig) {
        // A null range, or any call after initialization, is ignored, so the first non-null range
        // stays until reboot.
        if(!this.initialized && paramsOrig!=null) {
            this.paramsOrig = paramsOrig;
            this.initialized = true;
        }
    }

    public double[] getParamsDeploy() {
        return paramsDeploy;
    }

    public void setParamsDeploy(double[] paramsDeploy) {
        // Ignored before initialization; a null range falls back to the original array itself,
        // shared rather than copied.
        if(!this.deployed && this.initialized) {
            if(paramsDeploy!=null) {
                this.paramsDeploy = paramsDeploy;
            }
            else{
                this.paramsDeploy = paramsOrig;
            }
            this.deployed = true;
        }
    }

    public void rebootDeploy(){
        // Writes element by element into the current deploy array, so an array passed to
        // setParamsDeploy is overwritten as well.
        this.paramsDeploy[0] = this.paramsOrig[0];
        this.paramsDeploy[1] = this.paramsOrig[1];
        this.rebootParams();
        this.deployed =false;
    }

    public abstract void rebootParams();

    public void reboot(){
        this.paramsOrig = new double[]{0., 1.};
        this.paramsDeploy = new double[]{0., 1.};
        this.rebootParams();
        this.initialized =false;
        this.deployed = false;
    }

}
