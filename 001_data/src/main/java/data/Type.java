/*
 * Holds a named type with an integer kind that starts at 0 and can be reset, plus a mutable set of
 * values that getValues returns by reference; equality compares names only.
 */
package data;

import data.value.Value;

import java.util.HashSet;

public class Type {

	private String name;
	private int kind;
	private HashSet<Value> values;
	
	
	public Type(String n) {
		this.name=n;
		this.kind=0;
		this.values=new HashSet<Value>();
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getKind() {
		return this.kind;
	}
	
	public void setKind(int k) {
		this.kind=k;
	}
	
	public HashSet<Value> getValues() {
		return this.values;
	}
	
	public String toString() {
		return this.name;
	}
	
	public boolean equals(Type t) {
		return this.name.equals(t.getName());
	}
	
}
