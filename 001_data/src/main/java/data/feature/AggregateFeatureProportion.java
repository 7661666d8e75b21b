/*
 * An aggregate feature whose value is the share of an item's selected values that pass the
 * filters.
 */
package data.feature;

import data.aggregate.AggregateFunction;
import data.aggregate.selection.PipeSelectionFilters;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.value.Value;

import java.util.ArrayList;
import java.util.Random;

import model.inference.hc.AggregateBase;

import org.jdom2.Element;

public class AggregateFeatureProportion extends AggregateFeature implements SingleValueFeature {

	public AggregateFeatureProportion(AggregateFunction<?> af) {
		super(af);
	}

	public AggregateFeatureProportion(Element featElem, Catalog cat) {
		super(featElem, cat);
	}

	public AggregateFeatureProportion(AggregateBase ab, ArrayList<Value> ids, Catalog cat, boolean fillCond) {
		super(ab, ids, cat, fillCond);
	}
	
	public AggregateFeatureProportion(AggregateBase ab, ArrayList<Value> ids, Catalog cat, boolean fillCond, ArrayList<SimpleFeature> sfs, Random rt) {
		super(ab, ids, cat, fillCond, sfs, rt);
	}

	// Share of the filtered selection among the same selection without its filters.
	public Value result(Value in, Catalog cat) {
		long cN = objectSelection.select(in, cat).count();
		// The filters are cleared on a clone so that this feature's own selection keeps them; the
		// unfiltered count becomes the denominator.
		PipeSelectionFilters objSelAll = objectSelection.clone();
		for (SelectionWithFilters swf : objSelAll.getSelections()) {
			swf.getFilters().clear();
		}
		long cD = objSelAll.select(in, cat).count();
		// With no selected values the result is missing; otherwise 3 of 12 gives 0.25, with no
		// shift or catalog setting applied here.
		if (cD == 0)
			return new Value((String) null);
		else
			return new Value(Double.valueOf((double) cN / cD));
	}
	
}
