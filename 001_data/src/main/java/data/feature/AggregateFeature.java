/*
 * A feature whose value for an item is an aggregate over related items. The object selection maps
 * an item to a stream of linked values, an optional inner feature maps each of them to a value,
 * and the aggregate function, used as a stream collector, reduces them to one value. Numeric
 * results then pass through a shift whose parameters come from the range of results over a set of
 * items, set by initShifts and deployShifts. Search code builds these features from an aggregate
 * base and changes them through conditions and neighbors on the filters of the first selection.
 */
package data.feature;

import data.Type;
import data.aggregate.AggregateFunction;
import data.aggregate.Proportion;
import data.aggregate.selection.PipeSelectionFilters;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.instance.Instances;
import data.parameter.AffineShift;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Collectors;

import model.inference.hc.AggregateBase;

import org.jdom2.Element;

public class AggregateFeature extends Feature implements SingleValueFeature {

	/**
	 * Chain of selections, each with its own filters; result registers the last one with the
	 * catalog.
	 */
	protected PipeSelectionFilters objectSelection;
	/**
	 * Inner feature applied to each selected value; it is null for functions that need none.
	 */
	protected SingleValueFeature feature;
	protected AggregateFunction<?> aggregateFunction;
	protected String aggregateFunctionName;
	/**
	 * Applied to numeric results of kind 1 functions; it defaults to an affine shift.
	 */
	private NumericShiftFunction shift;

	public static double complexityBase = Math.log(5);
	
	public AggregateFeature(AggregateFunction<?> af) {
		aggregateFunction = af;
		aggregateFunctionName = af.getName();
		objectSelection = new PipeSelectionFilters();
		shift = new AffineShift();
	}
	
	public AggregateFeature() {
		objectSelection = new PipeSelectionFilters();
		shift = new AffineShift();
	}

	/**
	 * Builds a one-selection pipeline on the base's link; filters are drawn from the given items
	 * only when fillCond is set.
	 */
	public AggregateFeature(AggregateBase ab, ArrayList<Value> ids, Catalog cat, boolean fillCond) {
		aggregateFunction = ab.getFunction();
		aggregateFunctionName = aggregateFunction.getName();
		feature = ab.getFeature();
		objectSelection = new PipeSelectionFilters();
		SelectionWithFilters swf = new SelectionWithFilters();
		swf.setSelection(ab.getLink());
		shift = new AffineShift();
		if (fillCond)
			swf.initializeFilters(ids, cat);
		objectSelection.addToObjectSelection(swf);
	}

	/**
	 * As above, but the filters are drawn over the given simple features with the caller's
	 * generator.
	 */
	public AggregateFeature(AggregateBase ab, ArrayList<Value> ids, Catalog cat, boolean fillCond, ArrayList<SimpleFeature> sfs, Random rt) {
		aggregateFunction = ab.getFunction();
		aggregateFunctionName = aggregateFunction.getName();
		feature = ab.getFeature();
		objectSelection = new PipeSelectionFilters();
		SelectionWithFilters swf = new SelectionWithFilters();
		swf.setSelection(ab.getLink());
		shift = new AffineShift();
		if (fillCond)
			swf.initializeFilters(ids, cat, sfs, rt);
		objectSelection.addToObjectSelection(swf);
	}

	public AggregateFeature(Element featElem, Catalog cat) {
		this();
		Element process = featElem.getChild("process");
		setFunction(AggregateFunction.fromXML(process.getChild("function"), cat));
		setFeature(Feature.fromXML(process.getChild("feature"), cat));
		setObjectSelection(new PipeSelectionFilters(featElem.getChild("selection"), cat));
		// Only kind 1 outputs read a shift from XML; the others keep the default affine shift.
		if (this.aggregateFunction.getKindOut() == 1)
			shift = NumericShiftFunction.fromXML(featElem.getChild("shift"));
	}

	public Value result(Value in, Catalog cat) {
		// While the value is computed, the catalog holds the aggregate and filter features in use,
		// and that setting is cleared before returning. The cast requires every filter of the last
		// selection to be on a simple feature.
		AggregateBase ab = new AggregateBase(aggregateFunction, objectSelection.getLastSelection().getSelection(), feature);
		cat.setUsingAggregate(ab, new HashSet<>(objectSelection.getLastSelection().getFilters().stream().map(ff -> (SimpleFeature) ff.getFeature()).collect(Collectors.toSet())));
		Value res = null;
		if (aggregateFunction.isNeedsFeature()) {
			// When the inner feature is itself a sensitive aggregate, its protection filter first
			// drops the selected values it must not be computed on.
			if (feature instanceof AggregateFeature && ((AggregateFeature) feature).isSensitive()) {
				AggregateFeature aggFeature = (AggregateFeature) feature;
				FilterFeature protect = aggFeature.protection();
				res = objectSelection.select(in, cat).filter(protect.filter(cat)).map(v -> feature.result(v, cat)).collect(aggregateFunction);
			}
			else
				res = objectSelection.select(in, cat).map(v -> feature.result(v, cat)).collect(aggregateFunction);
		}
		else
			res = objectSelection.select(in, cat).collect(aggregateFunction);
		// The shift applies only to numeric, non-missing results of kind 1 functions.
		if (res.getNumericValue() != null && aggregateFunction.getKindOut() == 1)
			res = shift.apply(res);
		cat.setUsingAggregate(null, null);
		return res;
	}

	/**
	 * Computes exactly as result does.
	 */
	public Value resultSimple(Value in, Catalog cat) {
		AggregateBase ab = new AggregateBase(aggregateFunction, objectSelection.getLastSelection().getSelection(), feature);
		cat.setUsingAggregate(ab, new HashSet<>(objectSelection.getLastSelection().getFilters().stream().map(ff -> (SimpleFeature) ff.getFeature()).collect(Collectors.toSet())));
		Value res = null;
		if (aggregateFunction.isNeedsFeature()) {
			if (feature instanceof AggregateFeature && ((AggregateFeature) feature).isSensitive()) {
				AggregateFeature aggFeature = (AggregateFeature) feature;
				FilterFeature protect = aggFeature.protection();
				res = objectSelection.select(in, cat).filter(protect.filter(cat)).map(v -> feature.result(v, cat)).collect(aggregateFunction);
			}
			else 
				res = objectSelection.select(in, cat).map(v -> feature.result(v, cat)).collect(aggregateFunction);
		}
		else {
			res = objectSelection.select(in, cat).collect(aggregateFunction);
		}
		if (res.getNumericValue() != null && aggregateFunction.getKindOut() == 1)
			res = shift.apply(res);
		cat.setUsingAggregate(null, null);
		return res;
	}

	public void setFeature(SingleValueFeature f) {
		feature = f;
	}

	public SingleValueFeature getFeature() {
		return feature;
	}

	public AggregateFunction<?> getAggregateFunction() {
		return aggregateFunction;
	}

	public PipeSelectionFilters getObjectSelection() {
		return objectSelection;
	}

	public void addToObjectSelection(SelectionWithFilters b) {
		objectSelection.addToObjectSelection(b);
	}

	/**
	 * A feature of the function, of the class the function needs: a proportion has its own.
	 */
	public static AggregateFeature of(AggregateFunction<?> af) {
		return af instanceof Proportion ? new AggregateFeatureProportion(af) : new AggregateFeature(af);
	}

	/**
	 * Built through of, so a proportion stays a proportion; the clone starts with the default
	 * shift from its constructor, not with this one's.
	 */
	public AggregateFeature clone() {
		AggregateFeature res = of(aggregateFunction);
		if (feature == null) res.setFeature(null);
		else res.setFeature(feature.clone());
		res.setObjectSelection(objectSelection.clone());
		return res;
	}

	public void setObjectSelection(PipeSelectionFilters psf) {
		objectSelection = psf;
	}

	@Override
	public Type getTypeOutput() {
		if (feature == null) {
			// A function without an inner feature, such as count, gives a type of its own output kind.
			Type t = new Type(aggregateFunctionName);
			t.setKind(aggregateFunction.getKindOut());
			return t;
		}
		return feature.getTypeOutput();
	}

	@Override
	public double complexity() {
		// Sums one, the log of one plus the selection complexity, and the log of the inner
		// feature's complexity, with both logs in base 5. A selection complexity of 4 and an inner
		// complexity of 5 give 1 + 1 + 1 = 3.
		return 1.+(Math.log1p(objectSelection.complexity())/(complexityBase))+(feature==null?0.:(Math.log(feature.complexity())/(complexityBase)));
	}

	public boolean equals(Feature f) {
		if (f instanceof AggregateFeature) {
			AggregateFeature af = (AggregateFeature) f;
			boolean result = true;
			// The inner features must both be null, or both be present and equal, before the
			// function and the selection are compared.
			if (af.getFeature() == null ^ feature == null) result = false;
			else if (feature != null && !feature.equals(af.getFeature())) result = false;
			if (result && (aggregateFunction.equals(af.getAggregateFunction()) && objectSelection.equals(af.getObjectSelection())))
				return true;
			else return false;
		}
		else if (f == this) return true;
		else return false;
	}

	public String toString() {
		return aggregateFunction.toString() + "("
				+ (aggregateFunction.isNeedsFeature() ? feature.toString() + ", " : "")
				+ objectSelection.toString() + ")";
	}

	public SelectionWithFilters getLastSelection() {
		return objectSelection.getLastSelection();
	}

	public void addToLastSelection(FilterFeature filter) {
		objectSelection.addToLastSelection(filter);
	}

	public void removeLastFilterFromLastSelection() {
		objectSelection.removeLastFilterFromLastSelection();
	}

	public void removeLastSelection() {
		objectSelection.removeLastSelection();
	}

	@Override
	public boolean equals(SingleValueFeature f) {
		if (f instanceof AggregateFeature) {
			return this.equals((Feature) f);
		}
		else if (f == this) return true;
		else return false;
	}

	@Override
	public boolean isSensitive() {
		return aggregateFunction.isSensitive();
	}

	/**
	 * Filter the function supplies for its own selection; an enclosing aggregate applies it in
	 * result.
	 */
	public FilterFeature protection() {
		return aggregateFunction.baseProtection(objectSelection);
	}

	/**
	 * Takes agg's selection and inner feature by reference, not as copies.
	 */
	public void reinitialize(AggregateFeature agg) {
		this.setObjectSelection(agg.getObjectSelection());
		this.setFeature(agg.getFeature());
	}

	/**
	 * Collects the selection's shifts for the given items, then recurses into an inner aggregate
	 * with the values those items select; on a duplicate key the inner entry wins.
	 */
	public HashMap<NumericShiftFunction, double[]> getShifts(ArrayList<Value> vals, Catalog cat) {
		HashMap<NumericShiftFunction, double[]> res = new HashMap<>();
		res.putAll(objectSelection.getShifts(vals, cat));
		if (feature instanceof AggregateFeature) {
			res.putAll(((AggregateFeature) feature).getShifts(new ArrayList<Value>(vals.stream().flatMap(v -> objectSelection.select(v, cat)).collect(Collectors.toList())), cat));
		}
		return res;
	}

	/**
	 * Returns this feature's own shift plus the selection's, without those of any inner feature.
	 */
	@Override
	public HashSet<NumericShiftFunction> getShifts() {
		HashSet<NumericShiftFunction> res = new HashSet<>();
		res.add(shift);
		res.addAll(objectSelection.getShifts());
		return res;
	}

	/**
	 * Conditions are added to, removed from and rebuilt on the first selection only.
	 */
	public void addCondition(Catalog cat, SimpleFeature simpleFeature, ArrayList<Value> values, Random rt) {
		objectSelection.getSelections().get(0).addCondition(simpleFeature, values, rt);
	}

	public void removeCondition(SimpleFeature sf) {
		objectSelection.getSelections().get(0).removeCondition(sf);
	}

	public void applyMove(Catalog cat, ArrayList<Value> ids, SimpleFeature sf, Value val) {
		objectSelection.applyMove(cat, ids, sf, val);
	}

	public void reInitializeCondition(ArrayList<Value> ids, Catalog cat, ArrayList<SimpleFeature> allFeatures, Random rt) {
		objectSelection.getSelections().get(0).getFilters().clear();
		objectSelection.getSelections().get(0).initializeFilters(ids, cat, allFeatures, rt);
	}

	/**
	 * Each neighbor of the first selection yields a clone whose last selection is swapped for that
	 * neighbor.
	 */
	public ArrayList<AggregateFeature> neighbors(TreeSet<Value> possibleValues, SimpleFeature sf, int absDepth) {
		ArrayList<SelectionWithFilters> swfsNeighbors = objectSelection.getSelections().get(0).neighbors(possibleValues, sf, absDepth);
		ArrayList<AggregateFeature> res = new ArrayList<>();
		for (SelectionWithFilters swf : swfsNeighbors) {
			AggregateFeature toAdd = this.clone();
			toAdd.getObjectSelection().removeLastSelection();
			toAdd.getObjectSelection().addToObjectSelection(swf);
			res.add(toAdd);
		}
		return res;
	}

	public AggregateFeature getNeighbor(TreeSet<Value> possibleValues, SimpleFeature sf, Random rt) {
		SelectionWithFilters swf = objectSelection.getSelections().get(0).randomNeighbor(possibleValues, sf, rt);
		AggregateFeature res = this.clone();
		res.getObjectSelection().removeLastSelection();
		res.getObjectSelection().addToObjectSelection(swf);
		return res;
	}

	public AggregateFeature randomNeighbor(Instances insts, Catalog cat, Random rt) {
		return null;
	}

	public void setFunction(AggregateFunction<?> function) {
		aggregateFunction = function;
		aggregateFunctionName = function.getName();
	}

	public Element toXMLElement() {
		Element el = new Element("aggregate");

		Element aggProcEl = new Element("process");
		Element funcEl = new Element("function");
		funcEl.setAttribute("name", aggregateFunctionName);
		aggProcEl.addContent(funcEl);
		if (feature != null) {
			Element featEl = new Element("feature");
			featEl.addContent(feature.toXMLElement());
			aggProcEl.addContent(featEl);
		}
		el.addContent(aggProcEl);

		el.addContent(objectSelection.toXMLElement());

		// The shift is written for every function, though the XML constructor reads it back only
		// for kind 1.
		Element shiftEl = new Element("shift");
		shiftEl.addContent(shift.toXMLElement());
		el.addContent(shiftEl);

		return el;
	}

	@Override
	public double[] range(ArrayList<Value> ids, Catalog cat) {
		// Only kind 1 functions over a non-empty list have a range; the values come from result,
		// so they are already shifted.
		if (this.aggregateFunction.getKindOut() == 1 && !ids.isEmpty()) {
			double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
			boolean modif = false;
			for (Value id : ids) {
				Value dval = result(id, cat);
				// Missing results are skipped.
				if (dval.getStringValue() != null) {
					double val = dval.getNumericValue();
					if (val < range[0]) {
						range[0] = val;
						modif = true;
					}
					if (val > range[1]) {
						range[1] = val;
						modif = true;
					}
				}
			}
			// Returns [min, max] only when some result was found and min and max differ: results
			// 2, missing and 7 give [2, 7], while all 4 give null.
			if (modif && range[0] != range[1])
				return range;
		}
		return null;
	}

	public double[] rangeSimple(ArrayList<Value> ids, Catalog cat) {
		if (this.aggregateFunction.getKindOut() == 1 && !ids.isEmpty()) {
			double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
			boolean modif = false;
			for (Value id : ids) {
				Value dval = result(id, cat);
				if (dval.getStringValue() != null) {
					double val = dval.getNumericValue();
					if (val < range[0]) {
						range[0] = val;
						modif = true;
					}
					if (val > range[1]) {
						range[1] = val;
						modif = true;
					}
				}
			}
			if (modif && range[0] != range[1])
				return range;
		}
		return null;
	}

	@Override
	public void initShifts(ArrayList<Value> vals, Catalog cat) {
		// Inner aggregate shifts are set first, and the selection's next, because this feature's
		// results, and so its range, depend on them.
		if (this.aggregateFunction.isNeedsFeature() && feature instanceof AggregateFeature)
			feature.initShifts(vals, cat);
		objectSelection.initShifts(vals, cat);
		double[] range = range(vals, cat);
		// The range may still be null here and is passed on as it is.
		if (range == null)
			range = rangeSimple(vals, cat);
		shift.setFeature(this);
		shift.setParamsOrig(range);
	}
	
	@Override
	public void deployShifts(ArrayList<Value> vals, Catalog cat) {
		// Follows the same order as initShifts, but sets the deployment parameters.
		if (aggregateFunction.isNeedsFeature() && feature instanceof AggregateFeature) {
			feature.deployShifts(vals, cat);
		}
		objectSelection.deployShifts(vals, cat);
		double[] range = range(vals, cat);
		if (range == null)
			range = rangeSimple(vals, cat);
		shift.setParamsDeploy(range);
	}

	@Override
	public NumericShiftFunction getShift() {
		return shift;
	}
}
