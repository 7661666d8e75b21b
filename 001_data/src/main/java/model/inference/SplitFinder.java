/*
 * Finds a binary split of weighted instances on one feature, scored by Gini decrease for nominal
 * labels or weighted variance decrease for numeric labels, and measures the impurity of one
 * instance set. Each search keeps the noValue instances as a fixed third branch that enters every
 * score. Nominal features are searched greedily, growing the left value set in order of
 * single-value scores; numeric features are scanned over ascending group keys with a
 * greater-or-equal threshold. Candidates that pass the score test go through the shared static
 * cancels list, and a search returns null when none is accepted.
 */
package model.inference;

import data.condition.FilterNumericFeature;
import data.condition.FilterSet;
import data.condition.Operator;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;

public class SplitFinder {
    
    /**
     * Shared by every call; for each candidate the criteria are asked in list order, and the first
     * one returning true rejects it, so an empty list rejects nothing. Its contents at call time
     * decide which splits can be returned.
     */
    public static ArrayList<CancelCriterion> cancels = new ArrayList<>();
    
    /**
     * groups maps each feature value to its instances, and noValue holds the instances that form
     * the third branch. The left branch ends as the accepted value set, the right as every other
     * grouped value. Returns the last accepted split, or null when groups is empty or the first
     * candidate is cancelled.
     */
    public static NodeSplit inferNominalSplitOnNominalTarget(SingleValueFeature feature, HashMap<Value, Instances> groups, Instances noValue, boolean complexityUse) {
        
        /**
         * Gini score:
         * 
         * score = G(t) - n_l / n_t G(l) - n_r / n_t G(r) - n_n / n_t G(n)
         * with n_s G(s) = (n_s^2 - sum_k c_sk^2) / n_s, c_sk class k counts in each subspace s
         */
        
        HashMap<Value, HashMap<Value, Double>> countsPerPartition = new HashMap<>();
        HashMap<Value, Double> countsNoValue = new HashMap<>();
        // Per-class weights in four slots: 0 left, 1 right, 2 no value, 3 total. Every grouped
        // instance starts in slot 1, and the greedy phase shifts weight from slot 1 to slot 0.
        HashMap<Value, double[]> countsBranches = new HashMap<>();
        double  nl = 0,
                nr = 0,
                nn = 0,
                nt = 0;
        for (Instance inst : noValue) {
            Value classVal = inst.getLabel();
            if (!countsNoValue.containsKey(classVal)) countsNoValue.put(classVal, 0.);
            countsNoValue.put(classVal, countsNoValue.get(classVal) + 1.);
            if (!countsBranches.containsKey(classVal)) countsBranches.put(classVal, new double[] {0., 0., 0., 0.});
            double w = inst.getWeight();
            countsBranches.get(classVal)[2] += w;
            countsBranches.get(classVal)[3] += w;
            nn += w; nt += w;
        }
        // All grouped weight starts in nr, so both later loops move a value to the left just by
        // adding its weight to nl and subtracting it from nr.
        for (Entry<Value, Instances> ent : groups.entrySet()) {
            Value val = ent.getKey();
            Instances ids = ent.getValue();
            countsPerPartition.put(val, new HashMap<>());
            for (Instance inst : ids) {
                Value classVal = inst.getLabel();
                if (!countsPerPartition.get(val).containsKey(classVal)) countsPerPartition.get(val).put(classVal, 0.);
                countsPerPartition.get(val).put(classVal, countsPerPartition.get(val).get(classVal) + inst.getWeight());
                if (!countsBranches.containsKey(classVal)) countsBranches.put(classVal, new double[] {0., 0., 0., 0.});
                double w = inst.getWeight();
                countsBranches.get(classVal)[1] += w;
                countsBranches.get(classVal)[3] += w;
                nr += w; nt += w;
            }
        }
        
        /** Compute constants */
        double  scn = nn * nn, 
                sct = nt * nt;
        for (double[] cs : countsBranches.values()) {
            scn -= cs[2] * cs[2];
            sct -= cs[3] * cs[3];
        }
        if (nn > 0) scn /= nn;
        if (nt > 0) sct /= nt;
        
        /** Find promising partitions */
        TreeMap<Double, HashSet<Value>> partitionsOrdered = new TreeMap<>();
        // Scores each value alone on the left against all other grouped values on the right. nl
        // and nr are moved for the value and moved back at the end of each pass, so every pass
        // starts from nl = 0 and nr = all grouped weight.
        for (Entry<Value, HashMap<Value, Double>> ent : countsPerPartition.entrySet()) {
            
            Value val = ent.getKey();
            HashMap<Value, Double> countsForPartition = ent.getValue();
            
            for (Double w : countsForPartition.values()) {
                nl += w; nr -= w;
            }
            
            double  scl = nl * nl,  
                    scr = nr * nr;
            for (Entry<Value, double[]> cb : countsBranches.entrySet()) {
                // A class this value never has has no entry in its map, so get returns null and
                // the count is taken as 0.
                double c = countsForPartition.get(cb.getKey()) == null ? 0 : countsForPartition.get(cb.getKey());
                scl -= c * c;
                // Total minus no-value minus this value's count is the class count on the right
                // when only this value is on the left; a class this value lacks counts 0 here.
                scr -= (cb.getValue()[3] - cb.getValue()[2] - c) * (cb.getValue()[3] - cb.getValue()[2] - c);
            }
            if (nl > 0) scl /= nl;
            if (nr > 0) scr /= nr;
            
            /** Evaluate */
            double score = (sct - scl - scr - scn) / nt; // higher is better
            // Every candidate in this call is divided by the same feature.complexity(), so the
            // ranking here keeps its order when that value is positive.
            if (complexityUse) score /= feature.complexity();
            // Values with exactly equal scores share one key and are later tried in the HashSet's
            // iteration order.
            if (!partitionsOrdered.containsKey(score)) partitionsOrdered.put(score, new HashSet<>());
            partitionsOrdered.get(score).add(val);
            
            for (Double w : ent.getValue().values()) {
                nl -= w; nr += w;
            }
        }
        
        /** Grow the value set following the promising partitions order */
        double previousScore = - Double.MAX_VALUE;
        HashSet<Value> valuesSet = new HashSet<>();
        boolean go = true;
        NodeSplit res = null;
        out:
        for (HashSet<Value> vals : partitionsOrdered.descendingMap().values()) {
            for (Value val : vals) {

                // Checked inside the inner loop so the labelled break leaves both loops once the
                // search has stopped.
                if (!go) break out;

                HashSet<Value> possibleValuesSet = new HashSet<>(valuesSet);
                possibleValuesSet.add(val);

                // nl and nr are not reset here: the single-value loop left them at 0 and all
                // grouped weight, and from now on they carry the whole accumulated left set, as do
                // slots 0 and 1 of countsBranches.
                for (Double w : countsPerPartition.get(val).values()) {
                    nl += w; nr -= w;
                }
                
                double  scl = nl * nl,  
                        scr = nr * nr;
                for (Entry<Value, double[]> classCount : countsBranches.entrySet()) {
                    double c = countsPerPartition.get(val).get(classCount.getKey()) == null ? 0 : countsPerPartition.get(val).get(classCount.getKey());
                    classCount.getValue()[0] += c;
                    classCount.getValue()[1] -= c;
                    scl -= classCount.getValue()[0] * classCount.getValue()[0];
                    scr -= classCount.getValue()[1] * classCount.getValue()[1];
                }
                if (nl > 0) scl /= nl;
                if (nr > 0) scr /= nr;
                
                /** Evaluate */
                double score = (sct - scl - scr - scn) / nt; // higher is better
                if (complexityUse) score /= feature.complexity();
                
                // Growth continues only while the score strictly rises; an equal or lower score
                // ends the search. In the example above, adding b after a puts all 4 weights left,
                // giving scl = (16 - 4 - 4) / 4 = 2 and a score of (2 - 2) / 4 = 0, below 0.5, so
                // only a stays left.
                if (score > previousScore) {

                    Instances
                            left = new Instances(),
                            right = new Instances();
                    valuesSet.add(val);

                    // Branches are rebuilt from groups on each acceptance: left gets every group
                    // whose key is in valuesSet, right all the rest, while noValue is passed as
                    // the third branch.
                    for (Entry<Value, Instances> gr : groups.entrySet()) {
                        if (valuesSet.contains(gr.getKey())) {
                            left.addAll(gr.getValue());
                        } else {
                            right.addAll(gr.getValue());
                        }
                    }
                    
                    NodeSplit candSplit = new NodeSplit(left, right, noValue, new FilterSet(feature.clone(), valuesSet), score);

                    /** Apply cancel criteria */
                    boolean toCancel = false;
                    CancelCriterion cancel = null;
                    // Asks each criterion in order and stops at the first one that returns true.
                    Iterator<CancelCriterion> it = cancels.iterator();
                    while (!toCancel && it.hasNext()) {
                        cancel = it.next();
                        boolean stop = cancel.cancelCriterion(candSplit);
                        if (stop) toCancel = stop;
                    }

                    // An accepted split becomes the result and the new score bar; a cancelled one
                    // ends the whole search, leaving the previously accepted split as the result.
                    if (!toCancel) {
                        res = candSplit;
                        previousScore = score;
                    } else {
                        go = false;
                    }
                } else {
                    go = false;
                }
                
            }
        }
        
        return res;
    }
    
    /**
     * Same greedy search as the nominal-target version, scored by weighted variance decrease of
     * the numeric label; only weighted label sums and weights are kept per value, since the
     * formula needs nothing but means and weights.
     */
    public static NodeSplit inferNominalSplitOnNumericTarget(SingleValueFeature feature, HashMap<Value, Instances> groups, Instances noValue, boolean complexityUse) {
        
        /**
         * Variance score:
         * 
         * score = var(node) - n_l / n_node var(left) - n_r / n_node var(right) - n_no / n_node var(no)
         * Score = [ n_l n_r (m_l - m_r)^2 + n_l n_n (m_l - m_n)^2 + n_n n_r (m_n - m_r)^2 ] / n_t^2
         */
        
        HashMap<Value, Double> sumPerPartition = new HashMap<>();
        // sumNoValue and sumTotal are weighted label sums of the no-value branch and of all
        // grouped instances; nr again starts with all grouped weight.
        double  sumNoValue = 0,
                sumTotal = 0,
                nl = 0, 
                nr = 0,
                nn = 0,
                nt = 0;
        for (Instance inst : noValue) {
            sumNoValue += inst.getWeight() * inst.getLabel().getNumericValue();
            nn += inst.getWeight();
            nt += inst.getWeight();
        }
        for (Entry<Value, Instances> ent : groups.entrySet()) {
            Value val = ent.getKey();
            Instances ids = ent.getValue();
            double sumForVal = 0;
            for (Instance inst : ids) {
                sumForVal += inst.getWeight() * inst.getLabel().getNumericValue();
                nr += inst.getWeight();
                nt += inst.getWeight();
            }
            sumPerPartition.put(val, sumForVal);
            sumTotal += sumForVal;
        }
        // With no no-value instances mn is 0, but nn is 0 too, so both terms that use mn vanish.
        double  mn = nn == 0 ? 0 : sumNoValue / nn;
        
        /** Find promising partitions */
        TreeMap<Double, HashSet<Value>> partitionsOrdered = new TreeMap<>();
        for (Entry<Value, Double> ent : sumPerPartition.entrySet()) {
            
            Value val = ent.getKey();
            // sr is the sum of every other grouped value, which lies on the right when only this
            // value is on the left.
            double  sl = ent.getValue(),
                    sr = sumTotal - sl;
            for (Instance inst : groups.get(val)) {
                nl += inst.getWeight();
                nr -= inst.getWeight();
            }
            
            // An empty branch gets mean 0, and its weight is 0 too, so every term it appears in is
            // 0. Example with value a holding one weight-1 instance labelled 1, value b one
            // labelled 3 and no no-value instances: a alone gives nl = nr = 1, ml = 1, mr = 3, nt
            // = 2, so the score is 1 * 1 * 4 / 4 = 1.
            double  ml = nl == 0 ? 0 : sl / nl,
                    mr = nr == 0 ? 0 : sr / nr;
            
            /** Evaluate */
            double score = (nl * nr * (ml - mr) * (ml - mr) + nl * nn * (ml - mn) * (ml - mn) + nn * nr * (mn - mr) * (mn - mr)) / (nt * nt);
            if (complexityUse) score /= feature.complexity();
            if (!partitionsOrdered.containsKey(score)) partitionsOrdered.put(score, new HashSet<>());
            partitionsOrdered.get(score).add(val);
            
            for (Instance inst : groups.get(val)) {
                nl -= inst.getWeight();
                nr += inst.getWeight();
            }
        }
        
        /** Grow the value set following the promising partitions order */
        double previousScore = - Double.MAX_VALUE;
        HashSet<Value> valuesSet = new HashSet<>();
        double  sl = 0;
        double  sr = sumTotal;
        boolean go = true;
        NodeSplit res = null;
        out:
        for (HashSet<Value> vals : partitionsOrdered.descendingMap().values()) {
            for (Value val : vals) {

                if (!go) break out;

                HashSet<Value> possibleValuesSet = new HashSet<>(valuesSet);
                possibleValuesSet.add(val);

                sl += sumPerPartition.get(val);
                sr -= sumPerPartition.get(val);
                for (Instance inst : groups.get(val)) {
                    nl += inst.getWeight();
                    nr -= inst.getWeight();
                }

                /** Evaluate */
                double  ml = nl == 0 ? 0 : sl / nl,
                        mr = nr == 0 ? 0 : sr / nr;
                double score = (nl * nr * (ml - mr) * (ml - mr) + nl * nn * (ml - mn) * (ml - mn) + nn * nr * (mn - mr) * (mn - mr)) / (nt * nt);
                if (complexityUse) score /= feature.complexity();

                // Same stopping rule as the nominal-target search. In the example, adding b after
                // a gives nl = 2 and nr = 0, so every term is 0 and the search ends with a alone
                // on the left.
                if (score > previousScore) {
                    
                    Instances
                            left = new Instances(),
                            right = new Instances();
                    valuesSet.add(val);

                    for (Entry<Value, Instances> gr : groups.entrySet()) {
                        if (valuesSet.contains(gr.getKey())) {
                            left.addAll(gr.getValue());
                        } else {
                            right.addAll(gr.getValue());
                        }
                    }
                    
                    NodeSplit candSplit = new NodeSplit(left, right, noValue, new FilterSet(feature.clone(), valuesSet), score);

                    /** Apply cancel criteria */
                    boolean toCancel = false;
                    CancelCriterion cancel = null;
                    Iterator<CancelCriterion> it = cancels.iterator();
                    while (!toCancel && it.hasNext()) {
                        cancel = it.next();
                        boolean stop = cancel.cancelCriterion(candSplit);
                        if (stop) toCancel = stop;
                    }

                    if (!toCancel) {
                        res = candSplit;
                        previousScore = score;
                    } else {
                        go = false;
                    }
                } else {
                    go = false;
                }
            }
        }
        
        Instances
                left = new Instances(),
                right = new Instances();        

        for (Entry<Value, Instances> gr : groups.entrySet()) {
            if (valuesSet.contains(gr.getKey())) {
                left.addAll(gr.getValue());
            } else {
                right.addAll(gr.getValue());
            }
        }
         
        // The last accepted split, or null if none was accepted.
        return res;
    }
    
    /**
     * groups is a TreeMap, so keys come in ascending order; the candidate for key k sends
     * instances whose key is at least k to the left (feature >= k) and smaller keys to the right.
     * Unlike the nominal searches, every key is tried, a cancelled candidate is only skipped, and
     * equally best splits are all kept.
     */
    public static NodeSplit inferNumericSplitOnNominalTarget(SingleValueFeature feature, TreeMap<Value, Instances> groups, Instances noValue, boolean complexityUse) {
        /**
         * Gini score:
         * 
         * score = G(t) - n_l / n_t G(l) - n_r / n_t G(r) - n_n / n_t G(n)
         * with n_s G(s) = (n_s^2 - sum_k c_sk^2) / n_s, c_sk class k counts in each subspace s
         */
        
        HashMap<Value, double[]> counts = new HashMap<>();
        double  nl = 0,
                nr = 0,
                nn = 0,
                nt = 0;
        Instances
                left = new Instances(),
                right = new Instances();
        /** Apply groups and compute main cluster counts */
        for (Instance inst : noValue) {
            Value classVal = inst.getLabel();
            if (!counts.containsKey(classVal)) counts.put(classVal, new double[] {0., 0., 0. , 0.});
            double w = inst.getWeight();
            counts.get(classVal)[2] += w;
            counts.get(classVal)[3] += w;
            nn += w; nt += w;
        }
        // Every grouped instance starts on the left, in slot 0 and nl, which is the split for the
        // smallest key; slot 1 and nr start empty, and left is filled to match.
        for (Instances insts : groups.values()) {
            for (Instance inst : insts) {
                Value classVal = inst.getLabel();
                if (!counts.containsKey(classVal)) counts.put(classVal, new double[] {0., 0., 0. , 0.});
                double w = inst.getWeight();
                counts.get(classVal)[0] += w;
                counts.get(classVal)[3] += w;
                nl += w; nt += w;
            }
            left.addAll(insts);
        }

        // Holds every accepted candidate that shares the current best score.
        ArrayList<NodeSplit> bestSplits = new ArrayList<>();
        double bestScore = -Double.MAX_VALUE;
        
        /** Compute constants, then loop on candidate splits */
        double  sct = nt * nt,
                scn = nn * nn;
        // Fixed terms for the whole scan, computed as in the nominal-feature search.
        for (Value rv : counts.keySet()) {
            scn -= counts.get(rv)[2] * counts.get(rv)[2];
            sct -= counts.get(rv)[3] * counts.get(rv)[3];
        }
        if (nn > 0) scn /= nn;
        if (nt > 0) sct /= nt;
        
        // At the start of the pass for key k, left holds the groups with keys k and above and
        // right those below, so the first key is scored with an empty right branch.
        for (Entry<Value, Instances> ent : groups.entrySet()) {
            Value thresh = ent.getKey();
            Instances instsForThresh = ent.getValue();
            
            double  scl = nl * nl,
                    scr = nr * nr;
            for (Value rv : counts.keySet()) {
                scl -= counts.get(rv)[0] * counts.get(rv)[0];
                scr -= counts.get(rv)[1] * counts.get(rv)[1];
            }
            
            if (nl > 0) scl /= nl;
            if (nr > 0) scr /= nr;

            double score = (sct - scl - scr - scn) / nt; // higher is better
            if (complexityUse) score /= feature.complexity();
            // Only candidates reaching the best score so far are built and checked against
            // cancels; >= keeps ties.
            if (score >= bestScore) {
                
                // left and right are changed in place later in the scan, so the split is given new
                // Instances objects built from them.
                NodeSplit candSplit = new NodeSplit(new Instances(left), new Instances(right), new Instances(noValue), new FilterNumericFeature(feature.clone(), Operator.GEQ, thresh), score);
                boolean toCancel = false;
                CancelCriterion cancel = null;
                Iterator<CancelCriterion> it = cancels.iterator();
                while (!toCancel && it.hasNext()) {
                    cancel = it.next();
                    boolean stop = cancel.cancelCriterion(candSplit);
                    if (stop) toCancel = stop;
                }
                
                // A cancelled candidate is only skipped and the scan moves on; a strictly better
                // accepted score drops the earlier ties.
                if (!toCancel) {
                    if (score > bestScore) {
                        bestScore = score;
                        bestSplits.clear();
                    }
                    bestSplits.add(candSplit);
                }
            }
            
            // Moves this key's instances and their class weights to the right after scoring, so
            // the next key's candidate has them below its threshold.
            left.removeAll(instsForThresh);
            right.addAll(instsForThresh);
            
            for (Instance inst : instsForThresh) {
                Value classVal = inst.getLabel();
                Double w = inst.getWeight();
                counts.get(classVal)[0] -= w;
                counts.get(classVal)[1] += w;
                nl -= w; nr += w;
            }
        }
        // Null when nothing was accepted; among equally best splits the middle of the list, in
        // ascending key order, is returned, e.g. with 4 ties index 4 / 2 = 2, the third one.
        if (bestSplits.isEmpty()) return null;
        if (bestSplits.size() == 1) return bestSplits.get(0);
        return bestSplits.get(bestSplits.size()/2);
    }
    
    /**
     * Same ascending threshold scan as the nominal-target version, scored with the weighted
     * variance formula from running weighted label sums and weights.
     */
    public static NodeSplit inferNumericSplitOnNumericTarget(SingleValueFeature feature, TreeMap<Value, Instances> groups, Instances noValue, boolean complexityUse) {
        
        /**
         * Variance score:
         * 
         * score = var(node) - n_l / n_node var(left) - n_r / n_node var(right) - n_no / n_node var(no)
         * Score = [ n_l n_r (m_l - m_r)^2 + n_l n_n (m_l - m_n)^2 + n_n n_r (m_n - m_r)^2 ] / n_t^2
         */
        
        double  sl = groups.values().stream().flatMap(gr -> gr.stream()).mapToDouble(inst -> inst.getWeight() * inst.getLabel().getNumericValue()).sum(),
                sr = 0,
                sn = noValue.stream().mapToDouble(inst -> inst.getWeight() * inst.getLabel().getNumericValue()).sum();
        // All grouped weight and label sum start on the left, matching the candidate for the
        // smallest key; nt counts both grouped and no-value weight.
        double  nl = groups.values().stream().flatMap(gr -> gr.stream()).mapToDouble(inst -> inst.getWeight()).sum(),
                nr = 0,
                nn = noValue.stream().mapToDouble(inst -> inst.getWeight()).sum(),
                nt = nl + nn;

        Instances
                left = new Instances(),
                right = new Instances();
        for (Instances insts : groups.values()) left.addAll(insts);
        
        ArrayList<NodeSplit> bestSplits = new ArrayList<>();
        double bestScore = -Double.MAX_VALUE;
        // Mean of the no-value branch, 0 when it is empty; its terms then vanish because nn is 0.
        double  mn = nn == 0 ? 0 : sn / nn;
        for (Entry<Value, Instances> ent : groups.entrySet()) {
            Value thresh = ent.getKey();
            Instances instsForThresh = ent.getValue();
            
            /** Loop on candidate splits */
            double  ml = nl == 0 ? 0 : sl / nl,
                    mr = nr == 0 ? 0 : sr / nr;
            // Example with keys 1 and 2 holding one weight-1 instance each, labelled 1 and 3, and
            // no no-value instances: key 1 is scored with right empty, giving 0; key 2 has nl = nr
            // = 1, ml = 3, mr = 1, nt = 2, scoring 1 * 1 * 4 / 4 = 1, so the split feature >= 2
            // wins.
            double score = (nl * nr * (ml - mr) * (ml - mr) + nl * nn * (ml - mn) * (ml - mn) + nn * nr * (mn - mr) * (mn - mr)) / (nt * nt);
            if (complexityUse) score /= feature.complexity();
            // As in the nominal-target scan, only candidates reaching the best score are built and
            // checked, and a cancelled one is skipped.
            if (score >= bestScore) {
                NodeSplit candSplit = new NodeSplit(new Instances(left), new Instances(right), new Instances(noValue), new FilterNumericFeature(feature.clone(), Operator.GEQ, thresh), score);
                boolean toCancel = false;
                CancelCriterion cancel = null;
                Iterator<CancelCriterion> it = cancels.iterator();
                while (!toCancel && it.hasNext()) {
                    cancel = it.next();
                    boolean stop = cancel.cancelCriterion(candSplit);
                    if (stop) toCancel = stop;
                }
                if (!toCancel) {
                    if (score > bestScore) {
                        bestScore = score;
                        bestSplits.clear();
                    }
                    bestSplits.add(candSplit);
                }
            }
            
            /** update */
            left.removeAll(instsForThresh);
            // After scoring, this key's instances, with their weight and label sum, move to the
            // right for all following thresholds.
            right.addAll(instsForThresh);

            for (Instance inst : instsForThresh) {
                Double  label = inst.getLabel().getNumericValue(),
                        w = inst.getWeight();
                sl -= w * label;
                sr += w * label;
                nl -= w;
                nr += w;
            }
        }
        
        // Null when nothing was accepted, otherwise the middle of the equally best splits.
        if (bestSplits.isEmpty()) return null;
        if (bestSplits.size() == 1) return bestSplits.get(0);
        return bestSplits.get(bestSplits.size() / 2);
    }
    
    /**
     * Gini impurity of the weighted labels, 1 minus the sum of squared class shares, computed as
     * (total^2 - sum of squared class weights) / total^2. Example: class weights 3 and 1 give (16
     * - 9 - 1) / 16 = 0.375. With no instances total is 0 and the division gives NaN.
     */
    public static double scoreNominal(Instances insts) {

        HashMap<Value, Double> counts = new HashMap<>();
        double total = 0;
        for (Instance inst: insts) {
            Value classVal = inst.getLabel();
            if (!counts.containsKey(classVal)) {
                counts.put(classVal, 0.);
            }
            counts.put(classVal,counts.get(classVal) + inst.getWeight());
            total += inst.getWeight();
        }
        double res = total * total;    
        for (Double cnt : counts.values()) {
            res -= cnt * cnt;
        };
        return res / (total * total);    
    }
    
    /**
     * Weighted variance of the numeric labels as E[v^2] - E[v]^2, from running sums of weights,
     * weighted values and weighted squares. Example: labels 1 and 3 with weight 1 give s0 = 2, s1
     * = 4, s2 = 10, so 10 / 2 - (4 / 2)^2 = 1. With no instances s0 is 0 and the result is NaN.
     */
    public static double scoreNumeric(Instances insts) {
        double  s1 = 0,
                s2 = 0,
                s0 = 0;
        for (Instance inst : insts) {
            Value classVal = inst.getLabel();
            double  v = classVal.getNumericValue(),
                    w = inst.getWeight();
            s0 += w;
            s1 += w * v;
            s2 += w * v * v;
        }
        return s2/s0 - (s1/s0)*(s1/s0);
    }
}
