package data.kind;

import data.value.Value;

/**
 * The different kinds of values
 */
public abstract class Kind {
	
	/**
	 * Kind code: 0 for Nominal, 1 for Numeric.
	 */
	protected int kind;
	protected Value replacementValue;
	
	/**
	 * Return the kind of the kind
	 * @return the kind
	 */
	public int getKind() {
		return this.kind;
	}

	/**
	 * The replacement value for this kind
	 * @return the value.
	 */
	public Value replacementValue(){
		return replacementValue;
	}
	

}
