/*
 * Stores one feature's mapping from input ids to output values and tracks the range of numeric
 * outputs. A permutation map can redirect lookups: permute shuffles a list of ids with the global
 * random source and maps each id to its shuffled partner. getValuePermuted reads through that map,
 * and clearPermutation restores direct lookup.
 */
package data.catalog;

import data.feature.SimpleFeature;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import util.GlobalRandom;

public class CatalogAttributes {
	private SimpleFeature feature;

	private double min;
	private double max;
	private HashMap<Value, Value> catalogById;
	private HashMap<Value, Value> permutation;

	public CatalogAttributes(SimpleFeature feature) {
		this.feature = feature;
		this.catalogById = new HashMap<Value, Value>();
		this.permutation = new HashMap<Value, Value>();
		
		// Starts inverted so the first numeric insert sets both bounds; with no numeric entries,
		// min stays above max.
		this.min = Double.MAX_VALUE;
		this.max = -Double.MAX_VALUE;
	}

	/**
	 * Rebuilds entries through insert, so min and max are recomputed; the permutation map starts
	 * empty.
	 */
	public CatalogAttributes clone() {
		CatalogAttributes res = new CatalogAttributes(feature);

		for (Map.Entry<Value, Value> ent : catalogById.entrySet()) {
			res.insert(ent.getKey(), ent.getValue());
		}
		
		return res;
	}

	public void insert(Value in, Value out) {
		catalogById.put(in, out);
		// kind 1: numeric output, track the range
		if( feature.getTypeOut().getKind() == 1)
		{
			double outVal = out.getNumericValue();
			
			if(outVal<min)
			{
				min = outVal;
			}
			if(outVal> max)
			{
				max = outVal;
			}
		}
	}

	public SimpleFeature getFeature() {
		return this.feature;
	}

	public HashMap<Value, Value> getAllEntries() {
		return catalogById;
	}

	public Value getValue(Value id) {
		return catalogById.get(id);
	}
	
	/**
	 * An id with no mapping reads its own value; for example, once id a maps to b, looking up a
	 * returns b's value.
	 */
	public Value getValuePermuted(Value id) {
		
		Value tid =id;
		
		if(permutation.containsKey(id))
		{
			tid = permutation.get(id);
		}
		
		return catalogById.get(tid);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Value id : catalogById.keySet()) {
			sb.append(this.feature.toString()+"(" 
					+ id.getStringValue() + "," + catalogById.get(id).getStringValue() + ").\n");
		}
		return new String(sb);
	}

	public void permute(ArrayList<Value> idsToPerm) {
		ArrayList<Value> perm = new ArrayList<Value>(idsToPerm);
		Collections.shuffle(perm, GlobalRandom.instance());
		for(int i=0;i<idsToPerm.size(); i++)
			permutation.put(idsToPerm.get(i), perm.get(i));
	}

	public void clearPermutation() {
		permutation.clear();
	}
	
	public double getMin()
	{
		return min;
	}
	
	public double getMax()
	{
		return max;
	}
}
