package data.condition;

import data.catalog.Catalog;
import data.feature.Feature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.value.Value;

import java.util.function.Predicate;

import model.inference.ConditionApplication;

import org.jdom2.Element;

/**
 * Class that represents a Condition on the nominal value taken by an instance, composed
 * with a feature and a nominal value
 *
 *
 */
public class FilterNominalFeature extends FilterFeature {

	/**
	 * Nominal (String) value used in the condition
	 */
    private Value value;
    
    /***********************************************************************************************/
	/**************************************** CONSTRUCTORS *****************************************/
    /***********************************************************************************************/


    /**
     * Create the condition with a specific feature and nominal value
     * @param feat feature used in condition
     * @param val nominal value used in the condition
     */
    public FilterNominalFeature(final SingleValueFeature feat, final Value val) {
        // No shift is accepted, so the superclass default is used.
        super();
        this.feature = feat;
        this.value = val;
    }
    
    /**
	 * Create a condition from XML description
	 * @param condEl XML element representing the condition
	 * @param cat catalog associated with the problem (might be used in creating feature of condition)
	 */
    public FilterNominalFeature(final Element condEl, final Catalog cat) {
		// The value is kept as the raw string, with no parsing to a double. A missing child
		// element fails on the null from getChild.
		this(	Feature.fromXML(condEl.getChild("feature"), cat),
				new Value(condEl.getChild("rhs").getChild("value").getAttributeValue("val")));
	}

    /************************************************************************************************/
	/*************************************** GETTERS - SETTERS **************************************/
    /************************************************************************************************/

    /**
     * Set value used in the condition
     * @param val nominal value
     */
    public void setValue(final Value val) {
        this.value = val;
    }

    /**
     * The feature is cloned and the value shared. The shift is not carried over, so the copy gets
     * the default one.
     */
    @Override
	public FilterNominalFeature cloneCondition() {
        return new FilterNominalFeature(this.feature.clone(), this.value);
    }

    /**
     *
     * @return String representing the condition
     */
    @Override
    public String toString() {
    	return this.feature.toString() + " = " + this.value;
    }

    /**
     * Return nominal value used in condition
     * @return nominal value used in condition
     */
    public Value getValue() {
        return this.value;
    }

    /*************************************************************************************************/
	/***************************************** APPLICATION *******************************************/
    /*************************************************************************************************/


    @Override
	public Predicate<Value> filter(final Catalog cat) {
		// Exact equality with value. The field is read when the predicate runs, so setValue
		// affects predicates already built.
		return v -> {
			final Value res = FilterNominalFeature.this.feature.result(v, cat);
			return res.equals(FilterNominalFeature.this.value);
		};
	}
    
    
    @Override
    public ConditionApplication apply(final Instance id, final Catalog cat)
    {
        // A result with no string value is UNAPPLICABLE before equality is tested.
        final Value res = this.feature.result(id.getId(), cat);
        if(res.getStringValue()==null) return ConditionApplication.UNAPPLICABLE;
        else if( res.equals(this.value) ) return ConditionApplication.SUCCESS;
        else return ConditionApplication.FAILURE;
    }

    /**************************************************************************************************/
    /**************************************** EXPORT *********************************************/
    /*************************************************************************************************/

	@Override
	public Element toXMLElement() {
		// Same layout the XML constructor reads back, with "nominal" as type; the shift is not
		// written.
		final Element el = new Element("condition");
		el.setAttribute("type", "nominal");
		final Element featEl = new Element("feature");
		featEl.addContent(this.feature.toXMLElement());
		el.addContent(featEl);
		final Element rhs = new Element("rhs");
		final Element valEl = new Element("value");
		valEl.setAttribute("val", this.value.getStringValue());
		rhs.addContent(valEl);
		el.addContent(rhs);
		return el;
	}
}
