/*
 * Pairs an aggregate base with the set of simple features that condition it. It compares by value,
 * so equal pairs collapse to one key in hash maps such as the feature tables the tree builds.
 */
package model.tree;

import data.feature.SimpleFeature;

import java.util.HashSet;

import model.inference.hc.AggregateBase;

public class AggregatePrototype {
	public AggregateBase base;
	public HashSet<SimpleFeature> sfsCond;
	
	public AggregatePrototype(AggregateBase ab, HashSet<SimpleFeature> sfs) {
		this.base = ab;
		this.sfsCond = sfs;
	}

	/**
	 * Hash and equality both use the base and the condition set, and treat null as equal to null;
	 * changing the set after the object is stored as a key changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((base == null) ? 0 : base.hashCode());
		result = prime * result + ((sfsCond == null) ? 0 : sfsCond.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AggregatePrototype other = (AggregatePrototype) obj;
		if (base == null) {
			if (other.base != null)
				return false;
		} else if (!base.equals(other.base))
			return false;
		if (sfsCond == null) {
			if (other.sfsCond != null)
				return false;
		} else if (!sfsCond.equals(other.sfsCond))
			return false;
		return true;
	}
	
	/**
	 * Format is function;feature;conditions, with the literal null when the base has no feature.
	 */
	public String toString() {
		return this.base.getFunction().toString() + ";" +
				(this.base.getFeature() == null ? "null" : this.base.getFeature().toString()) + 
				";" + this.sfsCond.toString();
	}
	
	public AggregateBase getAggregateBase() {
		return this.base;
	}
	
	public HashSet<SimpleFeature> getFeaturesConditions() {
		return this.sfsCond;
	}
}
