/*
 * One step of a selection: a link feature that maps a value to its linked elements, plus a
 * conjunction of filter conditions on those elements. select follows the link and keeps the
 * elements that pass the conjunction. The other methods build and edit that conjunction. They can
 * fill it randomly from the values actually reached, add or remove the filter on a given simple
 * feature, or produce variants that differ only in one interval filter. Filters are found by the
 * feature they test.
 */
package data.aggregate.selection;

import data.Type;
import data.catalog.Catalog;
import data.condition.Condition;
import data.condition.Conjunction;
import data.condition.FilterFeature;
import data.condition.FilterInterval;
import data.condition.FilterSet;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

import util.GlobalRandom;

public class SelectionWithFilters implements Selector {
	private LinkFeature selection;
	private Conjunction filters = new Conjunction();
	
	public SelectionWithFilters() {}

	public SelectionWithFilters(Element swfEl, Catalog cat) {
		this();
		// The link is looked up by name in the catalog. The condition must parse to a Conjunction,
		// or the cast throws ClassCastException.
		selection = (LinkFeature) cat.getFeatureByName(swfEl.getChild("link").getAttributeValue("name"));
		filters = (Conjunction) Condition.fromXML(swfEl.getChild("condition"), cat);
	}
	
	@Override
	public double complexity() {
		return filters.complexity();
	}
	
	@Override
	public Stream<Value> select(Value val, Catalog cat) {
		// filters.filter(cat) supplies the predicate, so an empty conjunction's behaviour decides
		// whether every linked element passes.
		return selection.getLinkedElements(val, cat)
				 .stream()
				 .filter(filters.filter(cat));
	}
	
	public Stream<Value> selectAll(Value val, Catalog cat) {
		return selection.getLinkedElements(val, cat)
				 .stream();
	}
	
	@Override
	public SelectionWithFilters clone() {
		// The link feature is shared, but the conditions are cloned, so editing the copy's filters
		// leaves this step's filters unchanged.
		SelectionWithFilters swf = new SelectionWithFilters();
		swf.setSelection(selection);
		swf.setFilters(filters.cloneCondition());
		return swf;
	}
	
	public LinkFeature getSelection() {
		return selection;
	}

	public void setSelection(LinkFeature selection) {
		this.selection = selection;
	}

	public Conjunction getFilters() {
		return filters;
	}

	public void setFilters(Conjunction filters) {
		this.filters = filters;
	}

	public void addFilter(FilterFeature f) {
		this.filters.add(f);
	}
	
	public void removeLastFilter() {
		filters.remove(filters.size()-1);
	}
	
	public Type getTypeIn() {
		return selection.getTypeIn();
	}
	
	public Type getTypeOut() {
		return selection.getTypeOut();
	}
	
	public Condition getLastFilter() {
		return filters.get(filters.size()-1);
	}
	
	public HashMap<NumericShiftFunction,double[]> getShifts(ArrayList<Value> vals, Catalog cat) {
		HashMap<NumericShiftFunction,double[]> res = new HashMap<NumericShiftFunction,double[]>();
		for (Condition f : filters) {
			res.putAll(f.getShifts(vals, cat));
		}
		return res;
	}

	public void initializeFilters(ArrayList<Value> mainIds, Catalog cat) {
		// Each simple feature of the link's output type gets a filter with probability 1/(n+1).
		// With 3 features the threshold is 0.25. Kind 0 gets a value-set filter, kind 1 gets an
		// interval that starts unbounded, and any other kind is skipped.
		ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(selection.getTypeOut());
		double threshold = 1.0 / (sfs.size() + 1);
		for (SimpleFeature sf : sfs) {
			double chosen = GlobalRandom.instance().nextDouble();
			if (chosen < threshold) {
				// kind 0: nominal, kind 1: numeric
				if (sf.getTypeOut().getKind()==0) {
					FilterSet fs = new FilterSet(sf,new HashSet<Value>());
					// Candidate values are the feature's distinct results over elements reached
					// through select. Because select applies the filters added so far in this
					// loop, an earlier filter narrows the candidates for later features. The
					// filter is kept only if initialize returns true.
					boolean add = fs.initialize(new ArrayList<Value>(mainIds.stream().flatMap(v -> this.select(v, cat)).map(v -> sf.result(v, cat)).collect(Collectors.toSet())));
					if (add)
						filters.add(fs);
				} else if (sf.getTypeOut().getKind()==1) {
					FilterInterval fi = new FilterInterval(sf,new Value(Double.NEGATIVE_INFINITY),new Value(Double.POSITIVE_INFINITY));
					boolean add = fi.initialize(new ArrayList<Value>(mainIds.stream().flatMap(v -> this.select(v, cat)).map(v -> sf.result(v, cat)).collect(Collectors.toSet())));
					if (add)
						filters.add(fi);
				}
			}
		}
	}

	/**
	 * Unlike initializeFilters, the new filter is added whatever initialize reports. Kinds other
	 * than 0 and 1 add nothing.
	 */
	public void addCondition(SimpleFeature sf, ArrayList<Value> values, Random rt) {
		if (sf.getTypeOut().getKind()==0) {
			FilterSet fs = new FilterSet(sf,new HashSet<Value>());
			fs.initialize(values, rt);
			filters.add(fs);
		} else if (sf.getTypeOut().getKind()==1) {
			FilterInterval fi = new FilterInterval(sf,new Value(Double.NEGATIVE_INFINITY),new Value(Double.POSITIVE_INFINITY));
			fi.initialize(values, rt);
			filters.add(fi);
		}
	}

	public void removeCondition(SimpleFeature sf) {
		FilterFeature toRemove = null;
		// Only the first filter whose feature equals sf is removed.
		for (FilterFeature ff : filters) {
			if (ff.getFeature().equals(sf)) {
				toRemove = ff;
				break;
			}
		}
		filters.remove(toRemove);
	}

	public void applyMove(Catalog cat, ArrayList<Value> ids, SimpleFeature sf, Value val) {
		// A clone without the filter on sf selects the elements, so elements that this filter
		// currently rejects still reach the move.
		SelectionWithFilters swfClone = clone();
		FilterFeature toRemove = null;
		for (FilterFeature ff : swfClone.getFilters()) {
			if (ff.getFeature().equals(sf)) {
				toRemove = ff;
				break;
			}
		}
		if (toRemove != null)
			swfClone.getFilters().remove(toRemove);
		ArrayList<Value> secIds = new ArrayList<Value>(ids.stream().
				  flatMap(v -> swfClone.select(v, cat)).collect(Collectors.toList()));
		for (FilterFeature ff : filters)
			if (ff.getFeature().equals(sf))
				((FilterSet) ff).applyMove(cat, secIds, val);
	}

	/**
	 * Same procedure as the other initializeFilters, but the caller supplies the features and the
	 * random source, so a seeded Random repeats the choices.
	 */
	public void initializeFilters(ArrayList<Value> mainIds, Catalog cat, ArrayList<SimpleFeature> sfs, Random rt) {
		double threshold = 1.0 / (sfs.size() + 1);
		for (SimpleFeature sf : sfs) {
			double chosen = rt.nextDouble();
			if (chosen < threshold) {
				if (sf.getTypeOut().getKind()==0) {
					FilterSet fs = new FilterSet(sf,new HashSet<Value>());
					boolean add = fs.initialize(new ArrayList<Value>(mainIds.stream().
																flatMap(v -> this.select(v, cat)).
																map(v -> sf.result(v, cat)).collect(Collectors.toSet())), rt);
					if (add)
						filters.add(fs);
				} else if (sf.getTypeOut().getKind()==1) {
					FilterInterval fi = new FilterInterval(sf,new Value(Double.NEGATIVE_INFINITY),new Value(Double.POSITIVE_INFINITY));
					boolean add = fi.initialize(new ArrayList<Value>(mainIds.stream().
																flatMap(v -> this.select(v, cat)).
																map(v -> sf.result(v, cat)).collect(Collectors.toSet())),rt);
					if (add)
						filters.add(fi);
				}
			}
		}
	}

	/**
	 * The first entry is this step with the filter on sf removed. Then comes one entry per local
	 * move of that filter. The last filter on sf is the one modified. It must be a FilterInterval,
	 * and if there is none, the cast value is null and localMoves throws.
	 */
	public ArrayList<SelectionWithFilters> neighbors(TreeSet<Value> possibleValues, SimpleFeature sf, int absDepth) {
		ArrayList<SelectionWithFilters> res = new ArrayList<SelectionWithFilters>(5);
	    FilterFeature toModify = null;
	    for (FilterFeature ff : filters)
		  	if (ff.getFeature().equals(sf))
			  	toModify = ff;
	    SelectionWithFilters swfBase = this.clone();
	    swfBase.removeCondition(sf);
		res.add(swfBase.clone());

		ArrayList<FilterInterval> fiNeighbors = ((FilterInterval) toModify).localMoves(possibleValues,absDepth);
		for (FilterInterval fi : fiNeighbors) {
			SelectionWithFilters toAdd = swfBase.clone();
			toAdd.addFilter(fi);
			res.add(toAdd);
		}
		return res;
	}

	public SelectionWithFilters randomNeighbor(TreeSet<Value> possibleValues, SimpleFeature sf, Random rt) {
		FilterFeature toModify = null;
	    for (FilterFeature ff : filters)
		  	if (ff.getFeature().equals(sf))
			  	toModify = ff;
	    SelectionWithFilters res = this.clone();
	    res.removeCondition(sf);
		// Picks a move code from 1 to 4 for applyRandomMove.
		int move = 1+rt.nextInt(4);
		// The interval is cloned, so the random move does not change this step's own filter.
		FilterInterval fi = ((FilterInterval) toModify).cloneCondition();
		fi.applyRandomMove(possibleValues, move,rt);
		res.addFilter(fi);
		return res;
	}
	
	@Override
	public Element toXMLElement() {
		// Writes the link and then the condition, which are the two children the XML constructor
		// reads.
		Element el = new Element("selector");
		el.addContent(selection.toXMLElement());
		el.addContent(filters.toXMLElement());
		return el;
	}

	/**
	 * Shift-related calls are passed straight to the filter conjunction.
	 */
	public HashSet<NumericShiftFunction> getShifts() {
		return filters.getShifts();
	}

	public void initShifts(ArrayList<Value> vals, Catalog cat) {
		filters.initShifts(vals,cat);
	}
	
	public void deployShifts(ArrayList<Value> vals, Catalog cat) {
		filters.deployShifts(vals, cat);
	}

}
