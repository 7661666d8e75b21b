/*
 * Chooses one split for a tree node from features one step away from the instances: aggregates
 * computed over each link feature of the instance type, and that type's own simple features. For
 * each link feature and configured aggregate function, a beam search tries changes to the
 * aggregate's filters and aggregated feature. It scores each variant by the split it induces, and
 * the top-scoring group of the final beam is offered to a shared list of best splits. Simple
 * features are scored directly with the nominal or numeric split finder, chosen by the feature's
 * output kind and by whether opts.mode is classification or regression. The list keeps only splits
 * tied at the highest score, and one of them is picked at random.
 */
package model.inference;

import data.Type;
import data.aggregate.AggregateFunction;
import data.aggregate.selection.PipeSelectionFilters;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.condition.FilterNumericFeature;
import data.condition.Operator;
import data.feature.AggregateFeature;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;

import util.AggregatesRanking;
import util.Couple;

/**
 * This class implements the inference of a first-level aggregate. Split are generated only based on first-level
 * features and aggregates on first level.
 */
public class InferenceFirstLevelBeam extends Inference {

	public InferenceFirstLevelBeam(ModelOptions opts) {
		super(opts);
	}


	@Override
	public NodeSplit infer(Instances insts, Catalog cat) {

		// The class feature's input type is the type of the instances being split; link and simple
		// features are looked up from it.
		Type initialType = cat.getClassFeature().getTypeIn();

		ArrayList<LinkFeature> lfs = cat.getLinkFeatures(initialType);

		// get values of id feature
		ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(initialType);

		ArrayList<NodeSplit> bestNodeSplits = new ArrayList<NodeSplit>();

		// Instance ids are collected once and passed down, so the beam search can follow each
		// instance to the objects its selection reaches.
		ArrayList<Value> ids = new ArrayList<Value>(insts.size());
		for (Instance inst : insts) {
			ids.add(inst.getId());
		}

		// test first level link feature + aggregate
		for (LinkFeature lf : lfs) {
			for (AggregateFunction<?> af : opts.aggFunctions) {
				
				AggregateFeature aggFeat = new AggregateFeature(af);
				SelectionWithFilters swf = new SelectionWithFilters();
				swf.setSelection(lf);
				
				aggFeat.addToObjectSelection(swf);
				
				// A fresh ranking per link feature and function, so each beam search starts empty
				// and only its own top group reaches the split list.
				AggregatesRanking bestAggregates = new AggregatesRanking(-Double.MAX_VALUE, opts.beamSize, true);

				// aggFeat is passed both as the aggregate that is scored and as the one the search
				// modifies, so every move is scored through the same object.
				refineInsideAggregate(insts, cat, ids, aggFeat, aggFeat, bestAggregates);
				
				// get the best among the AggregateFunctions
				updateBestSplitsFromAggregate(bestAggregates, bestNodeSplits);
			}
		}

		// test first level simple feature
		for (SimpleFeature sf : sfs) {
			Type typeOutput = sf.getTypeOut();
			if (typeOutput.getKind() == 0) {
				HashMap<Value, Instances> decomposition = new HashMap<>();

				// Every declared value gets a bucket up front, so a value no instance takes still
				// reaches the split finder as an empty group.
				for (Value tyVal : typeOutput.getValues()) {
					decomposition.put(tyVal, new Instances());
				}

				for (Instance inst : insts) {
					Value resForInst = sf.result(inst.getId(), cat);
					decomposition.get(resForInst).add(inst);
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
				// Numeric values get a group only as they occur and are then sorted by the
				// TreeMap, so the numeric split finder receives groups in ascending value order.
				HashMap<Value, Instances> decomposition = new HashMap<Value, Instances>();

				for (Instance inst : insts) {
					Value resForInst = sf.result(inst.getId(), cat);

					if (!decomposition.containsKey(resForInst)) {
						decomposition.put(resForInst, new Instances());
					}

					decomposition.get(resForInst).add(inst);
				}

				// just needed if table
				TreeMap<Value, Instances> orderedInstances = new TreeMap<Value, Instances>(decomposition);

				NodeSplit bs = null;
				if (opts.mode.equals("classification")) {
					bs = SplitFinder.inferNumericSplitOnNominalTarget(sf, orderedInstances, new Instances(),
							opts.complexity);
				} else if (opts.mode.equals("regression")) {
					bs = SplitFinder.inferNumericSplitOnNumericTarget(sf, orderedInstances, new Instances(),
							opts.complexity);
				}
				
				updateBestSplits(bs, bestNodeSplits);
			}
		}
		
		return chooseBestSplit(bestNodeSplits);
	}
	
	
	/**
	 * Fills bestAggregates in place by beam search: it is seeded by trying every aggregated
	 * feature on the plain link selection, then each round expands every beam member by one move.
	 * A member whose expansion inserts nothing is carried into the next round unchanged. The
	 * search stops on the first round in which no member yields a refinement.
	 */
	private void refineInsideAggregate(Instances insts, Catalog cat, ArrayList<Value> ids, AggregateFeature firstLevelAggregate,
			AggregateFeature toModify, AggregatesRanking bestAggregates) {
		
		testFeaturesToAggregate(firstLevelAggregate, insts, cat, toModify, bestAggregates);

		bestAggregates.pruneBeam();
		
		System.out.println(bestAggregates.toString());
		
		// Test aggregates and possible filters and values; a seeding that inserted nothing leaves
		// nothing to refine.
		boolean keepLooking = !bestAggregates.isEmpty();		
		
		// beam search
		while (keepLooking) {

			// firstKey is the lowest score still in the beam. It throws when the ranking is empty,
			// so the loop runs only when the seeding step inserted at least one candidate.
			AggregatesRanking nextBestAggregates = new AggregatesRanking(bestAggregates.firstKey(), opts.beamSize, false);

			boolean newKeepLooking = false;

			// try to refine every best model of previous step
			for (ArrayList<Couple<AggregateFeature, NodeSplit>> listCoup : bestAggregates.values()) {
				ArrayList<Couple<AggregateFeature, NodeSplit>> listCoupCopy = new ArrayList<Couple<AggregateFeature,NodeSplit>>(listCoup);
				for (Couple<AggregateFeature,NodeSplit> coup : listCoupCopy) {
					
					// Loads a copy of the member into the shared aggregate, which is also the one
					// being scored, so the moves below leave the stored member unchanged.
					toModify.setObjectSelection(coup.getLeft().getObjectSelection().clone());
					toModify.setFeature(coup.getLeft().getFeature());
					
					// Each member's one-step refinements go into a separate ranking built with
					// that member's own score, so its emptiness tells whether this member produced
					// any refinement.
					AggregatesRanking stepAggregates = new AggregatesRanking(coup.getRight().getScore(), opts.beamSize, true);
					refineInsideAggregateOneStep(insts, cat, ids, firstLevelAggregate, toModify, stepAggregates);
					
					if (stepAggregates.isEmpty()) {
						//take old value of beam
						nextBestAggregates.insertInto(coup);
					}
					else {
						newKeepLooking = true;
						//update beam with new values
						nextBestAggregates.merge(stepAggregates);
					}
				}
			}		
			
			nextBestAggregates.pruneBeam();
			// Only a round in which some member yielded refinements replaces the beam; when none
			// did, the next ranking would hold just the carried-over members, so the current beam
			// is kept and the loop ends.
			keepLooking = newKeepLooking;

			if (keepLooking) {
				bestAggregates.clear();
				bestAggregates.putAll(nextBestAggregates);
				
				System.out.println(bestAggregates);
			}
		}
				
	}
	
	/**
	 * Scores every neighbour of toModify that differs by one move: one filter removed from any
	 * selection of its pipe, an applyMove per value of each kind 0 simple feature, or one numeric
	 * filter on a kind 1 simple feature. After each move toModify is rebuilt from a clone of its
	 * starting state, so moves never accumulate.
	 */
	private void refineInsideAggregateOneStep(Instances insts, Catalog cat, ArrayList<Value> ids, AggregateFeature firstLevelAggregate,
			AggregateFeature toModify, AggregatesRanking bestAggregates) {
		
		// Numeric filters are tried in both directions for every threshold.
		Operator[] ops = new Operator[] { Operator.GEQ, Operator.LT };
		
		long tBeg = System.currentTimeMillis();
		
		AggregateFeature toModifyOrigin = toModify.clone();
		
		PipeSelectionFilters selections = toModify.getObjectSelection().clone();
		
		for (int i = 0; i < selections.getSelections().size(); i++) {	
			// remove a filter
			for (int j = 0; j < selections.getSelections().get(i).getFilters().size(); j++) {		
				// Each removal starts from a fresh clone of the untouched pipe, so exactly one
				// filter is missing per candidate; a pipe whose selections hold filters [a, b] and
				// [c] yields three candidates.
				PipeSelectionFilters selectionsMinusOne = selections.clone();
				
				selectionsMinusOne.getSelections().get(i).getFilters().remove(j);
				
				toModify.setObjectSelection(selectionsMinusOne);
				
				testFeaturesToAggregate(firstLevelAggregate, insts, cat, toModify, bestAggregates);
				
				toModify.reinitialize(toModifyOrigin.clone());
			}
		}
		
		// add a filter
		Type initialType = toModify.getLastSelection().getTypeOut();
		// Filters are added only for the output type of the last selection, the objects the
		// aggregate is finally computed over.
		ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(initialType);

		for (SimpleFeature sf : sfs) {
			Type typeOutput = sf.getTypeOut();
			if (typeOutput.getKind() == 0) {
									
				// Every object reached from any instance through the current selection, duplicates
				// included; this list is what applyMove receives.
				ArrayList<Value> idsUsed = new ArrayList<Value>(ids.stream().flatMap(
						id -> toModify.getObjectSelection().select(id, cat)).collect(Collectors.toList())); 
				
				HashSet<Value> valuesUsed = sf.getTypeOut().getValues(); 
				
				for (Value tyVal : valuesUsed) {
					toModify.applyMove(cat, idsUsed, sf, tyVal);
					
					testFeaturesToAggregate(firstLevelAggregate, insts, cat, toModify, bestAggregates);
					
					toModify.reinitialize(toModifyOrigin.clone());	
				}

			} else if (typeOutput.getKind() == 1) {				
				
				FilterNumericFeature filterNum = new FilterNumericFeature(sf,
						null, new Value(-Double.MAX_VALUE));
				
				for (int i = 0; i < ops.length; i++) {
					filterNum.setOperator(ops[i]);
															
					// Snapshot taken after the operator is set but before any filter is added,
					// restored after each threshold so only one numeric filter is present at a
					// time.
					AggregateFeature toModifyOriginFilterWise = toModify.clone();
					
					// Candidate thresholds are the distinct values sf takes on the reached
					// objects; objects with values 3, 5, 5 give {3, 5} before the two extremes are
					// added.
					HashSet<Value> thresholds = new HashSet<Value>( ids.stream().flatMap(
							id -> toModify.getObjectSelection().select(id, cat))
							.map(sid -> sf.result(sid, cat))
							.collect( Collectors.toSet() ) ) ;
														
					thresholds.add(new Value(-Double.MAX_VALUE));
					thresholds.add(new Value(Double.MAX_VALUE));
					
					for (Value thresh : thresholds) {
						filterNum.setValue(thresh);
						toModify.addToLastSelection(filterNum);

						testFeaturesToAggregate(firstLevelAggregate, insts, cat, toModify, bestAggregates);
						
						toModify.reinitialize(toModifyOriginFilterWise.clone());
					}
					
					// Restore the starting aggregate before the next operator is tried.
					toModify.reinitialize(toModifyOrigin.clone());
				}
			}
		}
		
		long tEnd = System.currentTimeMillis();
		
		System.out.println("One iteration in "+((tEnd-tBeg)/1000.0)+" s.");
	}
	
	/**
	 * When the function needs a feature, each simple feature of the last selection's output type
	 * whose kind matches the function's input kind is set and scored in turn; otherwise the
	 * feature is cleared and the aggregate scored once. toModify is left holding the last feature
	 * tried.
	 */
	private void testFeaturesToAggregate(AggregateFeature firstLevelAggregate, Instances insts,
			Catalog cat, AggregateFeature toModify, AggregatesRanking bestAggregates) {
		
		if (toModify.getAggregateFunction().isNeedsFeature()) {
			Type typeObject = toModify.getLastSelection().getTypeOut();		
			ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(typeObject);
			
			for (SimpleFeature sf : sfs) {
				Type typeOutput = sf.getTypeOut();
				if (typeOutput.getKind() == toModify.getAggregateFunction().getKindIn()) {
					toModify.setFeature(sf);
																				
					evaluateUpperAggregates(firstLevelAggregate, insts, cat, toModify, bestAggregates);
				}
			}					
		}
		else {
			toModify.setFeature(null);

			evaluateUpperAggregates(firstLevelAggregate, insts, cat, toModify, bestAggregates);				
		}
		
	}

	/**
	 * Computes the scored aggregate for every instance, partitions the instances by the result and
	 * asks the split finder matching the mode; a non-null split is stored paired with a clone of
	 * toTry. In every call from this class firstLevelAggregate and toTry are the same object.
	 */
	private void evaluateUpperAggregates(AggregateFeature firstLevelAggregate, Instances insts,
			Catalog cat, AggregateFeature toTry, AggregatesRanking bestAggregates) {
		
		if (firstLevelAggregate.getAggregateFunction().getKindOut() == 0) {
			
			// Distinct results in first-seen order; each instance's result is computed again below
			// to fill the buckets.
			ArrayList<Value> possibleValues = new ArrayList<Value>();
			
			for (Instance inst : insts) {
				Value val = firstLevelAggregate.result(inst.getId(), cat);
				if (!possibleValues.contains(val)) {
					possibleValues.add(val);
				}
			}
		
			HashMap<Value, Instances> decomposition = new HashMap<Value, Instances>();

			for (Value tyVal : possibleValues) {
				decomposition.put(tyVal, new Instances());
			}


			for (Instance inst : insts) {
				Value resForInst = firstLevelAggregate.result(inst.getId(), cat);
				decomposition.get(resForInst).add(inst);
			}
				

			// The group for the null-valued result is taken out and passed as the no-value set;
			// when no instance has that result, remove returns null and null is what is passed.
			Instances noVal = decomposition.remove(new Value((String) null));
			
			NodeSplit bs = null;
			if (opts.mode.equals("classification")) {
				bs = SplitFinder.inferNominalSplitOnNominalTarget(firstLevelAggregate, decomposition,
						noVal, opts.complexity);
			} else if (opts.mode.equals("regression")) {
				bs = SplitFinder.inferNominalSplitOnNumericTarget(firstLevelAggregate, decomposition, noVal,
						opts.complexity);
			}

			// A null split (no acceptable partition) is not a candidate.
			if (bs != null)
				bestAggregates.insertInto(new Couple<AggregateFeature, NodeSplit>(toTry.clone(), bs));
			
		} else if (firstLevelAggregate.getAggregateFunction().getKindOut() == 1) {
			HashMap<Value, Instances> decomposition = new HashMap<Value, Instances>();
			
			Instances noValue = new Instances();
			
			for (Instance inst : insts) {
				Value resForInst = firstLevelAggregate.result(inst.getId(), cat);
				
				// Instances whose result has no string value go to noValue instead of a group, so
				// the TreeMap holds only instances with a value.
				if(resForInst.getStringValue() != null) {
					if (!decomposition.containsKey(resForInst)) {
						decomposition.put(resForInst, new Instances());
					}
					
					decomposition.get(resForInst).add(inst);
				}
				else {
					noValue.add(inst);
				}
			}

			// just needed if table
			TreeMap<Value, Instances> orderedInstances = new TreeMap<Value, Instances>(
					decomposition);
			
			NodeSplit bs = null;
			if (opts.mode.equals("classification")) {
				bs = SplitFinder.inferNumericSplitOnNominalTarget(firstLevelAggregate, orderedInstances,
						noValue, opts.complexity);
			} else if (opts.mode.equals("regression")) {
				bs = SplitFinder.inferNumericSplitOnNumericTarget(firstLevelAggregate, orderedInstances,
						noValue, opts.complexity);
			}
	
			Couple<AggregateFeature, NodeSplit> coupleToAdd = new Couple<AggregateFeature, NodeSplit>(toTry.clone(), bs);

			// A null split, e.g. when no instance has a value, is not a candidate.
			if (bs != null)
				bestAggregates.insertInto(coupleToAdd);
		}
	}

	
	/**
	 * Keeps bestNodeSplits holding only splits tied at the highest score seen: a split rejected by
	 * any cancel criterion is ignored, the first one must beat opts.m.getMin(), and later ones
	 * clear the list when strictly better or join it when equal. With min 0 and scores 0.3, 0.5,
	 * 0.5 the list ends as the two 0.5 splits.
	 */
	private void updateBestSplits(NodeSplit ns, ArrayList<NodeSplit> bestNodeSplits) {
		boolean cancelNow = false;
		// The || short-circuits, so once one criterion cancels, the rest are not called.
		for (CancelCriterion cancel : cancels) {
			cancelNow = cancelNow || cancel.cancelCriterion(ns);			
		}
		
		if(!cancelNow) {
			if(bestNodeSplits.isEmpty() && ns.getScore() > opts.m.getMin()) {
				bestNodeSplits.add(ns);								
			}
			else {
				if (!bestNodeSplits.isEmpty()) {
					if (ns.getScore() >= bestNodeSplits.get(0).getScore()) {
						if (ns.getScore() > bestNodeSplits.get(0).getScore()) {
							bestNodeSplits.clear();
						}
						
						bestNodeSplits.add(ns);
					}
					
				}
			}
		} 
	}
	
	private void updateBestSplitsFromAggregate(TreeMap<Double, ArrayList<Couple<AggregateFeature, NodeSplit>>> bestAggregates,
			ArrayList<NodeSplit> bestNodeSplits) {

		// lastKey is the highest score, so only the top-scoring group is offered. An empty ranking
		// offers nothing.
		if (bestAggregates.isEmpty()) return;
		double bestScore = bestAggregates.lastKey();

		for(Couple<AggregateFeature,NodeSplit> coup : bestAggregates.get(bestScore)) {
			updateBestSplits(coup.getRight(), bestNodeSplits);
		}
	}
	
	
	
	
	/**
	 * Because updateBestSplits keeps only equal-score splits, the whole list becomes candidates;
	 * new Random() is unseeded, so the tie picked can differ between runs. Returns null when no
	 * split was accepted.
	 */
	private NodeSplit chooseBestSplit(ArrayList<NodeSplit> bestNodeSplits) {		
		
		ArrayList<NodeSplit>  candidates = new ArrayList<NodeSplit>();
		double bestScore = -Double.MAX_VALUE;
		
		for (NodeSplit ns : bestNodeSplits) {
			if (ns.getScore() >= bestScore) {
				if (ns.getScore() > bestScore) {
					bestScore = ns.getScore();
					candidates.clear();
				}
				candidates.add(ns);
			}
		}

		// if could not find a feature that splits
		if (candidates.isEmpty()) {
			
			return null;
		}
				
		
		Random r = new Random();

		return candidates.get(r.nextInt(candidates.size()));
	}

}
