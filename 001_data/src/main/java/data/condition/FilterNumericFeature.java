package data.condition;

import data.catalog.Catalog;
import data.feature.Feature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

import model.inference.ConditionApplication;

import org.jdom2.Element;

/**
 * Class that represents a Condition on the numeric value taken by an instance, composed
 * with a feature, a numerical operator (<, >, =, etc.) and a numerical value
 *
 */
public class FilterNumericFeature extends FilterFeature {

	/**
	 * Operator used in condition (on the left of the operator, the feature, on the right, the value)
	 */
    private Operator operator;

    /**
	 * Numerical value used in condition
	 */
    private Value value;
    
    /***********************************************************************************************/
	/**************************************** CONSTRUCTORS *****************************************/
    /***********************************************************************************************/

    /**
     * Create the condition with a specific feature, operator and value
     * @param feat feature used in condition
     * @param op operator used
     * @param val value used (real value)
     */
    public FilterNumericFeature(final SingleValueFeature feat, final Operator op, final Value val) {
        // No shift is given, so the superclass default is used.
        super();
        this.feature = feat;
        this.value = val;
        this.operator = op;
    }
    
    /**
     * Create the condition with a specific feature, a shift, operator and value
     * @param feat feature used in condition
     * @param sh can be used later to shift instances' value (with a negative or positive numeric value)
     * @param op operator used
     * @param val value used (real value)
     */
    public FilterNumericFeature(final SingleValueFeature feat, final NumericShiftFunction sh, final Operator op, final Value val) {
        super(sh);
        this.feature = feat;
        this.value = val;
        this.operator = op;
    }
    
    /**
	 * Create a condition from XML description
	 * @param condEl XML element representing the condition
	 * @param cat catalog associated with the problem (might be used in creating feature of condition)
	 */
	public FilterNumericFeature(final Element condEl, final Catalog cat) {
		// The operator is looked up by name from the "type" attribute. The value must parse as a
		// double, or the constructor throws. A missing child element fails on the null from
		// getChild.
		this(	Feature.fromXML(condEl.getChild("feature"), cat),
				Operator.getFromName(condEl.getChild("operator").getAttributeValue("type")),
				new Value(new Double(condEl.getChild("rhs").getChild("value").getAttributeValue("val"))));
	}
    
	
    /************************************************************************************************/
	/*************************************** GETTERS - SETTERS **************************************/
    /************************************************************************************************/

    /**
     * Set value used in condition
     * @param val real value
     */
    public void setValue(final Value val) {
        this.value = val;
    }


    /**
     * The feature and the shift are cloned, while the operator and the value are shared with this
     * condition.
     */
    @Override
	public FilterNumericFeature cloneCondition() {
        return new FilterNumericFeature(this.feature.clone(), this.shift.clone(), this.operator, this.value);
    }

    /**
     * Set operator used in condition
     * @param op operator used in condition (<, >, =, etc)
     */
    public void setOperator(final Operator op) {
        this.operator = op;
    }

    /**
     *
     * @return String representing the condition
     */
    @Override
    public String toString() {
        return this.feature.toString() + " " + this.operator.toString() + " " + this.value;
    }

    /**
     * Return numerical operator used in condition
     * @return numerical operator used in condition
     */
    public Operator getOperator() {
        return this.operator;
    }

    /**
     * Return numerical value used in condition
     * @return numerical value used in condition
     */
    public Value getValue() {
        return this.value;
    }

    /*************************************************************************************************/
    /******************************************* MUTATION ***********************************/
    /*************************************************************************************************/
    
    @Override
	public HashMap<NumericShiftFunction, double[]> getShifts(final ArrayList<Value> vals, final Catalog cat) {
		// Superclass shifts are added first, so this shift replaces any entry the superclass put
		// under the same key.
		final HashMap<NumericShiftFunction, double[]> res = new HashMap<NumericShiftFunction, double[]>();
		res.putAll(super.getShifts(vals, cat));
		// The shift is bound to this condition's feature before its range is stored.
		this.shift.setFeature(this.feature);
		// With no values there is no range, so only the superclass shifts are returned.
		if(!vals.isEmpty()) {
			res.put(this.shift, this.feature.range(vals, cat));
		}
		return res;
	}

    /*************************************************************************************************/
	/***************************************** APPLICATION *******************************************/
    /*************************************************************************************************/


    @Override
    public Predicate<Value> filter(final Catalog cat) {
        // The feature result goes on the left of the operator and value on the right. Operator and
        // value are read when the predicate runs, so setters affect predicates already built.
        return v -> {
            final Value res = FilterNumericFeature.this.feature.result(v, cat);
            return FilterNumericFeature.this.operator.apply(res, FilterNumericFeature.this.value);
        };
    }

    @Override
    public ConditionApplication apply(final Instance id, final Catalog cat) {

        // A result with no string value is UNAPPLICABLE; this check must come before the operator
        // is applied.
        final Value mainRes = this.feature.result(id.getId(), cat);
        if(mainRes.getStringValue() == null) {
        	return ConditionApplication.UNAPPLICABLE;
        }
        else if(this.operator.apply(mainRes, this.value)) {
            return ConditionApplication.SUCCESS;
        }
        else return ConditionApplication.FAILURE;
    }

    /**************************************************************************************************/
    /************************************* EXPORT **************************************/
    /*************************************************************************************************/

	
	@Override
	public Element toXMLElement() {
		final Element el = new Element("condition");
		el.setAttribute("type", "numeric");
		final Element featEl = new Element("feature");
		featEl.addContent(this.feature.toXMLElement());
		el.addContent(featEl);
		final Element opEl = new Element("operator");
		// The operator is written in its string form, and the XML constructor reads it back with
		// Operator.getFromName, so the two must agree for a round trip.
		opEl.setAttribute("type", String.valueOf(this.operator));
		el.addContent(opEl);
		final Element rhs = new Element("rhs");
		final Element valEl = new Element("value");
		valEl.setAttribute("val", this.value.getStringValue());
		rhs.addContent(valEl);
		el.addContent(rhs);
		return el;
	}
}
