package data.condition;

import data.catalog.Catalog;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Predicate;

import org.jdom2.Element;

/**
 * This class describes a conjunction of features to test simultaneously
 */
public class Conjunction extends ArrayList<FilterFeature> implements Condition
{

	private static final long serialVersionUID = 7142363079932574155L;

	/**
	 * Creates a blanck conjunction
	 */
	public Conjunction()
	{
		super();
	}
	/**
	 * Créé une conjonction depuis un XML
	 * @param condEl
	 * @param cat
	 */
	public Conjunction(Element condEl,Catalog cat)
	{
		// Expects a "bases" child listing "condition" elements, the layout toXMLElement writes.
		// Without it getChild yields null.
		this();
		Element baseEl = condEl.getChild("bases");
		// Every nested condition must be a FilterFeature. A nested conjunction fails this cast.
		for (Element bcondEl : baseEl.getChildren("condition"))
			this.add((FilterFeature)Condition.fromXML(bcondEl, cat));
	}

	// ======== Condition interface ===========
	/* (non-Javadoc)
	 * @see data.condition.Condition#complexity()
	 */
	@Override
	public double complexity()
	{
		// Sum of the members' complexities, so an empty conjunction costs 0.
		double res = 0;
		for (Condition cond : this)
			res += cond.complexity();
		return res;
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#filter(data.catalog.Catalog)
	 */
	@Override
	public Predicate<Value> filter(Catalog cat)
	{
		// An empty conjunction accepts every value. Members are tested in list order and stop at
		// the first rejection.
		Predicate<Value> res = (Value v) -> true;
		for (Condition cond : this)
			res = res.and(cond.filter(cat));
		return res;
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#cloneCondition()
	 */
	@Override
	public Conjunction cloneCondition()
	{
		// Members are cloned one by one, so the copy shares no filter with this one.
		Conjunction res = new Conjunction();
		for (FilterFeature cond : this)
			res.add(cond.cloneCondition());
		return res;
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#getShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public HashMap<NumericShiftFunction,double[]> getShifts(ArrayList<Value> vals, Catalog cat)
	{
		HashMap<NumericShiftFunction, double[]> shifts = new HashMap<NumericShiftFunction, double[]>();
		// With no start values, the members are not consulted at all.
		if (vals.isEmpty())
			return shifts;
		// ajout de toutes
		for (Condition cond : this)
			shifts.putAll(cond.getShifts(vals, cat));
		return shifts;
	}

	/**
	 * Converts the condition into an XML document
	 * @return XML element 
	 */
	@Override
	public Element toXMLElement()
	{
		Element el = new Element("condition");
		el.setAttribute("type","conjunction");
		Element bases = new Element("bases");
		// Members are written in list order, so reading back restores the same order.
		for (Condition cond : this)
			bases.addContent(cond.toXMLElement());
		el.addContent(bases);
		return el;
	}

	/*
	 * (non-Javadoc)
	 * @see data.condition.Condition#initShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public void initShifts(ArrayList<Value> clos, Catalog cat)
	{
		for (FilterFeature cond : this)
			cond.initShifts(clos, cat);
	}

	/*
	 * (non-Javadoc)
	 * @see data.condition.Condition#getShifts()
	 */
	@Override
	public HashSet<NumericShiftFunction> getShifts()
	{
		HashSet<NumericShiftFunction> res = new HashSet<NumericShiftFunction>();
		for (FilterFeature cond : this)
			res.addAll(cond.getShifts());
		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see data.condition.Condition#deployShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public void deployShifts(ArrayList<Value> clos, Catalog cat)
	{
		for (FilterFeature cond : this)
			cond.deployShifts(clos, cat);
	}

}
