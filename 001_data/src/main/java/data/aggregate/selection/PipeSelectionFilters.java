/*
 * Chains SelectionWithFilters steps into a pipeline. Starting from one value, each step follows
 * its link and keeps the elements that pass its filters, and the next step starts from every
 * survivor. The steps are kept in order in bricks. XML loading sorts them by their pos attribute,
 * and XML writing sets pos to the list index, so the order survives a round trip. The editing
 * methods act on the last step, and applyMove acts on the first step. These assume the pipeline
 * holds at least one step.
 */
package data.aggregate.selection;

import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.feature.SimpleFeature;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

public class PipeSelectionFilters implements Selector {
	
	ArrayList<SelectionWithFilters> bricks = new ArrayList<SelectionWithFilters>();
	
	public PipeSelectionFilters() {}
	
	public PipeSelectionFilters(Element psfEl, Catalog cat) {
		this();
		ArrayList<Element> selections = new ArrayList<Element>(psfEl.getChildren("selector"));
		// pos is parsed as an integer. A missing or non-numeric pos throws NumberFormatException.
		Collections.sort(selections, new Comparator<Element>() {
		    @Override
		    public int compare(Element e1, Element e2) {
		        Integer pos1 = new Integer(e1.getAttributeValue("pos"));
		        Integer pos2 = new Integer(e2.getAttributeValue("pos"));
		        return pos1.compareTo(pos2);
		    }
		});
		for (Element swfEl : selections) {
			bricks.add(new SelectionWithFilters(swfEl,cat));
		}
	}
	
	@Override
	public double complexity() {
		int res = 0;
		for (SelectionWithFilters swf : bricks)
			res += swf.complexity();
		return res;
	}

	@Override
	public Stream<Value> select(Value val, Catalog cat) {
		// Each step is flat-mapped lazily over the survivors of the previous step. Example: if a
		// value links to 3 elements and 2 pass, and each of those links to 4 elements with 1
		// passing, the result has 2 values.
		Stream<Value> res = Stream.of(val);
		for (SelectionWithFilters swf : bricks)
			res = res.flatMap(o -> swf.select(o,cat));
		return res;
	}
	
	/**
	 * Same chain as select, but every linked element is kept and no filters are applied.
	 */
	public Stream<Value> selectAll(Value val, Catalog cat) {
		Stream<Value> res = Stream.of(val);
		for (SelectionWithFilters swf : bricks)
			res = res.flatMap(o -> swf.selectAll(o,cat));
		return res;
	}

	public SelectionWithFilters getLastSelection() {
		// Throws IndexOutOfBoundsException when there are no steps.
		return bricks.get(bricks.size()-1);
	}

	@Override
	public PipeSelectionFilters clone() {
		// Each step is cloned, so the filter lists are independent, but the steps still share
		// their link features.
		PipeSelectionFilters res = new PipeSelectionFilters();
		for (SelectionWithFilters swf : bricks)
			res.addToObjectSelection(swf.clone());
		return res;
	}

	public void addToObjectSelection(SelectionWithFilters swf) {
		this.bricks.add(swf);
	}

	public void addToLastSelection(FilterFeature filter) {
		bricks.get(bricks.size()-1).addFilter(filter);
	}
	
	@Override
	public String toString() {
		// Each step wraps the text built so far as its first argument. Steps A (filter f1) then B
		// (filter f2) print as B(A(f1), f2).
		String res = new String();
		for (int i=0;i<bricks.size();i++) {
			String resTemp = bricks.get(i).getSelection().toString()+"(";
			if (!res.isEmpty())
				resTemp += res+", ";
			for (int j=0;j<bricks.get(i).getFilters().size();j++) {
				resTemp += bricks.get(i).getFilters().get(j).toString();
				if (j<bricks.get(i).getFilters().size()-1)
					resTemp += ", ";
			}
			resTemp += ")";
			res = resTemp;
		}
		return res;
	}

	public void removeLastFilterFromLastSelection() {
		bricks.get(bricks.size()-1).removeLastFilter();
	}

	public void removeLastSelection() {
		bricks.remove(bricks.size()-1);
	}

	public ArrayList<SelectionWithFilters> getSelections() {
		// Returns the live list, so callers can change the pipeline through it.
		return bricks;
	}

	/**
	 * For each step, shifts are computed on the elements linked from the current set before that
	 * step's filters apply. The set then advances through the filtered select. A later step's
	 * entry replaces an earlier one under the same key.
	 */
	public HashMap<NumericShiftFunction,double[]> getShifts(ArrayList<Value> vals, Catalog cat) {
		HashMap<NumericShiftFunction,double[]> res = new HashMap<NumericShiftFunction,double[]>();
		ArrayList<Value> toUse = new ArrayList<Value>(vals);
		for (SelectionWithFilters swf : bricks) {
			ArrayList<Value> linked = new ArrayList<Value>(toUse.stream().
													  flatMap(o -> swf.getSelection().getLinkedElements(o,cat).stream()).
													  collect(Collectors.toList()));
			res.putAll(swf.getShifts(linked, cat));
			toUse = new ArrayList<Value>(toUse.stream().flatMap(o -> swf.select(o,cat)).collect(Collectors.toList()));
		}
		return res;
	}

	public void applyMove(Catalog cat, ArrayList<Value> ids, SimpleFeature sf, Value val) {
		// Only the first step receives the move. The ids are the pipeline's starting values.
		bricks.get(0).applyMove(cat, ids, sf, val);
	}
	
	@Override
	public Element toXMLElement() {
		Element el = new Element("selection");
		for (int i=0; i<bricks.size(); i++) {
			Element selEl = bricks.get(i).toXMLElement();
			selEl.setAttribute("pos", String.valueOf(i));
			el.addContent(selEl);
		}
		return el;
	}

	/**
	 * Union of the shift functions of all steps. A function used by several steps appears once.
	 */
	public HashSet<NumericShiftFunction> getShifts() {
		HashSet<NumericShiftFunction> res = new HashSet<NumericShiftFunction>();
		for (SelectionWithFilters swf : bricks)
			res.addAll(swf.getShifts());
		return res;
	}
	/**
	 * Unlike getShifts(vals, cat), this advances through unfiltered linked elements, so each step
	 * initializes on everything its link reaches.
	 */
	public void initShifts(ArrayList<Value> vals, Catalog cat) {
		ArrayList<Value> toUse = new ArrayList<Value>(vals);
		for (SelectionWithFilters swf : bricks) {
			toUse = new ArrayList<Value>(toUse.stream().flatMap(o -> swf.getSelection().getLinkedElements(o,cat).stream()).collect(Collectors.toList()));
			swf.initShifts(toUse, cat);
		}
	}
	
	/**
	 * Walks the steps the same unfiltered way as initShifts and deploys each step's shifts on its
	 * linked elements.
	 */
	public void deployShifts(ArrayList<Value> vals, Catalog cat) {
		ArrayList<Value> toUse = new ArrayList<Value>(vals);
		for (SelectionWithFilters swf : bricks) {
			toUse = new ArrayList<Value>(toUse.stream().flatMap(o -> swf.getSelection().getLinkedElements(o,cat).stream()).collect(Collectors.toList()));
			swf.deployShifts(toUse, cat);
		}
	}

}
