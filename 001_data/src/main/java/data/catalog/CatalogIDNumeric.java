/*
 * Keeps identifiers sorted by their numeric attribute value, so an interval filter walks only the
 * buckets between its bounds; each bucket is a set, so inserting an identifier twice keeps one
 * copy.
 */
package data.catalog;

import data.condition.FilterFeature;
import data.condition.FilterInterval;
import data.feature.SimpleFeature;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

public class CatalogIDNumeric extends CatalogID{

	private TreeMap<Value, HashSet<Value>> sortedIds;

	public CatalogIDNumeric(SimpleFeature sfT)
	{
		super(sfT);
		sortedIds = new TreeMap<>();
	}

	@Override
	public void insert(Value id, CatalogFile cat)
	{
		Value index = cat.getAttributeValue(sf, id);
		if(!sortedIds.containsKey(index))
			sortedIds.put(index, new HashSet<>());
		sortedIds.get(index).add(id);
	}

	@Override
	public ArrayList<Value> filter(FilterFeature ff)
	{
		ArrayList<Value> res = new ArrayList<>();
		FilterInterval fi = (FilterInterval) ff;
                // on sélectionne bien la portion intéressante de la map
		for (HashSet<Value> ent: (sortedIds.subMap(fi.getValueLow(), fi.getValueHigh()).values() ))
		{
			res.addAll(ent);
		}
		return res;
	}


}
