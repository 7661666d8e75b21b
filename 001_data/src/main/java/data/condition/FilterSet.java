/*
 * A set-membership condition that holds when a single-valued feature's value for an item lies in a
 * chosen set of values. initialize fills the set at random, and search moves then add, remove or
 * toggle one value at a time. The set is the mutable state that every move shares. Conditions are
 * read from and written to one XML layout.
 */
package data.condition;

import data.catalog.Catalog;
import data.feature.Feature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import model.inference.ConditionApplication;

import org.jdom2.Element;

import util.GlobalRandom;

public class FilterSet extends FilterFeature {
	/**
	 * Kept by reference as given to the constructor or setValues, and returned live by getValues,
	 * so outside changes to it change this condition.
	 */
	private HashSet<Value> values;
	
	public FilterSet(SingleValueFeature feat, HashSet<Value> vals) {
		super();
		feature = feat;
		values = vals;
	}
	
	public FilterSet(Element condEl, Catalog cat) {
		this(Feature.fromXML(condEl.getChild("feature"), cat), new HashSet<Value>(condEl.getChild("rhs").getChild("values").getChildren("value").stream().map(el -> new Value(el.getAttributeValue("val"))).collect(Collectors.toSet())));
	}

	public void setValues(HashSet<Value> val) {
		values = val;
	}
	
	public FilterSet cloneCondition() {
		return new FilterSet(feature.clone(), new HashSet<Value>(values));
	}

	public String toString() {
		return feature.toString()
				+ " in " + values.toString();
	}

	public HashSet<Value> getValues() {
		return values;
	}

	/**
	 * Kind 1 adds a random value, kind 2 removes a random one, and any other kind leaves the set
	 * as it is.
	 */
	public void applyMove(Catalog cat, ArrayList<Value> ids, int moveKind) {
		if (moveKind == 1)
			addValue(cat, ids);
		else if (moveKind == 2)
			removeValue();
	}

	/**
	 * Needs a non-empty set, since nextInt rejects a bound of zero; the set is copied to a list
	 * only so an element can be removed by random index.
	 */
	private void removeValue() {
		int toRemove = GlobalRandom.instance().nextInt(values.size());
		ArrayList<Value> arrayValues = new ArrayList<>(values);
		arrayValues.remove(toRemove);
		values.clear();
		values.addAll(arrayValues);
	}

	/**
	 * Needs at least one value of the feature's output type that is not yet in the set, for the
	 * same reason.
	 */
	private void addValue(Catalog cat, ArrayList<Value> ids) {
		ArrayList<Value> possibleValues = new ArrayList<>(feature.getTypeOutput().getValues());
		possibleValues.removeAll(values);
		int toAdd = GlobalRandom.instance().nextInt(possibleValues.size());
		values.add(possibleValues.get(toAdd));
	}

	/**
	 * Builds a proper non-empty subset of the given list and shrinks that list. With [a, b, c, d],
	 * drawing index 1 keeps b, then drawing index 2 of [a, c, d] drops d, and a and c each go in
	 * on a coin flip. Fewer than two values leave the set untouched and return false.
	 */
	public boolean initialize(ArrayList<Value> arrayValues) {
		boolean res = true;
		if (arrayValues.size() >= 2) {
			int toAdd = GlobalRandom.instance().nextInt(arrayValues.size());
			values.add(arrayValues.get(toAdd));
			arrayValues.remove(toAdd);
			int toNotAdd = GlobalRandom.instance().nextInt(arrayValues.size());
			arrayValues.remove(toNotAdd);
			for (Value possVal : arrayValues) {
				boolean chosen = GlobalRandom.instance().nextBoolean();
				if (chosen)
					values.add(possVal);
			}
		}
		else
			res = false;
		return res;
	}

	/**
	 * Toggles the value: a present value is removed and an absent one is added.
	 */
	public void applyMove(Catalog cat, ArrayList<Value> secIds, Value val) {
		if (values.contains(val))
			values.remove(val);
		else
			values.add(val);
	}
	
	/**
	 * Same steps as the other initialize, drawn from the caller's generator instead of the global
	 * one.
	 */
	public boolean initialize(ArrayList<Value> arrayValues, Random rt) {
		boolean res = true;
		if (arrayValues.size() >= 2) {
			int toAdd = rt.nextInt(arrayValues.size());
			values.add(arrayValues.get(toAdd));
			arrayValues.remove(toAdd);
			int toNotAdd = rt.nextInt(arrayValues.size());
			arrayValues.remove(toNotAdd);
			for (Value possVal : arrayValues) {
				boolean chosen = rt.nextBoolean();
				if (chosen)
					values.add(possVal);
			}
		}
		else
			res = false;
		return res;
	}

	@Override
	public Predicate<Value> filter(Catalog cat) {
		return v -> {
			Value res = feature.result(v, cat);
			return values.contains(res);
		};
	}
	
	@Override
	public ConditionApplication apply(Instance id, Catalog cat) {
		Value res = feature.result(id.getId(), cat);
		// A missing feature value makes the condition inapplicable rather than false.
		if (res.getStringValue() == null)
			return ConditionApplication.UNAPPLICABLE;
		else if (values.contains(res))
			return ConditionApplication.SUCCESS;
		else
			return ConditionApplication.FAILURE;
	}

	@Override
	public Element toXMLElement() {
		// Mirrors the layout the XML constructor reads: a feature wrapper, then rhs/values with
		// one val attribute per value.
		Element el = new Element("condition");
		el.setAttribute("type", "set");
		Element featEl = new Element("feature");
		featEl.addContent(feature.toXMLElement());
		el.addContent(featEl);
		Element rhs = new Element("rhs");
		Element valsEl = new Element("values");
		for (Value v : values) {
			Element valEl = new Element("value");
			valEl.setAttribute("val", v.getStringValue());
			valsEl.addContent(valEl);
		}
		rhs.addContent(valsEl);
		el.addContent(rhs);
		return el;
	}

}
