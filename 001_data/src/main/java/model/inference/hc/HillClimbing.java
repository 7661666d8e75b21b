/*
 * Shared machinery for the hill-climbing split searches: the options and random generator, scoring
 * one aggregate as a candidate split, upkeep of the best-split list, and the final pick.
 * Subclasses implement run, feed each candidate through evaluateAggregate or updateBestSplits
 * against one bestSplits list, and finish with chooseBestSplit. That list only ever holds splits
 * of one equal score, because a higher score clears it.
 */
package model.inference.hc;

import data.catalog.Catalog;
import data.feature.AggregateFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;
import model.inference.SplitFinder;

import util.Couple;

public abstract class HillClimbing {
    protected ModelOptions opts;
    /**
     * Used for every random choice in the subclasses and for the final draw in chooseBestSplit.
     */
    protected Random rt;
	
    public HillClimbing(ModelOptions opt, Random gr) {
        opts = opt;
        rt = gr;
    }
    
    public abstract NodeSplit run(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels);

    /**
     * Computes the aggregate for every instance, groups the instances by its value, asks
     * SplitFinder for the best split of that grouping under the configured mode, and merges the
     * result into bestSplits. Returns true only when updateBestSplits counts it as an improvement;
     * an output kind other than 0 or 1, or a mode other than classification or regression, gives
     * false.
     */
    protected boolean evaluateAggregate(AggregateFeature aggFeat, Instances insts, Catalog cat, boolean strict, ArrayList<NodeSplit> bestSplits, ArrayList<CancelCriterion> cancels) {
        boolean res = false;
        
        if (aggFeat.getAggregateFunction().getKindOut() == 0) {
            HashMap<Value, Instances> decomposition = new HashMap<Value, Instances>();
            Instances mainNoValue = new Instances();
            
            /* ==================================================================
             * Decompose insts into decomposition with respect to the values taken 
             * by the aggregate computed by aggFeat
             * ================================================================== */
            insts.stream().map((inst) -> new Couple<Instance, Value>(inst, aggFeat.result(inst.getId(), cat))).forEach((coup) -> {
                Instance inst = coup.getLeft();
                Value val = coup.getRight();
                // A null string value means the aggregate has no value for this instance; such
                // instances are kept apart and passed to SplitFinder separately.
                if (val.getStringValue() == null) {
                    mainNoValue.add(inst);
                } else {
                    if(!decomposition.containsKey(val)) {
                        decomposition.put(val, new Instances());
                    }
                    decomposition.get(val).add(inst);
                }
            });
            
            NodeSplit bs = null;
            
            if (opts.mode.equals("classification")) {
                bs = SplitFinder.inferNominalSplitOnNominalTarget(aggFeat, decomposition, mainNoValue, opts.complexity);
            } else if (opts.mode.equals("regression")) {
                bs = SplitFinder.inferNominalSplitOnNumericTarget(aggFeat, decomposition, mainNoValue, opts.complexity);
            }
            
            res = updateBestSplits(bs, bestSplits, strict, cancels);
        } else if (aggFeat.getAggregateFunction().getKindOut() == 1) {
            // Kind 1 goes to the numeric split methods, and the TreeMap hands them the groups
            // sorted by the natural order of Value.
            TreeMap<Value, Instances> groups = new TreeMap<Value, Instances>();
            Instances noValue = new Instances();
            
            /* ==================================================================
             * Decompose insts into groups with respect to the values taken 
             * by the aggregate computed by aggFeat
             * ================================================================== */
            insts.stream().map((inst) -> new Couple<Instance, Value>(inst, aggFeat.result(inst.getId(), cat))).forEach((coup) -> {
                Instance inst = coup.getLeft();
                Value val = coup.getRight();
                if (val.getStringValue() == null) {
                    noValue.add(inst);
                } else {
                    if(!groups.containsKey(val)) {
                        groups.put(val, new Instances());
                    }
                    groups.get(val).add(inst);
                }
            });
            
            NodeSplit bs = null;
            
            if (opts.mode.equals("classification")) {
                bs = SplitFinder.inferNumericSplitOnNominalTarget(aggFeat, groups, noValue, opts.complexity);
            } else if (opts.mode.equals("regression")) {
                bs = SplitFinder.inferNumericSplitOnNumericTarget(aggFeat, groups, noValue, opts.complexity);
            }
            
            res = updateBestSplits(bs, bestSplits, strict, cancels);
        }
        
        return res;
    }
    
    /**
     * Adds ns unless it is null or a cancel criterion rejects it. With a current best of 0.8: 0.7
     * is dropped, 0.9 clears the list and returns true, and 0.8 is appended with false when strict
     * but replaces the list with true when not strict. An empty list always takes the split and
     * returns true.
     */
    protected boolean updateBestSplits(NodeSplit ns, ArrayList<NodeSplit> bestNodeSplits, boolean strict, ArrayList<CancelCriterion> cancels) {
        boolean res = false;
        
        if (ns != null) {
            boolean cancelNow = false;
            
            for (CancelCriterion cancel: cancels) {
                // The short-circuit || stops calling the remaining criteria once one fires.
                cancelNow = cancelNow || cancel.cancelCriterion(ns);
            }
            
            if (!cancelNow) {
                double score = ns.getScore();
                
                if (bestNodeSplits.isEmpty() || (!bestNodeSplits.isEmpty() && score >= bestNodeSplits.get(0).getScore())) {
                    if (bestNodeSplits.isEmpty() || (!bestNodeSplits.isEmpty() && (score > bestNodeSplits.get(0).getScore() || !strict))) {
                        res = true;
                        bestNodeSplits.clear();
                    }
                    
                    bestNodeSplits.add(ns);
                }
            }
        }
        
        return res;
    }
    
    protected NodeSplit chooseBestSplit(ArrayList<NodeSplit> bestNodeSplits) {
        /* Choice step 1 : scores */
        ArrayList<NodeSplit> candidates = new ArrayList<NodeSplit>();
        // Starting from the measure's minimum means splits scoring below it never become
        // candidates, while ties with it are kept.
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
        
        /* Choice step 2 : complexity */
        ArrayList<NodeSplit> candidates2 = new ArrayList<NodeSplit>();
        // Among equal scores the lowest complexity wins; remaining ties go to the draw.
        double bestComplexity = Double.MAX_VALUE;
        
        for (NodeSplit ns: candidates) {
            double compl = ns.getSplitCondition().complexity();
            
            if (compl <= bestComplexity) {
                if (compl < bestComplexity) {
                    bestComplexity = compl;
                    candidates2.clear();
                }
                
                candidates2.add(ns);
            }
        }
        
        /* Choice step 3, if needed : uniform draw */
        if (candidates2.isEmpty()) {
            return null;
        } else {
            return candidates2.get(rt.nextInt(candidates2.size()));
        }
    }
}
