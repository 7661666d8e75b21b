/*
 * Comparison operators over values, each tied to the symbol it prints and is parsed from.
 */
package data.condition;

import data.value.Value;

public enum Operator {
	LEQ("<="), GEQ(">="), LT("<"), GT(">");
	
	private String name;
	
	Operator(String n) {
		name=n;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Any unknown symbol falls back to GEQ.
	 */
	public static Operator getFromName(String opType) {
		Operator op = GEQ;
		if (opType.equals(GEQ.getName())) {
			op = GEQ;
		}
		else if (opType.equals(GT.getName())) {
			op = GT;
		}
		else if (opType.equals(LEQ.getName())) {
			op = LEQ;
		}
		else if (opType.equals(LT.getName())) {
			op = LT;
		}
		return op;
	}
	
	public boolean equals(Operator op) {
		return op.getName().equals(name);
	}
	
	/**
	 * Tests d1 against d2 through Value.compareTo; for example, LT with 3 and 5 gets a negative
	 * comparison and so returns true.
	 */
	public boolean apply(Value d1, Value d2) {
		if (this == LEQ) {
			if (d1.compareTo(d2) <= 0)
				return true;
			else
				return false;
		}

		if (this == LT) {
			if (d1.compareTo(d2) < 0)
				return true;
			else
				return false;
		}
		if (this == GEQ) {
			if (d1.compareTo(d2) >= 0)
				return true;
			else
				return false;
		}
		if (this == GT) {
			if (d1.compareTo(d2) > 0)
				return true;
			else
				return false;
		}
		return false;
	}
	
	public String toString() {
		return name;
	}

}
