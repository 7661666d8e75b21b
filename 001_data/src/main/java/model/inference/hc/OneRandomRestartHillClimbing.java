/*
 * Runs one hill-climbing search over the filter conditions of an aggregate feature, advanced step
 * by step by a caller and restartable from a random start. The constructor and reInit build a
 * random aggregate from the AggregateBase, score it, and split allFeatures into present and absent
 * lists. oneStep then scores a whole neighborhood of the current aggregate: added conditions for
 * absent features and changed conditions for present ones. evaluateAggregate groups instances by
 * the aggregate's value, asks SplitFinder for a split and passes it to updateBestSplits, which
 * keeps the top-scoring splits and decides acceptance; an accepted candidate replaces the current
 * aggregate. Per-feature depths shrink the neighborhood when a step finds nothing, and weight and
 * the non-improvement counter report progress to the caller.
 */
package model.inference.hc;

import data.aggregate.Proportion;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.feature.AggregateFeature;
import data.feature.AggregateFeatureProportion;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;
import model.inference.SplitFinder;

import util.Couple;

public class OneRandomRestartHillClimbing {

    private ModelOptions opts;
    
    private Random rt;
    
    /**
     * Counts oneStep calls that ended with neither an improvement nor a depth reduction; it is set
     * to -1 whenever weight rises and to 0 by reInit.
     */
    private int numIterationsWithoutImp;

    /**
     * Starting fraction of a feature's observed values used as neighborhood depth; e.g. 10 values
     * give ceil(10 * 0.25) = 3.
     */
    private double depthInit = 0.25;
    
    /**
     * Depth fraction per feature: set for kind 1 features at construction and in reInit, halved on
     * steps without improvement, and reset to depthInit for any feature that becomes absent.
     */
    private HashMap<SimpleFeature, Double> depths;
    
    /**
     * Highest split score accepted so far; reInit does not reset it, so it spans restarts.
     */
    private double weight;
    
    private AggregateBase ab;
    
    private AggregateFeature aggregate;
    
    private ArrayList<SimpleFeature> allFeatures;
    
    private ArrayList<SimpleFeature> presentFeatures;
    
    private ArrayList<SimpleFeature> absentFeatures;

    /**
     * Splits tied at the best score; index 0 is the split that set the current best, and
     * getBestSplits returns this list itself.
     */
    ArrayList<NodeSplit> bestSplits;
    
    /**
     * Needs the instances, catalog and cancel criteria so that it can build and score the random
     * start right away.
     */
    public OneRandomRestartHillClimbing(ModelOptions opt, 
            Random gr, AggregateBase ab, ArrayList<SimpleFeature> feats, Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels) {
        
        this.opts = opt;
        this.rt = gr;
        this.ab = ab;
        this.allFeatures = new ArrayList<>(feats);
        this.presentFeatures = new ArrayList<>();
        this.absentFeatures = new ArrayList<>();
        this.bestSplits = new ArrayList<>();
        this.depths = new HashMap<>();
        
        this.numIterationsWithoutImp = 0;
        
        this.weight = 0.0;
        
        //Construct a random init condition
        ArrayList<Value> ids = new ArrayList<Value>(insts.stream().map(inst->inst.getId()).collect(Collectors.toList()));
        // Proportion functions use the proportion subclass; both constructors receive the instance
        // ids, catalog, feature list and random generator.
        this.aggregate = this.ab.getFunction() instanceof Proportion ? new AggregateFeatureProportion(this.ab, ids, cat, true, this.allFeatures, rt)
                : new AggregateFeature(this.ab, ids, cat, true, this.allFeatures, rt);
        
        // Scoring with strict set against an empty bestSplits accepts the start unless no split is
        // found or a cancel criterion fires; acceptance also records weight.
        this.evaluateAggregate(this.aggregate, insts, cat, true, cancels);

        for(FilterFeature ff : this.aggregate.getObjectSelection()
                .getSelections().get(0).getFilters()){
            this.presentFeatures.add((SimpleFeature) ff.getFeature());
        }
        for(SimpleFeature sf : this.allFeatures){
            if(sf.getTypeOut().getKind() == 1){
                this.depths.put(sf, this.depthInit);
            }
            boolean isPresent = this.presentFeatures.contains(sf);
            if(!isPresent){
                this.absentFeatures.add(sf);
            }
        }
    }
    
    /**
     * Scores every neighbor of the aggregate as it stood at the start of the call, and returns
     * false only when nothing improved and no depth could shrink. Every candidate is built from
     * the snapshot copyAgg, while each accepted one replaces this.aggregate, so the aggregate kept
     * is the last accepted candidate and not a combination of moves.
     */
    public boolean oneStep(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels){
        boolean improved = false;
        
        ArrayList<Value> ids = new ArrayList<>();
        for(Instance inst : insts){
            ids.add(inst.getId());
        }
        //first, try to enrich by adding each absent feature
        AggregateFeature copyAgg = this.aggregate.clone();
        for(SimpleFeature sf : this.absentFeatures){
            if(sf.getTypeOut().getKind() == 0){
                // One random condition when the type has fewer than 4 values, otherwise 5 random
                // tries.
                for(int i=0;i<(sf.getTypeOut().getValues().size()<4?1:5);i++){
                    AggregateFeature toTry = copyAgg.clone();
                    toTry.addCondition(cat,sf, new ArrayList<>(sf.getTypeOut().getValues()), rt);
                    boolean imp = this.evaluateAggregate(toTry,insts, cat,true, cancels);
                    improved = improved || imp;
                }
            }else if(sf.getTypeOut().getKind() == 1){
                SelectionWithFilters swfCurrent = copyAgg.getObjectSelection()
                        .getSelections().get(0).clone();
                // Values are those the feature takes on the elements the current selection reaches
                // from the instances: distinct, non-null and sorted.
                TreeSet<Value> possibleValues
                        = new TreeSet<>(
                                ids.stream().flatMap(v -> swfCurrent.select(v, cat))
                                .map(sid -> sf.result(sid, cat))
                                .filter(val->val.getStringValue()!=null)
                                .collect(Collectors.toSet())
                        );
                for(int i=0;i<5;i++){
                    AggregateFeature toTry = copyAgg.clone();
                    toTry.addCondition(cat,sf, new ArrayList<>(possibleValues), rt);
                    boolean imp = this.evaluateAggregate(toTry,insts, cat,true, cancels);
                    improved = improved || imp;
                }
            }
        }
        
        //then, try to modify the conditions on the present features
        boolean canDecrDepth = false;
        // canDecrDepth becomes true when the depth of any present kind 1 feature still covers more
        // than one value.
        for(SimpleFeature sf : this.presentFeatures){
            if(sf.getTypeOut().getKind() == 0){
                // Tries a move toward every value of the type rather than a random one.
                for(Value val : sf.getTypeOut().getValues()){
                    AggregateFeature toTry = copyAgg.clone();
                    toTry.applyMove(cat,ids, sf,val);
                    boolean imp = this.evaluateAggregate(toTry,insts, cat,true, cancels);
                    improved = improved || imp;
                }
            }else if(sf.getTypeOut().getKind()==1){
                // Removes this feature's own filter from a clone, so its candidate values are not
                // restricted by the condition being changed.
                SelectionWithFilters swfClone = copyAgg.getObjectSelection()
                            .getSelections().get(0).clone();
                    FilterFeature toRemove = null;
                    for(FilterFeature ff : swfClone.getFilters()){
                        if(ff.getFeature().equals(sf)){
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
                                    .map(sid -> sf.result(sid, cat))
                                    .filter(val->val.getStringValue()!=null)
                                    .collect(Collectors.toSet())
                            );
                if(!possibleValues.isEmpty()){
                    // Absolute depth is ceil(values * fraction); with 10 values the fractions
                    // 0.25, 0.125 and 0.0625 give 3, 2 and 1, and at 1 this feature no longer
                    // allows a decrease.
                    int absDepth = (int) Math.ceil(possibleValues.size()*this.depths.get(sf));
                    canDecrDepth = canDecrDepth || (absDepth != 1);
                    ArrayList<AggregateFeature> localNeighbors = copyAgg.neighbors(possibleValues, sf, absDepth);
                    int count = 0;
                    for(AggregateFeature toTry : localNeighbors){
                        // The first neighbor is scored with strict false, so a tie with the best
                        // score is accepted; the others need a strictly higher score.
                        boolean imp = this.evaluateAggregate(toTry, insts, cat,count>0, cancels);
                        count++;
                        improved = improved || imp;
                    }
                }
            }
        }
        // Rebuilds the lists from the aggregate after any accepted moves; every feature that is
        // now absent gets its depth reset to depthInit.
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
                this.depths.put(sf, this.depthInit);
            }
        }
        boolean res = true;
        // Without improvement, halves the depth of every present kind 1 feature if any of them
        // could still shrink, and the step still counts as progress; otherwise false is returned
        // and the counter grows.
        if(!improved){
            boolean decrDepth = false;
            for(SimpleFeature sf : this.presentFeatures){
                if(canDecrDepth && (sf.getTypeOut().getKind() == 1)){
                    decrDepth = true;
                    this.depths.put(sf, this.depths.get(sf)/2.0);
                }
            }
            if(!decrDepth){
                res = false;
                this.numIterationsWithoutImp++;
            }
        }
        
        return res;
    }
    
    /**
     * Groups instances by the aggregate's value on each instance id, putting null-string values in
     * a separate no-value set, then asks SplitFinder for a split that matches the aggregate's
     * output kind and the mode. Kind 0 uses a HashMap and the nominal finders; kind 1 uses a
     * TreeMap, ordered by value, and the numeric finders. A mode other than classification or
     * regression leaves the split null, which updateBestSplits rejects. On acceptance the
     * candidate replaces the current aggregate, and a score above weight raises weight and sets
     * the counter to -1.
     */
    protected boolean evaluateAggregate(AggregateFeature aggFeat,
                        Instances insts, Catalog cat, boolean strict,
                        ArrayList<CancelCriterion> cancels){
        boolean res = false;
        if(aggFeat.getAggregateFunction().getKindOut() == 0){
            HashMap<Value, Instances> decomposition = new HashMap<>();
            Instances mainNoValue = new Instances();
            insts.stream().map(inst->new Couple<>(inst,aggFeat.result(inst.getId(), cat)))
                .forEach(coup->{
                    Instance inst = coup.getLeft();
                    Value val = coup.getRight();
                    if(val.getStringValue() == null){
                        mainNoValue.add(inst);
                    }else{
                        if(!decomposition.containsKey(val)){
                            decomposition.put(val, new Instances());
                        }
                        decomposition.get(val).add(inst);
                    }
                });
            NodeSplit bs = null;
            if(this.opts.mode.equals("classification")){
                bs = SplitFinder.inferNominalSplitOnNominalTarget(aggFeat, decomposition, mainNoValue, this.opts.complexity);
            }else if(this.opts.mode.equals("regression")){
                bs = SplitFinder.inferNominalSplitOnNumericTarget(aggFeat, decomposition, mainNoValue, this.opts.complexity);
            }
            res = this.updateBestSplits(bs, strict, cancels);
            if(res){
                this.aggregate = aggFeat.clone();
                if(bs.getScore() > this.weight){
                    this.weight = bs.getScore();
                    this.numIterationsWithoutImp = -1;
                }
            }
        }else if(aggFeat.getAggregateFunction().getKindOut() == 1){
            TreeMap<Value, Instances> groups = new TreeMap<>();
            Instances noValue = new Instances();
            insts.stream().map(inst->new Couple<>(inst,aggFeat.result(inst.getId(), cat)))
                .forEach((coup)->{
                    Instance inst = coup.getLeft();
                    Value val = coup.getRight();
                    if(val.getStringValue() == null){
                        noValue.add(inst);
                    }else{
                        if(!groups.containsKey(val)){
                            groups.put(val, new Instances());
                        }
                        groups.get(val).add(inst);
                    }
                });
            NodeSplit bs = null;
            if(this.opts.mode.equals("classification")){
                bs = SplitFinder.inferNumericSplitOnNominalTarget(aggFeat, groups, noValue, this.opts.complexity);
            }else if(this.opts.mode.equals("regression")){
                bs = SplitFinder.inferNumericSplitOnNumericTarget(aggFeat, groups, noValue, this.opts.complexity);
            }
            res = this.updateBestSplits(bs, strict, cancels);
            if(res){
                this.aggregate = aggFeat.clone();
                if(bs.getScore() > this.weight){
                    this.weight = bs.getScore();
                    this.numIterationsWithoutImp = -1;
                }
            }
        }
        return res;
    }
    
    /**
     * Returns true only when ns replaces the best splits. A null split or any true cancel
     * criterion means rejection, and || stops calling criteria once one fires. A lower score is
     * dropped; a higher score, or an equal one with strict false, clears the list first; an equal
     * score with strict true is appended as a tie but returns false. E.g. best 0.5 and new 0.5:
     * strict gives [old, new] and false, non-strict gives [new] and true.
     */
    protected boolean updateBestSplits(NodeSplit ns,boolean strict, ArrayList<CancelCriterion> cancels){
        boolean res = false;
        if(ns != null){
            boolean cancelNow = false;
            for(CancelCriterion cancel : cancels){
                cancelNow = cancelNow || cancel.cancelCriterion(ns);
            }
            if(!cancelNow){
                double score = ns.getScore();
                if(bestSplits.isEmpty() || (!bestSplits.isEmpty() && (score >= bestSplits.get(0).getScore()))){
                    if((bestSplits.isEmpty()) || 
                                    (!bestSplits.isEmpty() && ((score > bestSplits.get(0).getScore()) || (!strict)))){
                        res = true;
                        bestSplits.clear();
                    }
                    bestSplits.add(ns);
                }
            }
        }
        return res;
    }

    public int getNumIterationsWithoutImp() {
        return numIterationsWithoutImp;
    }

    public double weight() {
        return weight;
    }

    public ArrayList<NodeSplit> getBestSplits() {
        return bestSplits;
    }

    public AggregateBase getAggregateBase() {
        return ab;
    }
    
    /**
     * Random restart: clears the best splits and depths, then builds and scores a new random
     * aggregate as the constructor does, but keeps weight, so the counter drops to -1 only if the
     * new start beats every earlier one.
     */
    public void reInit(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels){
        this.bestSplits.clear();
        this.depths.clear();
        
        this.numIterationsWithoutImp = 0;
        
        //Construct a random init condition
        ArrayList<Value> ids = new ArrayList<Value>(insts.stream().map(inst->inst.getId()).collect(Collectors.toList()));
        this.aggregate = this.ab.getFunction() instanceof Proportion ? new AggregateFeatureProportion(this.ab, ids, cat, true, this.allFeatures, this.rt)
                : new AggregateFeature(this.ab, ids, cat, true, this.allFeatures, this.rt);
        
        
        this.evaluateAggregate(this.aggregate, insts, cat, true, cancels);

        // Cleared here, unlike in the constructor, because the lists still hold the previous run's
        // features.
        this.presentFeatures.clear();
        this.absentFeatures.clear();
        for(FilterFeature ff : this.aggregate.getObjectSelection()
                .getSelections().get(0).getFilters()){
            this.presentFeatures.add((SimpleFeature) ff.getFeature());
        }
        for(SimpleFeature sf : this.allFeatures){
            if(sf.getTypeOut().getKind() == 1){
                this.depths.put(sf, this.depthInit);
            }
            boolean isPresent = this.presentFeatures.contains(sf);
            if(!isPresent){
                this.absentFeatures.add(sf);
            }
        }
    }
    
}
