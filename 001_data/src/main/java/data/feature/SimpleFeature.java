package data.feature;

import data.Type;
import data.catalog.Catalog;
import data.parameter.AffineShift;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom2.Element;

/**
 * Simple feature, taking a value in a table and returning another value from the column of another value.
 */
public class SimpleFeature extends BasicFeature implements SingleValueFeature {

    /**
     * Applied to numeric outputs in result. It starts as the identity affine shift, with slope 1
     * and intercept 0.
     */
    private NumericShiftFunction shift;

    /**
     * Constructor
     *
     * @param n  name of the feature
     * @param t1 type of the entity1
     * @param t2 type of the entity2
     */
    public SimpleFeature(String n, Type t1, Type t2) {
        super(n, t1, t2);
        this.shift = new AffineShift();
    }

    /**
     * Function returning the output value of applying the function to the input value
     *
     * @param in the input value
     * @return the output value
     */
    @Override
    public Value result(Value in, Catalog cat) {
        Value res = cat.getAttributeValue(this, in);
        // kind 1 is numeric
        if(res!=null && res.getNumericValue()!=null && this.typeOut.getKind()== 1) {
            // Only a numeric value of a numeric output is shifted, so slope 2 and intercept 1 turn
            // 3 into 7. All other values pass through unchanged.
            res = shift.apply(res);
        }
        return res;
    }

  
    /**
     * Returns this same instance, so the clone shares its shift.
     */
    @Override
    public SimpleFeature clone(){
        return this;
    }

    @Override
    public Type getTypeOutput(){
        return typeOut;
    }

    @Override
    public double complexity() {
        return 1.;
    }

    @Override
    public String toString(){
        return name;
    }

    @Override
    public boolean equals(SingleValueFeature f) {
        if(f instanceof SimpleFeature) {
            return super.equals((Object) f);
        }
        else if(f==this){
            return true;
        }
        return false;
    }

    @Override
    public boolean isSensitive(){
        return false;
    }

    @Override
    public Element toXMLElement(){
        Element el = new Element("attribute");
        el.setAttribute("name", name);

        // The shift is written only for numeric outputs, the same case in which result applies it.
        if(typeOut.getKind()==1) {
            Element shiftEl = new Element("shift");
            shiftEl.addContent(shift.toXMLElement());
            el.addContent(shiftEl);
        }

        return el;
    }

    /**
     * Returns {min, max} of the numeric results over ids. It returns null when the output is not
     * numeric, ids is empty, no result has a string, or all results are equal. For example,
     * results 3, 7 and 5 give {3.0, 7.0}, and a single result gives null.
     */
    @Override
    public double[] range(ArrayList<Value> ids, Catalog cat){
        if(getTypeOutput().getKind()==1 && !ids.isEmpty()){
            // Initialisation des bornes
            double[] range = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
            boolean modifMin = false;
            boolean modifMax = false;

            for(Value id : ids){
                Value dval = result(id,cat);
                if(dval.getStringValue()!=null) {
                    double val = dval.getNumericValue();
                    if (val < range[0]) {
                        range[0] = val;
                        modifMin = true;
                    }
                    if (val > range[1]) {
                        range[1] = val;
                        modifMax = true;
                    }
                }
            }

            if(modifMin && modifMax && range[0]!=range[1]){
                return range;
            }
        }
        return null;
    }

    public NumericShiftFunction getShift(){
        return shift;
    }

    /**
     * Initializes the shift functions associated to the feature
     * @param ids
     * @param cat
     */
    @Override
    public void initShifts(ArrayList<Value> ids, Catalog cat){
        // A null range leaves the shift uninitialized. setParamsOrig keeps only its first non-null
        // range.
        double[] range = range(ids, cat);
        shift.setFeature(this);
        shift.setParamsOrig(range);
    }

    /**
     * Has an effect only once, and only after initShifts stored a range. A null range falls back
     * to the original range.
     */
    public void deployShifts(ArrayList<Value> ids, Catalog cat){
        double[] range = range(ids, cat);
        shift.setParamsDeploy(range);
    }

    @Override
    public HashSet<NumericShiftFunction> getShifts(){
        HashSet<NumericShiftFunction> res = new HashSet<>();
        res.add(shift);
        return res;
    }

    public void setShift(NumericShiftFunction sh){
        shift = sh;
    }
}
