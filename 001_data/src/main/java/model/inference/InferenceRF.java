/*
 * Chooses a split for a Random Forest tree node from the instance type's own simple features,
 * optionally joined by one split from the hill-climbing search picked by opts.hcKind. When the
 * forest has more than one tree, only a random subset of floor(sqrt(n)) of the n simple features
 * is tried, drawn with the random source rt. Candidates pass through updateBestSplits, which keeps
 * distinct splits tied at the top score, and chooseBestSplit breaks ties by lowest split-condition
 * complexity, then at random.
 */
package model.inference;

import data.Type;
import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;
import model.inference.hc.HillClimbingGlobal;
import model.inference.hc.HillClimbingKind;
import model.inference.hc.HillClimbingRandom;
import model.inference.hc.RandomRestartHillClimbing;

import util.GlobalRandom;

/**
 * This class implements the inference of a decision tree split
 * when using a Random Forest. 
 */
public class InferenceRF extends Inference {
  
	/**
	 * Starts as the global random source, but the constructor replaces it with gr, which then
	 * drives hill climbing, feature sampling and tie-breaking.
	 */
	Random rt = GlobalRandom.instance();
	
	public InferenceRF(ModelOptions opts, Random gr) {
		super(opts);
    this.rt = gr;
	}

	@Override
	public NodeSplit infer(Instances insts, Catalog cat) {
		
		// get class feature
		Type initialType = cat.getClassFeature().getTypeIn();

		// get values of id feature
		ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(initialType);

		ArrayList<NodeSplit> bestNodeSplits = new ArrayList<>();
		
		ArrayList<Value> ids = new ArrayList<>(insts.size());
		for(Instance inst : insts) 
			ids.add(inst.getId());
		
		// At most one hill-climbing search runs; a null result adds nothing, and any other kind
		// skips this step.
		if (opts.hcKind == HillClimbingKind.GLOBAL) {
			HillClimbingGlobal hc = new HillClimbingGlobal(opts, rt);
			NodeSplit ns = hc.run(insts, cat, cancels);
			if (ns != null) bestNodeSplits.add(ns);
		}
		else if (opts.hcKind == HillClimbingKind.RANDOM) {
			HillClimbingRandom hc = new HillClimbingRandom(opts, rt);
			NodeSplit ns = hc.run(insts, cat, cancels);
			if (ns != null) bestNodeSplits.add(ns);
		}
		else if (opts.hcKind == HillClimbingKind.GREEDY) {
			RandomRestartHillClimbing hc = new RandomRestartHillClimbing(opts, rt);
			NodeSplit ns = hc.run(insts, cat, cancels);
			if (ns != null) bestNodeSplits.add(ns);
		}

		
		ArrayList<SimpleFeature> sfsCopy = new ArrayList<>(sfs);
		
		
		if (opts.treesInForest > 1 && !sfs.isEmpty()) {
       
			// For 10 features floor(sqrt(10)) = 3 are kept; 1 to 3 features keep 1.
			int numFeatures = (int) Math.floor(Math.sqrt(sfs.size()));

      Collections.shuffle(sfsCopy,rt);
      
			// Removing from the end down to index numFeatures leaves the first numFeatures entries
			// of the shuffled list.
			for (int i = sfs.size() - 1; i >= numFeatures; i--) {
				sfsCopy.remove(i);
			}
		}

		
		for (SimpleFeature sf : sfsCopy) {
			Type typeOutput = sf.getTypeOut();
			if (typeOutput.getKind() == 0) {
				// Kind 0 values get a group only as they occur, so only values some instance takes
				// are offered to the split finder.
				HashMap<Value, Instances> decomposition = new HashMap<Value, Instances>();

				for (Instance inst : insts) {

					// find values of simple features
					Value val = sf.result(inst.getId(), cat);

					if (!decomposition.containsKey(val)) {
						decomposition.put(val, new Instances());
					}

					decomposition.get(val).add(inst);
				}

				NodeSplit bs = null;
				if (opts.mode.equals("classification")) {
					bs = SplitFinder.inferNominalSplitOnNominalTarget(sf, decomposition, new Instances(),
							opts.complexity);
				} else if (opts.mode.equals("regression")) {
					bs = SplitFinder.inferNominalSplitOnNumericTarget(sf, decomposition, new Instances(),
							opts.complexity);
				}

				updateBestSplits(bs, bestNodeSplits);
				
			} else if (typeOutput.getKind() == 1) {
				TreeMap<Value, Instances> groups = new TreeMap<>();

				
				Instances noValue = new Instances();
				for (Instance inst : insts) {

					// find values of simple features
					Value val = sf.result(inst.getId(), cat);

					// Instances with a null result are set aside as the no-value set rather than
					// grouped.
					if (val == null) {
						noValue.add(inst);
						continue;
					}
					
					// add to corresponding
					if (!groups.containsKey(val)) {
						groups.put(val, new Instances());
					}

					groups.get(val).add(inst);
				}

				NodeSplit bs = null;
				if (opts.mode.equals("classification")) {
					bs = SplitFinder.inferNumericSplitOnNominalTarget(sf, groups, noValue, opts.complexity);
				} else if (opts.mode.equals("regression")) {
					bs = SplitFinder.inferNumericSplitOnNumericTarget(sf, groups, noValue,
							opts.complexity);
				}
				
				updateBestSplits(bs, bestNodeSplits);
				
			}
		}
 
		return chooseBestSplit(bestNodeSplits);
	}


	/**
	 * Returns true only when ns becomes the new best; a tie joins the list unless a split with an
	 * equal split condition is already there, so the same condition reached twice is kept once.
	 */
	private boolean updateBestSplits(NodeSplit ns, ArrayList<NodeSplit> bestNodeSplits) {
		
		boolean res=false;
		
		if (ns != null) {
			boolean cancelNow = false;
			for (CancelCriterion cancel : cancels) {
				cancelNow = cancelNow || cancel.cancelCriterion(ns);			
			}
			
			if(!cancelNow) {
				double score = ns.getScore();

				// The first split must beat opts.m.getMin(); later ones must at least match the
				// current best.
				if((bestNodeSplits.isEmpty() && score > opts.m.getMin()) || 
						(!bestNodeSplits.isEmpty() && score >= bestNodeSplits.get(0).getScore() )) {

					boolean toAdd = true;

					// new best score: OK
					if (bestNodeSplits.isEmpty() || score > bestNodeSplits.get(0).getScore()) {
						res=true;
						bestNodeSplits.clear();						
					}
					//Check NodeSplit is not already present 
					else if (!bestNodeSplits.isEmpty()) {
						for (NodeSplit cns : bestNodeSplits) {
							if (!toAdd) break;
							toAdd = !cns.getSplitCondition().equals(ns.getSplitCondition());						
						}
					}

					//I have not already seen this NodeSplit
					if (toAdd) {
						bestNodeSplits.add(ns);
					} 
				}
			}
		}
		
		return res;
	}
	
	/**
	 * All stored splits share the top score, which exceeds opts.m.getMin() since the first one had
	 * to. Among them the lowest complexity wins, e.g. two 0.8 splits with complexities 2 and 1
	 * give the second, and remaining ties are broken with rt. Returns null when the list is empty.
	 */
	private NodeSplit chooseBestSplit(ArrayList<NodeSplit> bestNodeSplits) {		

		ArrayList<NodeSplit>  candidates = new ArrayList<NodeSplit>();
		double bestScore = opts.m.getMin();
		
		for (NodeSplit ns : bestNodeSplits) {
			if (ns.getScore() >= bestScore) {
				if (ns.getScore() > bestScore) {
					bestScore = ns.getScore();
					candidates.clear();
				}
				candidates.add(ns);
			}
		}

		ArrayList<NodeSplit> candidates2 = new ArrayList<NodeSplit>();
		double bestComplexity = Double.MAX_VALUE;

		for (NodeSplit ns : candidates) {
			double compl = ns.getSplitCondition().complexity();
			
			if (compl <= bestComplexity) {
				if (compl < bestComplexity) {
					bestComplexity = compl;
					candidates2.clear();
				}
				candidates2.add(ns);
			}
		}

		// if could not find a feature that splits
		if (candidates2.isEmpty()) {
			
			return null;
		}		

		return candidates2.get(rt.nextInt(candidates2.size()));
	}

}
