package data.kind;

import data.value.Value;

/**
 * Numeric kind, i.e. numerical values, which can be compared.
 */
public class Numeric extends Kind{
	
	/**
	 * Constructor for Numeric
	 */
	public Numeric() {
		this.kind = 1;
		// Same replacement as Nominal, a null string with no number, rather than a numeric
		// default.
		this.replacementValue = new Value((String)null);
	}

}
