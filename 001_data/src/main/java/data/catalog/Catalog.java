/*
 * Defines the abstract data source that features are evaluated against. It holds the class feature
 * with its instances, and subclasses look up attribute values, numeric ranges, linked elements and
 * features by kind or name for an input value. It also carries permutation state: an aggregate and
 * condition features to shuffle, a using aggregate with its condition features, and a coupled
 * flag. Subclasses implement the permutation variants, which clearPermutations undoes, and shifts
 * that are initialised from a model space and then deployed onto a shifted catalog.
 */
package data.catalog;

import data.Type;
import data.feature.BasicFeature;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashSet;

import model.inference.hc.AggregateBase;

public abstract class Catalog implements Cloneable{

	protected BasicFeature classFeature;
	protected Instances instances;

	// aggregation specific
	protected AggregateBase complAggToPermute; // aggregation in a block
	protected HashSet<SimpleFeature> complAggFeaturesCond; // aggregation inside of a condition
	protected SimpleFeature mainFeatToPermute; // AVG(mainFeat(X))
	// using specific
	protected AggregateBase usingAgg;
	protected HashSet<SimpleFeature> usingFeaturesCond;

	/**
	 * Package-private, so only classes in this package can reach it directly; setCoupled is the
	 * public way to change it.
	 */
	boolean coupled;

	
	public Instances getClassInstances() {
		return this.instances;
	}

	public abstract void setClassInstances(String classId);

	/**
	 * Overload for callers that already hold the feature and its instances, unlike the abstract
	 * String overload.
	 */
	public void setClassInstances(BasicFeature classFeature, Instances instances) {
		this.classFeature = classFeature;
		this.instances = instances;
	}

	public abstract Value getAttributeValue( SimpleFeature f, Value input);

	public abstract double[] getAttributeRange(SimpleFeature f);

	public abstract ArrayList<Value> getLinkedElements(LinkFeature lf, Value input);

	public abstract ArrayList<SimpleFeature> getSimpleFeatures(Type kind);

	public BasicFeature getClassFeature() {
		return this.classFeature;
	}

	public abstract ArrayList<LinkFeature> getLinkFeatures(Type kind);
	public abstract Catalog clone();

	public abstract void permute(Instances IdsToPermute,AggregateBase complAggToPermute, 
			HashSet<SimpleFeature> complAggFeaturesCond);

	public abstract void permuteBlocks(Instances IdsToPermute, AggregateBase complAggToPermute);

	public abstract void permuteFeaturesInBlock(Instances IdsToPermute, HashSet<SimpleFeature> complAggFeaturesCond);

	public abstract void permuteBlockwise(Instances IdsToPermute,AggregateBase complAggToPermute, 
			HashSet<SimpleFeature> complAggFeaturesCond) ;

	public abstract void clearPermutations();

	/**
	 * Stores both references as given, so the caller's set is shared rather than copied.
	 */
	public void setUsingAggregate(AggregateBase ab, HashSet<SimpleFeature> usingFeaturesCond)
	{
		this.usingAgg = ab;
		this.usingFeaturesCond = usingFeaturesCond;
	}

	public abstract void permuteFeatures(Instances IdsToPermute, 
			LinkFeature  twin, HashSet<SimpleFeature> storageFeaturesCond);

	public void setCoupled(boolean couple)
	{
		this.coupled = couple;
	}

	public abstract BasicFeature getFeatureByName(String name) ;

	public abstract ArrayList<SimpleFeature> getSimpleFeatures();

	public abstract void initShifts(Instances ids, Catalog modelSpace);

	public abstract void deployShifts(Instances ids, Catalog shifted);
}
