/*
 * Grows and applies a decision tree for classification or regression. build splits the training
 * instances recursively: each node gets a fresh copy of the mode's distribution and stops on an
 * empty set or any stop criterion. Otherwise the node asks the inference for a split that yields
 * left, right and no-value children. Prediction and feature queries delegate to the root. Shift
 * parameters are recorded on training data by initShifts, which build calls once the root exists,
 * and on deployment data by deployShifts; in regression an extra affine output shift uses the
 * class feature's range.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.AffineShift;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.stream.Collectors;

import model.Model;
import model.ModelOptions;
import model.NodeSplit;
import model.criterion.stop.LeafTooSmall;
import model.criterion.stop.PureLeaf;
import model.criterion.stop.StopCriterion;
import model.distribution.ClassDistribution;
import model.distribution.Distribution;
import model.distribution.NumericDistribution;
import model.inference.Inference;
import model.inference.InferenceRF;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

import util.Couple;
import util.GlobalRandom;
import util.Logging;

public class DecisionTree extends Model {

	/**
	 * Null until build or the XML constructor sets it, and every query method dereferences it.
	 */
	protected Node root;
	protected Inference inference;
	protected ArrayList<StopCriterion> stops;
	/**
	 * Prototype distribution chosen by mode; buildNode clones it per node so that nodes do not
	 * share counts.
	 */
	protected Distribution distribution;

	public DecisionTree(ModelOptions opt) {
		super();
		this.opts = opt;
		this.shift = new AffineShift();
		this.shift.setOutput();
		if(opts.mode.equals("classification"))
			distribution = new ClassDistribution();
		else if(opts.mode.equals("regression"))
			distribution = new NumericDistribution();
		stops = new ArrayList<StopCriterion>();
		stops.add(new PureLeaf());
		stops.add(new LeafTooSmall(opts.instPerLeaf));
		this.inference = new InferenceRF(opts, GlobalRandom.instance());
	}

	/**
	 * Same setup as the other constructor, except that the split inference draws from the given
	 * Random instead of the global one.
	 */
	public DecisionTree(ModelOptions opt, Random gr) {
		super();
		this.opts = opt;
		this.shift = new AffineShift();
		this.shift.setOutput();
		if(opts.mode.equals("classification"))
			distribution = new ClassDistribution();
		else if(opts.mode.equals("regression"))
			distribution = new NumericDistribution();
		stops = new ArrayList<StopCriterion>();
		stops.add(new PureLeaf());
		stops.add(new LeafTooSmall(opts.instPerLeaf));
		this.inference = new InferenceRF(opts, gr);
	}

	/**
	 * Rebuilds a tree from a saved element: only its first child is parsed, as the root at depth
	 * 1, matching the single child that toXMLElement writes.
	 */
	public DecisionTree(ModelOptions opt, Element rootEl, Catalog cat) {
		this(opt);
		this.root = Node.fromXML(rootEl.getChildren().get(0), cat, 1);
	}
	
	public void build(Instances ids, Catalog cat) {
		Logging.model.info("Learning of model " + this.name() + " starts.");
		this.root = buildNode(ids, cat, 1);
		this.initShifts(ids, cat);
		Logging.model.info("Learning of model " + this.name() + " finishes.");
	}
	
	/**
	 * Depth d is 1 at the root and grows by one per level. The short-circuit or skips the
	 * remaining criteria after the first one that fires, and an empty set stops before any
	 * criterion runs. A null split from the inference also yields a leaf carrying the node's
	 * distribution.
	 */
	private Node buildNode(Instances insts, Catalog cat, int d) {
		Distribution distr = distribution.clone();
		distr.init(insts);
		Logging.model.info(this.name() + " - Node distribution : " + distr.toString());
		boolean stopNow = insts.isEmpty();
		for(StopCriterion stop : stops) 
			stopNow = stopNow || stop.stopCriterion(insts);
		if(stopNow) {
			Logging.model.info(this.name() + " - Stop : " + distr.toString());
			return new Leaf(distr, d);
		}
		// Split search is timed and logged in seconds, so 1500 ms shows as 1.5s.
		long t1 = System.currentTimeMillis();
		NodeSplit spl = inference.infer(insts, cat);
		long t2 = System.currentTimeMillis();
		if(spl != null) {
			Logging.model.info(this.name() + " - Best split found in " + (t2 - t1) / 1000.0 + "s : " + spl.toString());
			// Each child is built from a new Instances over its partition of the split, recursing
			// depth-first: left, then right, then no-value.
			Node left = buildNode(new Instances(spl.getLeft()), cat, d+1);
			Node right = buildNode(new Instances(spl.getRight()), cat, d+1);
			Node noValue = buildNode(new Instances(spl.getNoValue()), cat, d+1);
			InternalNode res = new InternalNode(spl, left, right, noValue, distr, d);
			res.createFiliation();
			return res;
		}
		else {
			Logging.model.info(this.name() + " - No split found in " + (t2 - t1) / 1000.0 + "s " + distr.toString());
			return new Leaf(distr, d);
		}
	}
	

	/**
	 * In regression the root's value passes through the output affine shift; classification
	 * results are returned unchanged.
	 */
	public Value classify(Instance inst, Catalog cat) {
		Value res = root.classify(inst, cat);
		if(this.opts.mode.equals("regression"))
			res = this.shift.apply(res);
		return res;
	}
	
	public String toString() {
		return root.toString();
	}
	
	/**
	 * Returns a new, unbuilt tree with cloned options; the learned nodes are not copied.
	 */
	public Model clone() {
		return new DecisionTree(opts.clone());
	}
	
	public String name() {
		return this.opts.name;
	}
	
    public HashSet<Value> classifyMajority(Instance inst, Catalog cat) {
    	return root.classifyMajority(inst, cat);
    }
    
    public HashMap<Value, Double> classifyProbabilities(Instance inst, Catalog cat) {
    	return root.classifyProbabilities(inst, cat);
    }
    
	public HashSet<NumericShiftFunction> getParameters() {
		return null;
	}
	
	public HashMap<AggregatePrototype, ArrayList<Double>> getAllFeatures(ArrayList<SimpleFeature> sfs) {
		return this.root.getAllFeatures(sfs);
	}
	
	public HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Couple<Double, Long>>> getBias() {
		return this.root.getBias();
	}
	
	public HashMap<AggregateBase, HashSet<SimpleFeature>> getComplexAggregates() {
		return this.root.getComplexAggregates();
	}
	
	public HashSet<SimpleFeature> getMainFeatures() {
		return this.root.getMainFeatures();
	}
	
	/**
	 * Gathers the nodes' shift parameters and, in regression, maps the output shift to the class
	 * feature's range over the ids of the given instances.
	 */
	public HashMap<NumericShiftFunction, double[]> getShifts(Instances insts, Catalog cat) {
		HashMap<NumericShiftFunction, double[]> shifts = new HashMap<>();
		shifts.putAll(root.getShifts(insts, cat));
		if(opts.mode.equals("regression")) {
			shifts.put(shift, ((SimpleFeature) cat.getClassFeature()).range(new ArrayList<>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat));
		}
		return shifts;
	} 
	
	@Override
	public Element toXMLElement() {
		Element dt = new Element("tree");
		dt.setAttribute("name", this.name());
		dt.addContent(root.toXMLElement());
		return dt;
	}

	@Override
	public void initShifts(Instances insts, Catalog cat) {
		cat.initShifts(insts, cat);
		root.initShifts(insts, cat);
		if(this.opts.mode.equals("regression")) {
			shift.setParamsOrig(((SimpleFeature) cat.getClassFeature()).range(new ArrayList<>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat));			
		}
	} 
	
	@Override
	public void deployShifts(Instances insts, Catalog cat) {
		root.deployShifts(insts, cat);
		if(this.opts.mode.equals("regression")) {
			shift.setParamsDeploy(((SimpleFeature) cat.getClassFeature()).range(new ArrayList<>(insts.stream().map(inst -> inst.getId()).collect(Collectors.toList())), cat));
		}
	}

	@Override
	public HashSet<NumericShiftFunction> getShifts() {
		HashSet<NumericShiftFunction> res = root.getShifts();
		if(opts.mode.equals("regression"))
			res.add(this.getOutputShift());
		return res;
	}
}
