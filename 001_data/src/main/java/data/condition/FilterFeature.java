package data.condition;

import data.catalog.Catalog;
import data.feature.AggregateFeature;
import data.feature.SimpleFeature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.parameter.AffineShift;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import model.inference.ConditionApplication;

/**
 * This class represents low level conditions that apply for single properties.
 * It's behavior depends on the feature it would filter.
 */
public abstract class FilterFeature implements Condition
{

	/**
	 * Stays null until setFeature. complexity and getShifts dereference it, so it must be set
	 * first.
	 */
	protected SingleValueFeature feature;
	protected NumericShiftFunction shift;

	/**
	 * Create a blank filter
	 */
	public FilterFeature()
	{
		// The blank constructor defaults to an affine shift. The other constructor takes the shift
		// as given.
		shift = new AffineShift();
	}

	/**
	 * Create a blank filter with a shift
	 */
	public FilterFeature(NumericShiftFunction sh)
	{
		shift = sh;
	}

	/**
	 * Gets the property on which the filter applies
	 * @return property on which applying the filter
	 */
	public SingleValueFeature getFeature() { return feature; }

	/**
	 * Change la feature sur laquelle la condition s'applique
	 * @param f SimpleFeature
	 */
	public void setFeature(SingleValueFeature f) { feature = f; }

	/* (non-Javadoc)
	 * @see data.condition.Condition#cloneCondition()
	 */
	@Override
	public abstract FilterFeature cloneCondition();

	/* (non-Javadoc)
	 * @see data.condition.Condition#complexity()
	 */
	@Override
	public double complexity()
	{
		return feature.complexity();
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#getShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public HashMap<NumericShiftFunction, double[]> getShifts(ArrayList<Value> vals, Catalog cat)
	{
		HashMap<NumericShiftFunction, double[]> res = new HashMap<NumericShiftFunction, double[]>();
		// Only aggregate features produce shift values. Any other feature yields an empty map.
		if (feature instanceof AggregateFeature)
			res.putAll(((AggregateFeature)feature).getShifts(vals,cat));
		return res;
	}

	/*
	 * Gets the shift function applied by the filtering on the feature
	 * @return shift function
	 */
	public NumericShiftFunction getShift()
	{ 
		return shift; 
	}

	/**
	 * Evaluates a filter over a class and all objects connected to the values of the actual object, but only within the same bloc.
	 * @param instance instance corresponding to the subject on which we apply the constraint (already set according to previous filters of the bloc)
	 * @param cat catalog to use
	 * @return a aggregate set for a filter and an objet
	 */
	public abstract ConditionApplication apply(Instance instance, Catalog cat);

	/* (non-Javadoc)
	 * @see data.condition.Condition#initShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public void initShifts(ArrayList<Value> clos, Catalog cat)
	{
		// Only aggregates learn shift values here. Simple features are not initialised, although
		// deployShifts handles them.
		if (feature instanceof AggregateFeature)
			((AggregateFeature)feature).initShifts(clos, cat);			
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#deployShifts(java.util.ArrayList, data.catalog.Catalog)
	 */
	@Override
	public void deployShifts(ArrayList<Value> clos, Catalog cat)
	{
		// Features that are neither aggregate nor simple are left untouched.
		if (feature instanceof AggregateFeature)
			((AggregateFeature)feature).deployShifts(clos, cat);
		else if (feature instanceof SimpleFeature)
			((SimpleFeature)feature).deployShifts(clos, cat);
	}

	/* (non-Javadoc)
	 * @see data.condition.Condition#getShifts()
	 */
	@Override
	public HashSet<NumericShiftFunction> getShifts()
	{
		HashSet<NumericShiftFunction> res = new HashSet<NumericShiftFunction>();
		// A new set is returned, so callers may change it without changing this filter.
		res.addAll(feature.getShifts());
		return res;
	}


}
