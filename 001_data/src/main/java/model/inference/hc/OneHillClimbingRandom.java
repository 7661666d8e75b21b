/*
 * Searches for a node split by randomly changing the filter conditions of one aggregate feature
 * built from an AggregateBase, one move per iteration. run sizes the search from the feature count
 * and the number of linked elements, then seeds the best splits with the unfiltered aggregate.
 * Each iteration picks one random feature and either adds a condition on it or changes its
 * existing condition, keeping the candidate when the inherited evaluateAggregate returns true.
 * After an improvement it greedily tries dropping conditions, and after every iteration it
 * rebuilds the present and absent feature lists from the current aggregate's first selection. The
 * loop ends at the iteration budget or after too many iterations without improvement, and
 * chooseBestSplit picks the result.
 */
package model.inference.hc;

import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.feature.AggregateFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Collectors;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;

import util.Logging;

public class OneHillClimbingRandom extends HillClimbing{

    /**
     * Iteration budget, recomputed at the start of each call to run.
     */
    private int numIterations = 0;
    
    /**
     * Limit on consecutive non-improving iterations, set to a fifth of numIterations, rounded.
     */
    private int numIterationsWithoutImp;

    private AggregateBase ab;
    
    /**
     * Current accepted aggregate; it is set only when null at the start of run, so it carries over
     * between calls to run on the same object.
     */
    private AggregateFeature aggregate;
    
    private ArrayList<SimpleFeature> allFeatures;
    
    /**
     * Features that have a filter in the current aggregate's first selection, while absentFeatures
     * holds the rest of allFeatures; both are rebuilt from the aggregate after each iteration.
     */
    private ArrayList<SimpleFeature> presentFeatures;
    
    private ArrayList<SimpleFeature> absentFeatures;

    
    /**
     * The feature list is copied, so later changes to the caller's list do not reach the search;
     * every feature starts as absent and none as present.
     */
    public OneHillClimbingRandom(ModelOptions opt, Random gr, AggregateBase ab, ArrayList<SimpleFeature> feats) {
        super(opt, gr);
        this.ab = ab;
        this.allFeatures = new ArrayList<>(feats);
        this.absentFeatures = new ArrayList<>(this.allFeatures);
        this.presentFeatures = new ArrayList<>();
    }

    
    @Override
    public NodeSplit run(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels) {
        // Counts linked elements over all instances to size the search; e.g. 8 features and 200
        // linked elements give round(sqrt(1600)) = 40 iterations and round(40/5) = 8 allowed
        // iterations without improvement. With no features or no linked elements the budget is 0
        // and the loop is skipped.
        long numSec = 0;
        for(Instance inst : insts){
            numSec += this.ab.getLink().getLinkedElements(inst.getId(), cat).size();
        }
        numIterations = (int) Math.round(Math.sqrt((double)this.allFeatures.size()*(double)numSec));
        numIterationsWithoutImp = (int) Math.round(this.numIterations/5.0);
        
        ArrayList<NodeSplit> bestSplits = new ArrayList<>();
        
        ArrayList<Value> ids = new ArrayList<>();
        for(Instance inst : insts){
            ids.add(inst.getId());
        }
        
        // Builds the base aggregate from the AggregateBase's function and feature over a single
        // unfiltered selection along its link; every later step reads this selection as index 0.
        AggregateFeature aggFeat = AggregateFeature.of(this.ab.getFunction());
        aggFeat.setFeature(this.ab.getFeature());
        SelectionWithFilters swf = new SelectionWithFilters();
        swf.setSelection(this.ab.getLink());
        aggFeat.addToObjectSelection(swf);
        
        if(this.aggregate == null){
            this.aggregate = aggFeat.clone();
        }
        
        // Scores the base aggregate with strict set, so bestSplits holds a reference split before
        // any move.
        this.evaluateAggregate(aggFeat, insts, cat, true,bestSplits, cancels);
        
        // Starts at -1 because it is incremented at the end of every iteration; with a limit of 8
        // the loop ends after nine consecutive iterations without improvement.
        int countSinceLastImprovement = -1;
        for(int i=0;i<this.numIterations && countSinceLastImprovement < numIterationsWithoutImp ; i++){
            long t1 = System.currentTimeMillis();
            AggregateFeature copyAgg = this.aggregate.clone();
            // One uniformly random feature per iteration; the branches below depend on whether it
            // is absent or present and on the kind of its output type.
            SimpleFeature sfToModify = this.allFeatures.get(rt.nextInt(this.allFeatures.size()));
            boolean improved = false;
            if(this.absentFeatures.contains(sfToModify)){
                // Kind 0 features offer the full value list of their output type to addCondition,
                // which also receives the random generator.
                if(sfToModify.getTypeOut().getKind() == 0){
                    AggregateFeature toTry = copyAgg.clone();
                    toTry.addCondition(cat, sfToModify, new ArrayList<Value>(sfToModify.getTypeOut().getValues()), rt);
                    // Function and feature are set again on every candidate before scoring, here
                    // and in each branch below.
                    toTry.setFunction(this.ab.getFunction());
                    toTry.setFeature(this.ab.getFeature());
                    boolean imp = this.evaluateAggregate(toTry, insts, cat, true, bestSplits, cancels);
                    if(imp){
                        this.aggregate = toTry.clone();
                    }
                    improved = improved || imp;
                }else if(sfToModify.getTypeOut().getKind() == 1){
                    // Relies on the selection built in run: one SelectionWithFilters at index 0.
                    SelectionWithFilters swfCurrent = copyAgg.getObjectSelection()
                            .getSelections().get(0).clone();
                    // Candidate values are the distinct non-null results of the feature on the
                    // elements the current selection reaches from any instance, sorted by the
                    // TreeSet.
                    TreeSet<Value> possibleValues
                            = new TreeSet<>(
                                    ids.stream().flatMap(v -> swfCurrent.select(v, cat))
                                    .map(sid -> sfToModify.result(sid, cat))
                                    .filter(val->val.getStringValue()!=null)
                                    .collect(Collectors.toSet())
                            );
                    AggregateFeature toTry = copyAgg.clone();
                    toTry.addCondition(cat, sfToModify, new ArrayList<>(possibleValues), rt);
                    toTry.setFunction(this.ab.getFunction());
                    toTry.setFeature(this.ab.getFeature());
                    boolean imp = this.evaluateAggregate(toTry, insts, cat, true, bestSplits, cancels);
                    if(imp){
                        this.aggregate = toTry.clone();
                    }
                    improved = improved || imp;
                }
            }else if(this.presentFeatures.contains(sfToModify)){
                if(sfToModify.getTypeOut().getKind() == 0){
                    AggregateFeature toTry = copyAgg.clone();
                    ArrayList<Value> valuesAttr = new ArrayList<>(sfToModify.getTypeOut().getValues());
                    // Changes the existing condition using one value drawn at random from the
                    // type's value list.
                    toTry.applyMove(cat, ids, sfToModify, valuesAttr.get(rt.nextInt(valuesAttr.size())));
                    toTry.setFunction(this.ab.getFunction());
                    toTry.setFeature(this.ab.getFeature());
                    // strict is true unless the move lowered the complexity, in which case the
                    // candidate is scored with strict set to false.
                    boolean imp = this.evaluateAggregate(toTry, insts, cat, toTry.complexity()>=copyAgg.complexity(), bestSplits, cancels);
                    if(imp){
                        this.aggregate = toTry.clone();
                    }
                    improved = improved || imp;
                }else if(sfToModify.getTypeOut().getKind() == 1){
                    SelectionWithFilters swfClone = copyAgg.getObjectSelection()
                            .getSelections().get(0).clone();
                    // Drops this feature's own filter from a cloned selection, so the candidate
                    // values are not limited by the condition being changed; the aggregate itself
                    // is untouched.
                    FilterFeature toRemove = null;
                    for(FilterFeature ff : swfClone.getFilters()){
                        if(ff.getFeature().equals(sfToModify)){
                            toRemove = ff;
                            break;
                        }
                    }
                    if(toRemove != null){
                        swfClone.getFilters().remove(toRemove);
                    }
                    TreeSet<Value> possibleValues
                            = new TreeSet<>(
                                    ids.stream().flatMap(v -> swfClone.select(v, cat))
                                    .map(sid -> sfToModify.result(sid, cat))
                                    .filter(val->val.getStringValue()!=null)
                                    .collect(Collectors.toSet())
                            );
                    // With no observed values there is no neighbor to try, and the iteration
                    // counts as non-improving.
                    if(!possibleValues.isEmpty()){
                        AggregateFeature toTry = copyAgg.getNeighbor(possibleValues, sfToModify, rt);
                        toTry.setFunction(this.ab.getFunction());
                        toTry.setFeature(this.ab.getFeature());
                        boolean imp = this.evaluateAggregate(toTry, insts, cat, toTry.complexity()>=copyAgg.complexity(), bestSplits, cancels);
                        if(imp){
                            this.aggregate = toTry.clone();
                        }
                        improved = improved || imp;
                    }
                }
            }
            if(improved){
                //Check repeated simplifications
                countSinceLastImprovement = -1;
                boolean simplification = true;
                // Greedy pruning: each pass rebuilds the lists, then tries removing each present
                // condition from the same snapshot, and passes repeat while any removal is
                // accepted. Removals within one pass do not build on each other, since each one
                // starts from copyAggSimpl.
                while(simplification){
                    simplification = false;
                    this.presentFeatures.clear();
                    this.absentFeatures.clear();
                    for(FilterFeature ff : this.aggregate.getObjectSelection()
                                                    .getSelections().get(0).getFilters()){
                        this.presentFeatures.add((SimpleFeature) ff.getFeature());
                    }
                    for(SimpleFeature sf : this.allFeatures){
                        boolean isPresent = this.presentFeatures.contains(sf);
                        if(!isPresent){
                            this.absentFeatures.add(sf);
                        }
                    }
                    //evaluate removing for each feature
                    AggregateFeature copyAggSimpl = this.aggregate.clone();
                    for(SimpleFeature sf : this.presentFeatures){
                        AggregateFeature toTry = copyAggSimpl.clone();
                        toTry.removeCondition(sf);
                        toTry.setFunction(this.ab.getFunction());
                        toTry.setFeature(this.ab.getFeature());
                        boolean imp = this.evaluateAggregate(toTry, insts, cat, toTry.complexity()>=copyAggSimpl.complexity(), bestSplits, cancels);
                        if(imp){
                            this.aggregate = toTry.clone();
                        }
                        simplification = simplification || imp;
                    }
                }
                Logging.hc.info(this.opts.name+" - New best aggregate!\n"+bestSplits.get(0).toString());
            }
            // Rebuilds the present and absent lists after every iteration, improving or not, so
            // the next random pick is classified against the current aggregate.
            this.presentFeatures.clear();
            this.absentFeatures.clear();
            for(FilterFeature ff : this.aggregate.getObjectSelection()
                            .getSelections().get(0).getFilters()){
                this.presentFeatures.add((SimpleFeature) ff.getFeature());
            }
            for(SimpleFeature sf : this.allFeatures){
                boolean isPresent = this.presentFeatures.contains(sf);
                if(!isPresent){
                    this.absentFeatures.add(sf);
                }
            }
            countSinceLastImprovement++;
            long t2 = System.currentTimeMillis();
            // Logs the iteration number, its duration in seconds and the non-improvement counter
            // against its limit.
            Logging.hc.info(this.opts.name+" - "+
            				i+"/"+this.numIterations+"	"+
            				((double)t2-(double)t1)/1000+"s."+
            				"	"+countSinceLastImprovement+"/"+this.numIterationsWithoutImp);
        }
        Logging.hc.info(this.opts.name+" - HC finished. Best split(s) :\n"+bestSplits.toString());
        // The result comes from the inherited chooseBestSplit over the splits collected during
        // this call.
        return this.chooseBestSplit(bestSplits);
    }
    

}
