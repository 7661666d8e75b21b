/*
 * Represents no sensitivity: the flag is false, every value list is accepted, and no protection
 * filter exists, so getProtection returns null.
 */
package data.aggregate.sensitivity;

import data.aggregate.selection.PipeSelectionFilters;
import data.condition.FilterFeature;
import data.value.Value;

import java.util.ArrayList;

public class NoSensitivity extends Sensitivity{

	public NoSensitivity() {
		this.sensitive = false;
		this.protection = null;
	}
	
	@Override
	public boolean canBeApplied(ArrayList<Value> s) {
		
		return true; 
	}

	@Override
	public FilterFeature getProtection(PipeSelectionFilters objSel) {
		return null;
	}
}
