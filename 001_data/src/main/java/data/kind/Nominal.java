package data.kind;

import data.value.Value;

/**
 * Nominal kind, i.e. String values.
 */
public class Nominal extends Kind{
	
	/**
	 * Constructor for Nominal
	 */
	public Nominal() {
		this.kind = 0;
		// The replacement is a value with a null string and no number.
		this.replacementValue = new Value((String)null);
	}

}
