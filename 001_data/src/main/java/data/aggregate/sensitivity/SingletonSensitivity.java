/*
 * Marks an aggregate as sensitive to single-element sets. It applies only when the value list
 * holds more than one value. Its protection is a filter requiring that an ExistsMoreThanOne
 * aggregate, with no inner feature and bound to the given object selection, equals "true".
 */
package data.aggregate.sensitivity;

import data.aggregate.ExistsMoreThanOne;
import data.aggregate.selection.PipeSelectionFilters;
import data.condition.FilterFeature;
import data.condition.FilterNominalFeature;
import data.feature.AggregateFeature;
import data.value.Value;

import java.util.ArrayList;

public class SingletonSensitivity extends Sensitivity{

	public SingletonSensitivity() {
		this.sensitive = true;
		AggregateFeature aggFeat = new AggregateFeature(new ExistsMoreThanOne());
		aggFeat.setFeature(null);
		
		this.protection = new FilterNominalFeature(aggFeat,new Value("true"));
	}
	
	@Override
	public boolean canBeApplied(ArrayList<Value> s) {
		
		// Sizes 0 and 1 both return false; size 2 is the smallest list that passes.
		if(s.size()>1)
		{	
			return true;
		}
		return false; 
	}

	@Override
	public FilterFeature getProtection(PipeSelectionFilters objSel) {
		AggregateFeature aggFeat = new AggregateFeature(new ExistsMoreThanOne());
		aggFeat.setFeature(null);
		aggFeat.setObjectSelection(objSel);
		
		return new FilterNominalFeature(aggFeat,new Value("true"));
	}

	
	
}
