package data.catalog;

import data.condition.FilterFeature;
import data.feature.SimpleFeature;
import data.value.Value;

import java.util.ArrayList;

/*
Index des identifiants selon la valeur d'un attribut.
 */
public abstract class CatalogID {

	/**
	 * The attribute whose value keys the index.
	 */
	protected SimpleFeature sf;

	public CatalogID(SimpleFeature sfT)
	{
		sf = sfT;
	}

	/*
    Insère l'identifiant dans l'index, selon sa valeur pour l'attribut
    */
	public abstract void insert(Value id, CatalogFile cat);


	/*
    Utilise le filtre pour récupérer tous les identifiants qui correspondent.
     */
	public abstract ArrayList<Value> filter(FilterFeature ff);

}
