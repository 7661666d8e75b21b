/*
 * Groups identifiers by the nominal value the catalog holds for one attribute, so a set filter
 * returns every identifier whose value is in the set without reading the catalog again.
 */
package data.catalog;

import data.condition.FilterFeature;
import data.condition.FilterSet;
import data.feature.SimpleFeature;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogIDNominal extends CatalogID{

	private HashMap<Value, ArrayList<Value>> sortedIds;

	public CatalogIDNominal(SimpleFeature sfT)
	{
		super(sfT);
		sortedIds = new HashMap<>();
	}

	@Override
	public void insert(Value id, CatalogFile cat)
	{
		// The value comes from getAttributeValue, so any permutation active on the catalog at
		// insert time decides which bucket the identifier joins.
		Value index = cat.getAttributeValue(sf, id);
		if(!sortedIds.containsKey(index))
			sortedIds.put(index, new ArrayList<>());
		sortedIds.get(index).add(id);
	}

	@Override
	public ArrayList<Value> filter(FilterFeature ff)
	{
		ArrayList<Value> res = new ArrayList<>();
		FilterSet fs = (FilterSet) ff;

		for(Value rv : sortedIds.keySet())
			if(fs.getValues().contains(rv))
				res.addAll(sortedIds.get(rv));
		return res;
	}

}
