/*
 * A named feature with input and output types, equal to another when the name and both types
 * match.
 */
package data.feature;

import data.Type;

public abstract class BasicFeature extends Feature {

	protected String name;
	protected Type typeOut;

	public BasicFeature(String n, Type t1, Type t2) {
		name=n;
		typeIn=t1;
		typeOut=t2;
	}
	public String getName(){
		return name;
	}
	public Type getTypeOut(){
		return typeOut;
	}

	public boolean equals(Object obj) {
		if (obj instanceof BasicFeature) {
			final BasicFeature bf = (BasicFeature) obj;
			if (name.equals(bf.getName()) && typeIn.equals(bf.getTypeIn()) && typeOut.equals(bf.getTypeOut()))
				return true;
			else return false;
		}
		else if (obj == this) return true;
		else return false;
	}

	@Override
	public int hashCode() {
		// Hashing the name alone agrees with equals, which requires equal names.
		return name.hashCode();
	}
}
