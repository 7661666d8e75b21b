package model.inference.hc;

import data.Type;
import data.aggregate.AggregateFunction;
import data.aggregate.Ratio;
import data.catalog.Catalog;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;

import util.Logging;

/**
 * Class to run Hill Climbing, using multiple independent hill climbers on a 
 * set of aggregate functions. 
 *
 */
public class RandomRestartHillClimbing extends HillClimbing {
	
	/**
	 * Array of those aggregate bases that we should use
	 */
	private ArrayList<AggregateBase> abs;
	
	/**
	 * List of hill climbing objects (one per aggregate base)
	 */
	private ArrayList<OneRandomRestartHillClimbing> hcs;

	/**
	 * Number of iterations
	 */
	private int numIterations = 0;	
	
	/**
	 * How often has the hill climbing process re-initialized without any 
	 * improvement (for termination criterion)?
	 */
	private int reinitsWithoutImprovement;
	
	/**
	 * The total value for the weight of all hill climbing objects
	 */
	private double totalGain = 0.0;

	/**
	 * Initialize hill climbing for move to given feature spaces
	 *
	 * @param opt			Specifies general learner parameters
	 * @param gr			Random generator for reproducibility
	 */
	public RandomRestartHillClimbing(ModelOptions opt, Random gr) {
		super(opt, gr);
	}


	/**
	 * Uses only the first link feature of the class feature's input type. If there is none, no
	 * climbers are built and the result is chooseBestSplit over an empty list.
	 */
	@Override
	public NodeSplit run(Instances insts, Catalog cat, 
	                                          ArrayList<CancelCriterion> cancels) {
		/*
		 * Initialize set of results
		 */
		ArrayList<NodeSplit> bestSplits = new ArrayList<>();
		/*
		 * Create a set of aggregates to consider
		 */
		abs = new ArrayList<>();
		Type typeIn = cat.getClassFeature().getTypeIn();
		ArrayList<LinkFeature> lfs = cat.getLinkFeatures(typeIn);
		if (!lfs.isEmpty()) {
			LinkFeature lf = lfs.get(0);
			ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(lf.getTypeOut());
			for (AggregateFunction<?> af : this.opts.aggFunctions) {
				if (af.isNeedsFeature()) {
					for (SimpleFeature sf : sfs) {
						if (af.getKindIn() == sf.getTypeOut().getKind()) {
							// A "ratio" aggregate becomes one Ratio base per value of the
							// feature's output type. A feature with three values gives three
							// bases.
							if (af.getName().equals("ratio")) {
								for (Value val : sf.getTypeOut().getValues()) {
									AggregateBase ab = new AggregateBase(
										new Ratio(sf, val), lf, sf);
									abs.add(ab);
								}
							} else {
								AggregateBase ab = new AggregateBase(af, lf, sf);
								abs.add(ab);
							}
						}
					}
				} else {
					// Aggregates that need no feature get one base for the link, with a null
					// simple feature.
					AggregateBase ab = new AggregateBase(af, lf, null);
					abs.add(ab);
				}
			}
			ArrayList<Value> ids = new ArrayList<>();
			for (Instance inst : insts) {
				ids.add(inst.getId());
			}
			/*
			 * Need to remove some features / aggregates? If so, ensure that
			 * we have a good basis for scoring to refine retained features.
			 */
			if (opts.treesInForest > 1) {
				/*
				 * Shuffle aggregate functions, then retain only a random
				 * subset.
				 */
				Collections.shuffle(abs, rt);
				// Keeps floor(sqrt(n)) bases; 10 shuffled bases leave 3. Removing from the end
				// backwards keeps the remaining indices valid.
				int toKeep = (int) Math.floor(Math.sqrt(abs.size()));
				int n = abs.size();
				for (int i = n-1; i>= toKeep; --i) {
					abs.remove(i);
				}
			}

			/*
			 * Initialize hill climbers, one for each aggregate base.
			 */
			hcs = new ArrayList<>();
			for (AggregateBase ab : abs) {
				ArrayList<SimpleFeature> allFeatures = null;
				if (opts.treesInForest > 1) {
					// Shuffles a copy so sfs keeps its order for the next base. Each climber keeps
					// half the features, rounded up: 5 gives 3, 1 gives 1.
					ArrayList<SimpleFeature> sfsCopy = new ArrayList<>(sfs);
					Collections.shuffle(sfsCopy, rt);
					allFeatures = new ArrayList<>(sfsCopy.subList(0, 
					                                (1+sfsCopy.size())/2));
				} else {
					allFeatures = new ArrayList<>(sfs);
				}
				hcs.add(new OneRandomRestartHillClimbing(opts, rt, ab, 
				                                         allFeatures, 
				                                         insts, cat, cancels));
			}
			/*
			 * Number of iterations depends on number of aggregates and 
			 * number of rows.
			 */
			long numSec = 0;
			for (Instance inst : insts) {
				numSec += lf.getLinkedElements(inst.getId(), cat).size();
			}
			
			// sqrt(climbers × total linked elements). 4 climbers over 100 linked elements give 20
			// iterations; with no linked elements the loop never runs.
			numIterations = (int)Math.round(Math.sqrt((double) hcs.size() * numSec));
			
			
			/*
			 * Track amount of re-initializations with no improvement. We 
			 * stop if nothing has improved for some time (underlying aggregates 
			 * not promising).
			 */
			int initHcs = hcs.size();
			/*
			 * Sum up the weights of all hill climbers.
			 */
			for (OneRandomRestartHillClimbing hc : hcs) {
				// totalGain must equal the sum of the current weights for the roulette sampling
				// below. Every later weight change is bracketed by a subtract before and an add
				// after.
				totalGain += hc.weight();
			}
			/*
			 * Run Hill Climbing for multiple steps until no improvement.
			 */
			for (int n=0; n<numIterations && !hcs.isEmpty() && 
			                                 reinitsWithoutImprovement<3*initHcs; ++n) {
				// The loop ends after numIterations steps, once every climber is deleted, or after
				// 3 × the initial climber count finished runs without a global improvement.
				long startMillis = System.currentTimeMillis();
				/*
				 * Sample hill climbing objects weighted by gain.
				 */
				double choice = rt.nextDouble() * totalGain;
				OneRandomRestartHillClimbing chosenBranch = null;
				double count = 0;
				for (OneRandomRestartHillClimbing hc : hcs) {
					count += hc.weight();
					if (count >= choice) {
						chosenBranch = hc;
						break;
					}
				}
				/*
				 * Make a move with given aggregate
				 */
				totalGain -= chosenBranch.weight();
				boolean keepGoingBranch = chosenBranch.oneStep(insts, cat, 
				                                               cancels);
				totalGain += chosenBranch.weight();
				long endMillis = System.currentTimeMillis();
				Logging.hc.info(opts.name + " - " + (n+1) + "/" + numIterations + " ; " + 
				                "Time " + (endMillis-startMillis)/1000.0 + "s ; " + 
				                chosenBranch.getAggregateBase().toString());
				/*
				 * If the branch has finished, collect results, test for 
				 * termination.
				 */
				if (!keepGoingBranch) {
					Logging.hc.info(opts.name + " - HC finished.");
					/*
					 * If the branch has not improved for so long, end it
					 */
					reinitsWithoutImprovement += 1;
					NodeSplit split = this.chooseBestSplit(chosenBranch.getBestSplits());
					boolean globalImprovement = this.updateBestSplits(split, 
					            bestSplits, true, cancels);
					if (globalImprovement) {
						Logging.hc.info(opts.name + " - New best aggregate!\n" +
											"" + split.toString() + "");
						reinitsWithoutImprovement = 0;
					}
					// A climber that has gone more than 2 iterations without improvement is
					// dropped. Its weight is removed so it can no longer be sampled.
					if (chosenBranch.getNumIterationsWithoutImp() > 2) {
						Logging.hc.info(opts.name + " - Branch has not improved for " + 
						                "some time. Deleted.");
						totalGain -= chosenBranch.weight();
						hcs.remove(chosenBranch);
					} else {
						Logging.hc.info(opts.name + " - Branch reinitialized.");
						totalGain -= chosenBranch.weight();
						chosenBranch.reInit(insts, cat, cancels);
						totalGain += chosenBranch.weight();
					}
				}
			}
			/*
			 * If no improvement was recorded, add at least one split.
			 */
			if (bestSplits.isEmpty()) {
				// Fallback when nothing was recorded: offers each surviving climber's best split.
				// If all were deleted, the list stays empty.
				for (OneRandomRestartHillClimbing hc : hcs) {
					this.updateBestSplits(this.chooseBestSplit(hc.getBestSplits()), 
					                                            bestSplits, 
					                                            true, cancels);
				}
			}
			
		}

		Logging.hc.info(opts.name + " - HC finished. Best split(s) :\n" + 
		                bestSplits.toString());
		return this.chooseBestSplit(bestSplits);
	}
	
	
}
