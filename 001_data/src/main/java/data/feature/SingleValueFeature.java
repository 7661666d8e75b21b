package data.feature;

import data.ComplexObject;
import data.Type;
import data.catalog.Catalog;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashSet;

import org.jdom2.Element;

/**
 * Function on a single table
 */
public interface SingleValueFeature extends Cloneable, ComplexObject {

    /**
     * Function returning the output value of applying the function to the input value
     *
     * @param in the input value
     * @return the output value
     */
    public abstract Value result(Value in, Catalog cat);

    public abstract Type getTypeOutput();

    public abstract SingleValueFeature clone();

    /**
     * This is an overload, not an override of Object.equals, so hash-based collections do not use
     * it.
     */
    public boolean equals(SingleValueFeature f);

    public boolean isSensitive();

    public Element toXMLElement();

    public double[] range(ArrayList<Value> ids, Catalog cat);

    public NumericShiftFunction getShift();

    /**
     * Call this before deployShifts, because deploying has no effect on a shift that was never
     * initialized.
     */
    public void initShifts(ArrayList<Value> ids, Catalog cat);

    public void deployShifts(ArrayList<Value> ids, Catalog cat);

    public HashSet<NumericShiftFunction> getShifts();



}
