/*
 * Marks an aggregate as sensitive to an empty set. It applies only to a non-empty value list, so
 * an empty list returns false. Its protection is a filter requiring that an Exists aggregate, with
 * no inner feature and bound to the given object selection, equals "true".
 */
package data.aggregate.sensitivity;

import data.aggregate.Exists;
import data.aggregate.selection.PipeSelectionFilters;
import data.condition.FilterFeature;
import data.condition.FilterNominalFeature;
import data.feature.AggregateFeature;
import data.value.Value;

import java.util.ArrayList;

public class EmptySetSensitivity extends Sensitivity{

	public EmptySetSensitivity() {
		
		this.sensitive = true;
		AggregateFeature aggFeat = new AggregateFeature(new Exists());
		aggFeat.setFeature(null);
		
		this.protection =new FilterNominalFeature(aggFeat,new Value("true"));
		
		
	}
	
	@Override
	public boolean canBeApplied(ArrayList<Value> s) {
		
		return !s.isEmpty(); 
	}

	@Override
	public FilterFeature getProtection(PipeSelectionFilters objSel) {
		AggregateFeature aggFeat = new AggregateFeature(new Exists());
		aggFeat.setFeature(null);
		aggFeat.setObjectSelection(objSel);
		
		return  new FilterNominalFeature(aggFeat,new Value("true"));
	}
}
