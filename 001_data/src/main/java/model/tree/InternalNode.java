/*
 * Routes an instance through one binary decision of a tree, with a third branch for instances the
 * split cannot be tested on. Its split returns SUCCESS, FAILURE or UNAPPLICABLE, and the instance
 * then goes to the left, right or noValue child, down to a leaf that gives the prediction. The
 * inspection methods take this node's own split contribution first and then merge in what the
 * three subtrees return. The shift methods split the given instances the same way, so each subtree
 * works only on the instances that reach it. XML reading and writing mirror each other, and
 * children are linked back to this node so leaves can fall back on ancestors.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.AggregateFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import model.NodeSplit;
import model.distribution.Distribution;
import model.inference.ConditionApplication;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

import util.Couple;

public class InternalNode extends Node {

	private Node left;
	private Node right;
	/**
	 * Child that receives instances for which the split reports UNAPPLICABLE.
	 */
	private Node noValue;
	/**
	 * Condition and score that decide the routing here; it also carries the shift parameters used
	 * by the shift methods.
	 */
	private NodeSplit split;

	/**
	 * Does not link the children back to this node, so call createFiliation afterwards; otherwise
	 * a child whose distribution cannot predict reaches a null parent when it falls back.
	 */
	public InternalNode(NodeSplit spl, Node l, Node r, Node n, Distribution distr, int d) {
		super();
		this.split = spl;
		this.left = l;
		this.right = r;
		this.noValue = n;
		distribution = distr;
		this.depth = d;
	}

	/**
	 * Reads the inverse of toXMLElement: each wrapper element holds one node element, built at
	 * depth d+1. Nested inode elements recursively build and link their own subtrees.
	 */
	public InternalNode(Element rootEl, Catalog cat, int d) {
		this(
				new NodeSplit(rootEl.getChild("split"), cat),
				Node.fromXML(rootEl.getChild("left").getChildren().get(0), cat, d+1),
				Node.fromXML(rootEl.getChild("right").getChildren().get(0), cat, d+1),
				Node.fromXML(rootEl.getChild("noval").getChildren().get(0), cat, d+1),
				Distribution.fromXML(rootEl.getChild("distribution")),
				d);
		// Links the three children to this node so Node.predict and its variants can climb from
		// them.
		createFiliation();
	}

	public void createFiliation() {
		left.setParent(this);
		right.setParent(this);
		noValue.setParent(this);
	}

	@Override
	public Value classify(Instance id, Catalog cat) {
		// The same routing is used by classifyMajority, classifyProbabilities and the
		// instance-partitioning shift methods, so all of them agree on which child an instance
		// reaches.
		ConditionApplication appl = split.apply(id, cat);
		switch (appl) {
		case SUCCESS:
			return left.classify(id, cat);
		case FAILURE:
			return right.classify(id, cat);
		case UNAPPLICABLE:
			return noValue.classify(id, cat);
		}
		// The compiler needs a return after the switch; it is reached only for a result not
		// handled by the three cases.
		return null;
	}

	@Override
	public HashSet<Value> classifyMajority(Instance id, Catalog cat) {
		ConditionApplication appl = split.apply(id, cat);
		switch (appl) {
		case SUCCESS:
			return left.classifyMajority(id, cat);
		case FAILURE:
			return right.classifyMajority(id, cat);
		case UNAPPLICABLE:
			return noValue.classifyMajority(id, cat);
		}
		return null;
	}

	@Override
	protected String toStringRec(int t) {
		String res = "";
		for(int i=0; i<t; i++) res+="\t";
		res+=split.getSplitCondition().toString()+"\n";
		res+=left.toStringRec(t+1);
		res+=right.toStringRec(t+1);
		res+=noValue.toStringRec(t+1);
		return res;
	}

	@Override
	public HashMap<AggregatePrototype, ArrayList<Double>> getAllFeatures(ArrayList<SimpleFeature> sfs){
		HashMap<AggregatePrototype, ArrayList<Double>> res = new HashMap<>();
		if(split.getSplitCondition().getFeature() instanceof AggregateFeature) {
			AggregateFeature aggFeat = (AggregateFeature) split.getSplitCondition().getFeature();
			// Each filter's feature is cast to SimpleFeature, so a filter over another feature
			// type throws ClassCastException.
			ArrayList<SimpleFeature> sfsCond = new ArrayList<SimpleFeature>(aggFeat.getLastSelection().getFilters().stream().map(ff -> (SimpleFeature)ff.getFeature()).collect(Collectors.toList()));
			// The prototype key combines the aggregate function, the last selection's selection,
			// the aggregated feature and the set of filter features. Two splits that differ only
			// in filter order therefore share a key.
			AggregatePrototype aggPro = new AggregatePrototype(new AggregateBase(aggFeat.getAggregateFunction(),aggFeat.getLastSelection().getSelection(),aggFeat.getFeature()),new HashSet<SimpleFeature>(sfsCond));
			res.put(aggPro, new ArrayList<Double>());
			res.get(aggPro).add(split.getScore());
		}
		HashMap<AggregatePrototype, ArrayList<Double>> l = left.getAllFeatures(sfs);
		for(AggregatePrototype aggp : l.keySet()) {
			if(!res.containsKey(aggp))
				res.put(aggp, new ArrayList<>());
			res.get(aggp).addAll(l.get(aggp));
		}
		HashMap<AggregatePrototype, ArrayList<Double>> r = right.getAllFeatures(sfs);
		for(AggregatePrototype aggp : r.keySet()) {
			if(!res.containsKey(aggp))
				res.put(aggp, new ArrayList<>());
			res.get(aggp).addAll(r.get(aggp));
		}
		HashMap<AggregatePrototype, ArrayList<Double>> n = noValue.getAllFeatures(sfs);
		for(AggregatePrototype aggp : n.keySet()) {
			if(!res.containsKey(aggp))
				res.put(aggp, new ArrayList<>());
			res.get(aggp).addAll(n.get(aggp));
		}
		return res;
	}

	@Override
	public HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> getBias(){
		HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> res = new HashMap<>();
		if(split.getSplitCondition().getFeature() instanceof AggregateFeature) {
			double varScore = split.getScore();
			AggregateFeature aggFeat = (AggregateFeature) split.getSplitCondition().getFeature();
			AggregateBase ab = new AggregateBase(aggFeat.getAggregateFunction(),aggFeat.getLastSelection().getSelection(),aggFeat.getFeature());
			HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> value = new HashMap<>();
			// Uses the same filter-feature set as the key of getAllFeatures, built directly as a
			// set.
			value.put(new HashSet<>(aggFeat.getLastSelection().getFilters().stream().map(ff -> (SimpleFeature)ff.getFeature()).collect(Collectors.toSet())), new Couple<>(varScore,1L));
			res.put(ab, value);
		}
		HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> l = left.getBias();
		for(AggregateBase ab : l.keySet()) {
			// When the base is new, the child's own inner map is adopted as is. Later merges from
			// the right and noValue subtrees then write into that map.
			if(res.containsKey(ab)) {
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueIn = res.get(ab);
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueToAdd = l.get(ab);
				for(Map.Entry<HashSet<SimpleFeature>, Couple<Double, Long>> ent : valueToAdd.entrySet()) {
					if(valueIn.containsKey(ent.getKey()))
						valueIn.put(ent.getKey(), new Couple<>(valueIn.get(ent.getKey()).getLeft()+ent.getValue().getLeft(),valueIn.get(ent.getKey()).getRight()+ent.getValue().getRight()));
					else
						valueIn.put(ent.getKey(), ent.getValue());
				}
			}
			else
				res.put(ab, l.get(ab));
		}
		HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> r = right.getBias();
		for(AggregateBase ab : r.keySet()) {
			if(res.containsKey(ab)) {
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueIn = res.get(ab);
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueToAdd = r.get(ab);
				for(Map.Entry<HashSet<SimpleFeature>, Couple<Double, Long>> ent : valueToAdd.entrySet()) {
					if(valueIn.containsKey(ent.getKey()))
						valueIn.put(ent.getKey(), new Couple<>(valueIn.get(ent.getKey()).getLeft()+ent.getValue().getLeft(),valueIn.get(ent.getKey()).getRight()+ent.getValue().getRight()));
					else
						valueIn.put(ent.getKey(), ent.getValue());
				}
			}
			else
				res.put(ab, r.get(ab));
		}
		HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> no = noValue.getBias();
		for(AggregateBase ab : no.keySet()) {
			if(res.containsKey(ab)) {
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueIn = res.get(ab);
				HashMap<HashSet<SimpleFeature>, Couple<Double, Long>> valueToAdd = no.get(ab);
				for(Map.Entry<HashSet<SimpleFeature>, Couple<Double, Long>> ent : valueToAdd.entrySet()) {
					if(valueIn.containsKey(ent.getKey()))
						valueIn.put(ent.getKey(), new Couple<>(valueIn.get(ent.getKey()).getLeft()+ent.getValue().getLeft(),valueIn.get(ent.getKey()).getRight()+ent.getValue().getRight()));
					else
						valueIn.put(ent.getKey(), ent.getValue());
				}
			}
			else
				res.put(ab, no.get(ab));
		}
		return res;
	}

	@Override
	public HashMap<Value, Double> classifyProbabilities(Instance inst, Catalog cat) {
		ConditionApplication appl = split.apply(inst, cat);
		switch (appl) {
		case SUCCESS:
			return left.classifyProbabilities(inst, cat);
		case FAILURE:
			return right.classifyProbabilities(inst, cat);
		case UNAPPLICABLE:
			return noValue.classifyProbabilities(inst, cat);
		}
		return null;
	}

	@Override
	public HashSet<SimpleFeature> getMainFeatures() {
		HashSet<SimpleFeature> res = new HashSet<SimpleFeature>();
		if(split.getSplitCondition().getFeature() instanceof SimpleFeature) {
			res.add((SimpleFeature)split.getSplitCondition().getFeature());
		}
		res.addAll(left.getMainFeatures());
		res.addAll(right.getMainFeatures());
		res.addAll(noValue.getMainFeatures());
		return res;
	}

	@Override
	public HashMap<AggregateBase, HashSet<SimpleFeature>> getComplexAggregates() {
		HashMap<AggregateBase, HashSet<SimpleFeature>> res = new HashMap<>();
		if(split.getSplitCondition().getFeature() instanceof AggregateFeature) {
			AggregateFeature aggFeat = (AggregateFeature) split.getSplitCondition().getFeature();
			ArrayList<SimpleFeature> sfsCond = new ArrayList<SimpleFeature>(aggFeat.getLastSelection().getFilters().stream().map(ff -> (SimpleFeature)ff.getFeature()).collect(Collectors.toList()));
			AggregateBase ab = new AggregateBase(aggFeat.getAggregateFunction(),aggFeat.getLastSelection().getSelection(),aggFeat.getFeature());
			res.put(ab, new HashSet<SimpleFeature>());
			for(SimpleFeature sf : sfsCond) {
				res.get(ab).add(sf);
			}
		}

		HashMap<AggregateBase, HashSet<SimpleFeature>> l = left.getComplexAggregates();
		for(AggregateBase ab : l.keySet()) {
			if(!res.containsKey(ab))
				res.put(ab, l.get(ab));
			else {
				res.get(ab).addAll(l.get(ab));
			}
		}

		HashMap<AggregateBase, HashSet<SimpleFeature>> r = right.getComplexAggregates();
		for(AggregateBase ab : r.keySet()) {
			if(!res.containsKey(ab))
				res.put(ab, r.get(ab));
			else {
				res.get(ab).addAll(r.get(ab));
			}
		}

		HashMap<AggregateBase, HashSet<SimpleFeature>> no = noValue.getComplexAggregates();
		for(AggregateBase ab : no.keySet()) {
			if(!res.containsKey(ab))
				res.put(ab, no.get(ab));
			else {
				res.get(ab).addAll(no.get(ab));
			}
		}

		return res;
	}


	@Override
	public HashMap<NumericShiftFunction, double[]> getShifts(Instances insts, Catalog cat) {
		HashMap<NumericShiftFunction, double[]> shifts = new HashMap<NumericShiftFunction, double[]>();
		// The condition receives instance ids (getId), not the instances themselves.
		shifts.putAll(split.getSplitCondition().getShifts(new ArrayList<Value>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat));
		Instances l = new Instances();
		Instances r = new Instances();
		Instances n = new Instances();

		// Each instance goes to exactly one child share, chosen by the same split result as
		// classify.
		for(Instance inst : insts) {
			ConditionApplication appl = split.apply(inst, cat);
			switch (appl) {
			case SUCCESS:
				l.add(inst);
				break;
			case FAILURE:
				r.add(inst);
				break;
			case UNAPPLICABLE:
				n.add(inst);
			}
		}

		shifts.putAll(left.getShifts(l, cat));
		shifts.putAll(right.getShifts(r, cat));
		shifts.putAll(noValue.getShifts(n, cat));
		return shifts;
	}


	@Override
	public HashSet<NumericShiftFunction> getShifts() {
		HashSet<NumericShiftFunction> shifts = new HashSet<NumericShiftFunction>();
		shifts.addAll(split.getSplitCondition().getShifts());
		shifts.addAll(left.getShifts());
		shifts.addAll(right.getShifts());
		shifts.addAll(noValue.getShifts());
		return shifts;
	}

	@Override
	public void initShifts(Instances insts, Catalog cat) {		
		// The split is initialised before it is applied below, so routing uses the freshly
		// initialised shifts. Each child is then initialised with only the instances that reach
		// it.
		split.initShifts(new ArrayList<Value>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat);
		Instances l = new Instances();
		Instances r = new Instances();
		Instances n = new Instances();

		for(Instance inst : insts) {
			ConditionApplication appl = split.apply(inst, cat);
			switch (appl) {
			case SUCCESS:
				l.add(inst);
				break;
			case FAILURE:
				r.add(inst);
				break;
			case UNAPPLICABLE:
				n.add(inst);
			}
		}

		left.initShifts(l, cat);
		right.initShifts(r, cat);
		noValue.initShifts(n, cat);
	}

	@Override
	public void deployShifts(Instances insts, Catalog cat) {		
		// Follows the same order as initShifts: deploy on this node's ids first, then route and
		// recurse into each child with its share.
		split.deployShifts(new ArrayList<Value>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat);
		Instances l = new Instances();
		Instances r = new Instances();
		Instances n = new Instances();

		for(Instance inst : insts) {
			ConditionApplication appl = split.apply(inst, cat);
			switch (appl) {
			case SUCCESS:
				l.add(inst);
				break;
			case FAILURE:
				r.add(inst);
				break;
			case UNAPPLICABLE:
				n.add(inst);
			}
		}

		left.deployShifts(l, cat);
		right.deployShifts(r, cat);
		noValue.deployShifts(n, cat);
	}


	@Override
	public Element toXMLElement() {
		Element el = new Element("inode");
		el.addContent(distribution.toXMLElement());
		el.addContent(split.toXMLElement());
		Element leftEl = new Element("left");
		leftEl.addContent(left.toXMLElement());
		el.addContent(leftEl);
		Element rightEl = new Element("right");
		rightEl.addContent(right.toXMLElement());
		el.addContent(rightEl);
		Element novalEl = new Element("noval");
		novalEl.addContent(noValue.toXMLElement());
		el.addContent(novalEl);
		return el;
	}

}
