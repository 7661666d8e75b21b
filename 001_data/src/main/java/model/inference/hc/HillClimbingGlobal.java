/*
 * Searches for one aggregate split by a single random walk over filter conditions on the objects
 * reached through the first link feature leaving the target's type. run builds the aggregate bases
 * and the feature pool, sizes the walk from the feature count and the number of linked objects,
 * and scores every bare base. Each step adds a filter on one randomly drawn feature or moves an
 * existing one, then rescores the result under every base. An improvement becomes the current
 * aggregate and triggers a pass that drops filters whose removal does not hurt. The walk ends
 * after numIterations steps or after too many steps without improvement.
 */
package model.inference.hc;

import data.Type;
import data.aggregate.AggregateFunction;
import data.aggregate.Ratio;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.feature.AggregateFeature;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Collectors;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;

import util.Logging;

public class HillClimbingGlobal extends HillClimbing {
    /**
     * Stays 0 when there is no link feature, so the main loop never runs.
     */
    private int numIterations = 0;
    private int numIterationsWithoutImp;
    private ArrayList<AggregateBase> abs;
    /**
     * Current point of the walk; it starts as the first bare base and is replaced by every
     * evaluation that improves bestSplits.
     */
    private AggregateFeature aggregate;
    private ArrayList<SimpleFeature> allFeatures;
    /**
     * presentFeatures holds the features filtered in the current aggregate's first selection, and
     * absentFeatures holds the rest of allFeatures.
     */
    private ArrayList<SimpleFeature> presentFeatures;
    private ArrayList<SimpleFeature> absentFeatures;

    public HillClimbingGlobal(ModelOptions opt, Random gr) {
        super(opt, gr);
    }

    @Override
    public NodeSplit run(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels) {
        /* ==================================================================
         * Initialization (compute parameters for random walk)
         * ================================================================== */
        this.abs = new ArrayList<AggregateBase>();

        Type ti = cat.getClassFeature().getTypeIn();
		
        ArrayList<LinkFeature> lfs = cat.getLinkFeatures(ti);
		
        if (!lfs.isEmpty()) {
            LinkFeature lf = lfs.get(0);
            ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(lf.getTypeOut());
		
            // A ratio gets one base per value of the feature's type, other functions needing a
            // feature get one base per simple feature of matching kind, and functions without a
            // feature get one base with a null feature.
            for (AggregateFunction<?> af: opts.aggFunctions) {
                if (af.isNeedsFeature()) {
                    for (SimpleFeature sf: sfs) {
                        if (af.getKindIn() == sf.getTypeOut().getKind()) {
                            if (af.getName().equals("ratio")) {				
                                for (Value val : sf.getTypeOut().getValues()) {
                                    AggregateBase ab = new AggregateBase(new Ratio(sf, val), lf, sf);
                                    this.abs.add(ab);
                                }
                            } else {
                                AggregateBase ab = new AggregateBase(af, lf, sf);
                                this.abs.add(ab);
                            }
                        }
                    }
                } else {
                    AggregateBase ab = new AggregateBase(af, lf, null);
                    this.abs.add(ab);
                }
            }
		
            if(opts.treesInForest > 1) {
                Collections.shuffle(this.abs, this.rt);

                // 10 bases give floor(sqrt 10) = 3, and the loop deletes from the end down to
                // index 3.
                final int toKeep = (int) Math.floor(Math.sqrt(this.abs.size()));
                int n = this.abs.size();
                for (int i = n - 1; i >= toKeep; i--) {
                    this.abs.remove(i);
                }
            }
		

            if (opts.treesInForest > 1) {
                ArrayList<SimpleFeature> sfsCopy = new ArrayList<SimpleFeature>(sfs);
                Collections.shuffle(sfsCopy, this.rt);
                this.allFeatures = new ArrayList<SimpleFeature>(sfsCopy.subList(0, (1 + sfsCopy.size()) / 2));
            } else {
                this.allFeatures = new ArrayList<SimpleFeature>(sfs);
            }

			this.absentFeatures = new ArrayList<SimpleFeature>(this.allFeatures);
			this.presentFeatures = new ArrayList<SimpleFeature>();	

			// Compute total number of secondaries
			long numSec = 0;
			for (Instance inst : insts) {
				// Counts linked objects summed over all instances, so an object linked from two
				// instances counts twice.
				numSec += lf.getLinkedElements(inst.getId(), cat).size();
			}
			
			// Determine values for HC using heuristics
			this.numIterations = (int) Math.round(Math.sqrt((double) allFeatures.size() * numSec));
			this.numIterationsWithoutImp = (int) Math.round(numIterations / 5.0);
		}

        /* ==================================================================
        * Initialize data structures
		 * ================================================================== */
        ArrayList<NodeSplit> bestSplits = new ArrayList<NodeSplit>();
		ArrayList<Value> ids = new ArrayList<Value>();
		for (Instance inst : insts) {
			ids.add(inst.getId());
		}

		/* ==================================================================
        * Start search
		 * ================================================================== */
		// Test valid splits for starting aggregates
		for (AggregateBase ab : abs) {
            // Each bare base is one aggregate over the link with no filters; strict evaluation
            // keeps tied scores without counting them as improvements.
            AggregateFeature aggFeat = AggregateFeature.of(ab.getFunction());
            aggFeat.setFeature(ab.getFeature());
            SelectionWithFilters swf = new SelectionWithFilters();
            swf.setSelection(ab.getLink());
            aggFeat.addToObjectSelection(swf);
            // The first base becomes the starting point, which gives this.aggregate the single
            // selection that the later get(0) calls read.
            if (this.aggregate == null)
				this.aggregate = aggFeat.clone();
            
            evaluateAggregate(aggFeat, insts, cat, true, bestSplits, cancels);
		}

        // Main search loop
        int countSinceLastImprovement = -1;

        // countSinceLastImprovement starts at -1 and rises at the end of each step. With a limit
        // of 4 the walk stops after five straight non-improving steps from the start, or after
        // four following an improvement. With a limit of 0 only one step runs.
        for (int i = 0; i < numIterations && countSinceLastImprovement < numIterationsWithoutImp; i++) {
			long t1 = System.currentTimeMillis();

			AggregateFeature copyAgg = this.aggregate.clone();
			SimpleFeature sfToModify = this.allFeatures.get(this.rt.nextInt(this.allFeatures.size())); 
			boolean improved = false;

			if (this.absentFeatures.contains(sfToModify)) {
				if (sfToModify.getTypeOut().getKind() == 0) {
					AggregateFeature toTry = copyAgg.clone();
					// An unfiltered kind-0 feature gets a condition built from all values of its
					// type, and the candidate is then scored under every base in turn.
					toTry.addCondition(cat, sfToModify, new ArrayList<Value>(sfToModify.getTypeOut().getValues()), this.rt);
					for (AggregateBase ab : abs) {
						toTry.setFunction(ab.getFunction());
						toTry.setFeature(ab.getFeature());
						// Each base is evaluated on a clone, which is of the class that its function
						// needs (a proportion has its own).
						boolean imp = evaluateAggregate(toTry.clone(), insts, cat, true, bestSplits, cancels);
						
						// A later base in the same loop may also improve and overwrite
						// this.aggregate, so the aggregate keeps the last improving function and
						// feature.
						if (imp) 
							this.aggregate = toTry.clone();
						improved = improved || imp;
					}
				} else if (sfToModify.getTypeOut().getKind() == 1) {
					// Cloned so the lambda reads a fixed selection; possibleValues gathers, in
					// sorted order, the non-null values this feature takes on the objects it
					// selects.
					SelectionWithFilters swfCurrent = copyAgg.getObjectSelection().getSelections().get(0).clone();
                    ArrayList<Value> secIds = new ArrayList<Value>(ids.stream()
                            .flatMap(v -> swfCurrent.select(v, cat))
                            .collect(Collectors.toList()));
                    TreeSet<Value> possibleValues = new TreeSet<Value>();
                    int maxSize = sfToModify.getTypeOut().getValues().size();

					for (Value sid : secIds) {
                        // Stops early once as many distinct values have been seen as the feature's
                        // type declares.
                        if (possibleValues.size() >= maxSize) break;
                        Value valueForInput = sfToModify.result(sid, cat);

                        if (valueForInput.getStringValue() != null) {
                            possibleValues.add(valueForInput);
                        }
					}

					AggregateFeature toTry = copyAgg.clone();
					toTry.addCondition(cat, sfToModify, new ArrayList<Value>(possibleValues), this.rt);
					for (AggregateBase ab : abs) {
						toTry.setFunction(ab.getFunction());
						toTry.setFeature(ab.getFeature());
						boolean imp = evaluateAggregate(toTry.clone(), insts, cat, true, bestSplits, cancels);
						
						if (imp) 
							this.aggregate = toTry.clone();
						improved = improved || imp;
					}
				}
			} else if (this.presentFeatures.contains(sfToModify)) {
				if (sfToModify.getTypeOut().getKind() == 0) {
					AggregateFeature toTry = copyAgg.clone();
					ArrayList<Value> valuesAttr = new ArrayList<Value>(sfToModify.getTypeOut().getValues());
					// A filtered kind-0 feature gets applyMove with one value drawn uniformly from
					// its type.
					toTry.applyMove(cat, ids, sfToModify, valuesAttr.get(this.rt.nextInt(valuesAttr.size())));
					for (AggregateBase ab : abs) {
						toTry.setFunction(ab.getFunction());
						toTry.setFeature(ab.getFeature());
						// Strict only when the move does not lower complexity, so a simpler
						// aggregate with a tied score counts as an improvement and replaces the
						// best splits.
						boolean imp = evaluateAggregate(toTry.clone(), insts, cat, 
								toTry.complexity() >= copyAgg.complexity(), bestSplits, cancels);
						
						if (imp) 
							this.aggregate = toTry.clone();
						improved = improved || imp;
					}
				} else if (sfToModify.getTypeOut().getKind() == 1) {
					SelectionWithFilters swfClone = copyAgg.getObjectSelection().getSelections().get(0).clone();
					FilterFeature toRemove = null;
					// The feature's own filter is removed from the cloned selection, so values are
					// also gathered from objects that filter currently excludes.
					for (FilterFeature ff : swfClone.getFilters()) {
						if (ff.getFeature().equals(sfToModify)) {
							toRemove = ff;
							break;
						}
					}
					if (toRemove != null) {
						swfClone.getFilters().remove(toRemove);
					}
					ArrayList<Value> secIds = new ArrayList<Value>(ids.stream()
							.flatMap(v -> swfClone.select(v, cat))
							.collect(Collectors.toList()));
					TreeSet<Value> possibleValues = new TreeSet<Value>();
					int maxSize = sfToModify.getTypeOut().getValues().size();

					for (Value sid : secIds) {
						if (possibleValues.size() >= maxSize) break;
						Value valueForInput = sfToModify.result(sid, cat);

						if (valueForInput.getStringValue() != null) {
							possibleValues.add(valueForInput);
						}
					}

					// If no selected object has a value for the feature, no neighbor is built and
					// this step cannot improve.
					if (!possibleValues.isEmpty()) {
						AggregateFeature toTry = copyAgg.getNeighbor(possibleValues, sfToModify, this.rt);
						for (AggregateBase ab : abs) {
							toTry.setFunction(ab.getFunction());
							toTry.setFeature(ab.getFeature());
							boolean imp = evaluateAggregate(toTry.clone(), insts, cat, 
									toTry.complexity() >= copyAgg.complexity(), bestSplits, cancels);
							
							if (imp) 
								this.aggregate = toTry.clone();
							improved = improved || imp;
						}
					}
				}
			}
			
			// Each simplification pass rebuilds the present and absent lists, tries removing each
			// present condition from one fixed snapshot, and repeats while any removal improves.
			if (improved) {
				countSinceLastImprovement = -1; // will be incremented immediately after
				// Remove features with no impact on result accuracy
				boolean simplification = true;
				while (simplification) {
					simplification = false;
					this.presentFeatures.clear();
					this.absentFeatures.clear();
					for (FilterFeature ff : this.aggregate.getObjectSelection().getSelections().get(0).getFilters()) {
						// Filters are cast to SimpleFeature, and any other feature type here
						// throws ClassCastException.
						this.presentFeatures.add((SimpleFeature)ff.getFeature());
					}
					for (SimpleFeature sf : this.allFeatures) {
						boolean isPresent = this.presentFeatures.contains(sf);
						if (!isPresent) {
							absentFeatures.add(sf);
						}
					}

					AggregateFeature copyAggSimpl = this.aggregate.clone();
					for (SimpleFeature sf : this.presentFeatures) {
						AggregateFeature toTry = copyAggSimpl.clone();
						toTry.removeCondition(sf);
						for (AggregateBase ab : abs) {
							toTry.setFunction(ab.getFunction());
							toTry.setFeature(ab.getFeature());
							boolean imp = evaluateAggregate(toTry.clone(), insts, cat, 
									toTry.complexity() >= copyAggSimpl.complexity(), bestSplits, cancels);
							
							if (imp) 
								this.aggregate = toTry.clone();
							simplification = simplification || imp;
						}
					}
				}
                // bestSplits is non-empty here, because an improvement is only reported after a
                // split has been added.
                Logging.hc.info(opts.name + " - " + "New best aggregate!\n" + bestSplits.get(0).toString());
			}
            
			// Rebuilt every step, because simplification may have changed the filters of
			// this.aggregate.
			this.presentFeatures.clear();
			this.absentFeatures.clear();
			for (FilterFeature ff : this.aggregate.getObjectSelection().getSelections().get(0).getFilters()) {
				this.presentFeatures.add((SimpleFeature)ff.getFeature());
			}
			for (SimpleFeature sf : this.allFeatures) {
				boolean isPresent = this.presentFeatures.contains(sf);
				if (!isPresent) {
					absentFeatures.add(sf);
				}
			}

			countSinceLastImprovement++;
			long t2 = System.currentTimeMillis();
            Logging.hc.info(opts.name + " - " + i + "/" + numIterations + "\t" + (t2-t1) / 1000.0 + "s.\t" + countSinceLastImprovement + "/" + numIterationsWithoutImp);
		}

        Logging.hc.info(opts.name + " - " + "HC finished. Best split(s) :\n" + bestSplits.toString());
		// Returns null when no base exists or no split passed the cancel criteria.
		return chooseBestSplit(bestSplits);
    }
}
