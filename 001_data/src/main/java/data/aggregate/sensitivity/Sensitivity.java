/*
 * Base for sensitivity kinds: each subclass sets the sensitive flag and a default protection,
 * accepts or rejects a value list, and builds a protection filter per object selection.
 */
package data.aggregate.sensitivity;

import data.aggregate.selection.PipeSelectionFilters;
import data.condition.FilterFeature;
import data.value.Value;

import java.util.ArrayList;

public abstract class Sensitivity {

	protected boolean sensitive;
	protected FilterFeature protection;

	
	public boolean isSensitive() {
		return sensitive;
	}
	
	public abstract FilterFeature getProtection(PipeSelectionFilters objSel);

	public abstract boolean canBeApplied(ArrayList<Value> s);
	
}
