/*
 * Base type for tree nodes, holding each node's class distribution, depth and link to its parent.
 * Its prediction helpers climb the parent chain until a distribution can predict. Inspection and
 * shift methods default to empty results or no action, which fits a leaf; InternalNode overrides
 * them to recurse. fromXML picks the concrete node type from the element name.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import model.distribution.Distribution;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

import util.Couple;

public abstract class Node {

	protected Distribution distribution;
	/**
	 * Null at the root; set through setParent when an InternalNode links its children.
	 */
	private Node parent;
	protected int depth;

	public abstract Value classify(Instance id, Catalog cat);

	public Value predict() {
		// If no distribution up to the root can predict, the root's null parent makes this throw
		// NullPointerException. predictMajority and predictProbabilities climb the same way.
		if(distribution.canPredict()) return distribution.predict();
		else return parent.predict();
	}

	protected void setParent(InternalNode par) {
		this.parent = par;
	}

	@Override
	public String toString() {
		return toStringRec(0);
	}

	protected abstract String toStringRec(int t);

	public abstract HashSet<Value> classifyMajority(Instance inst, Catalog cat);

	protected HashSet<Value> predictMajority(){
		if(distribution.canPredict()) return distribution.predictMajority();
		else return parent.predictMajority();
	}

	public abstract HashMap<Value, Double> classifyProbabilities(Instance inst, Catalog cat);

	/**
	 * The class set is passed up unchanged, so an ancestor answers over the same values.
	 */
	protected HashMap<Value, Double> predictProbabilities(HashSet<Value> classes){
		if(distribution.canPredict()) return distribution.probabilities(classes);
		else return parent.predictProbabilities(classes);
	}

	public HashMap<NumericShiftFunction, double[]> getShifts(Instances insts, Catalog cat) {
		return new HashMap<>();
	}

	public HashMap<AggregatePrototype, ArrayList<Double>> getAllFeatures(ArrayList<SimpleFeature> sfs){
		return new HashMap<>();
	}

	public HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> getBias(){
		return new HashMap<>();
	}

	public HashMap<AggregateBase, HashSet<SimpleFeature>> getComplexAggregates() {
		return new HashMap<>();
	}

	public HashSet<SimpleFeature> getMainFeatures() {
		return new HashSet<SimpleFeature>();
	}

	public abstract Element toXMLElement();

	/**
	 * Returns null for any other element name; an enclosing InternalNode then fails with
	 * NullPointerException when linking its children.
	 */
	public static Node fromXML(Element rootEl, Catalog cat, int d) {
		if(rootEl.getName().equals("inode")) {
			return new InternalNode(rootEl, cat, d);
		}
		else if(rootEl.getName().equals("leaf")) {
			return new Leaf(rootEl, d);
		}
		return null;
	}

	public void initShifts(Instances insts, Catalog cat) {}

	public HashSet<NumericShiftFunction> getShifts() {
		return new HashSet<NumericShiftFunction>();
	}

	public void deployShifts(Instances insts, Catalog cat) {}
}
