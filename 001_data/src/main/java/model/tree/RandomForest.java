/*
 * Builds a bagged ensemble of decision trees and combines their outputs by weighted vote in
 * classification mode or by weighted mean in regression mode, chosen by opts.mode. build draws one
 * bootstrap sample per tree and keeps that tree's out-of-bag instances in tests. It then runs
 * every tree on its own thread, with a processor-sized semaphore and a latch, and only afterwards
 * puts the trees in forest with weight 1.0. computeOob and the four importance methods read tests
 * and allInsts, so they need build to have run first. The shift methods delegate to every tree.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import eval.SimpleEvaluation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import model.Model;
import model.ModelOptions;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

import util.FileWrite;
import util.GlobalRandom;

public class RandomForest extends Model {

	/**
	 * Maps each tree to its vote weight; every path shown here stores 1.0.
	 */
	protected HashMap<RunnableDecisionTree, Double> forest;
	/**
	 * Out-of-bag instances per tree, meaning those never drawn into that tree's bootstrap sample;
	 * filled only by build.
	 */
	protected HashMap<RunnableDecisionTree, Instances> tests;
	protected Instances allInsts;
	/**
	 * Out-of-bag accuracy in classification mode or out-of-bag RMSE in regression mode, as
	 * returned by computeOob; printed by toString.
	 */
	protected double oob;

	public RandomForest(ModelOptions o) {
		opts = o;
		forest = new HashMap<RunnableDecisionTree, Double>();
		oob = 0.0;
	}

	/**
	 * Rebuilds the trees from the XML "tree" children, each with weight 1.0; tests and allInsts
	 * stay unset, so out-of-bag scoring and importance need a forest trained by build.
	 */
	public RandomForest(ModelOptions opt, Element root, Catalog cat) {
		this(opt);
		for (Element tr: root.getChildren("tree")) {
			forest.put(new RunnableDecisionTree(opt, tr, cat), 1.0);
		}
	}

	@Override
	public void build(Instances instsTrain, Catalog cat) {
		allInsts = instsTrain;
		tests = new HashMap<RunnableDecisionTree, Instances>();
		// Each tree counts the latch down once its build returns, so await below blocks until all
		// treesInForest trees are done.
		CountDownLatch cdl = new CountDownLatch(opts.treesInForest);
		int proc = Runtime.getRuntime().availableProcessors();
		// Every thread starts at once, but at most one build per available processor runs at a
		// time; the rest wait on the semaphore.
		Semaphore sem = new Semaphore(proc);

		for (int n = 1 ; n <= opts.treesInForest ; n++) {
			
			// Bootstrap sample; instances never drawn form the out-of-bag test set
			Instances train = new Instances();
			// Draws size() indices with replacement, e.g. with instances a, b, c the draws might
			// be a, a, c, which leaves b out-of-bag for this tree.
			for (int i = 0 ; i < instsTrain.size() ; i++)
				train.add(instsTrain.get(GlobalRandom.instance().nextInt(instsTrain.size())));
			Instances test = new Instances();
			for (int i = 0 ; i < instsTrain.size() ; i++) {
				if (!train.contains(instsTrain.get(i)))
					test.add(instsTrain.get(i));
			}
			ModelOptions optsIndiv = opts.clone();
			// Each tree gets its own generator, seeded from the global one in loop order, so the
			// threads never share a Random.
			Random gr = new Random(GlobalRandom.instance().nextLong());
			RunnableDecisionTree dt = new RunnableDecisionTree(optsIndiv, cat, train, gr, sem, cdl, n);
			dt.addToName("_submodel_" + n);
			tests.put(dt, test);
		}
		
		// tests is a HashMap with no key order, so sorting by index makes threads start in the
		// order 1..n.
		tests.keySet().stream()
			.sorted(new Comparator<RunnableDecisionTree>() {
				@Override
				public int compare(RunnableDecisionTree dt1, RunnableDecisionTree dt2) {
					return Integer.compare(dt1.getIndex(), dt2.getIndex());
				}
			})
			.forEach(dt -> new Thread(dt, dt.name()).start());

		try {
			// On interrupt the stack trace is printed and the method goes on with whatever trees
			// have finished.
			cdl.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Trees join forest only after the wait, so classify never sees a tree that is still being
		// built.
		for (RunnableDecisionTree dt : tests.keySet())
			forest.put(dt, 1.0);

		this.initShifts(instsTrain, cat);

		oob = this.computeOob(cat);
	}

	/**
	 * Scores each training instance using only the trees for which it was out-of-bag; instances
	 * that no tree left out get no prediction and are left out of the average.
	 */
	protected double computeOob(Catalog cat) {
		double res = 0.0;
		if (opts.mode.equals("classification")) {
			int numInsts = 0;
			for (Instance inst : allInsts) {
				HashMap<Value, Double> scores = new HashMap<Value, Double>();
				for (Entry<RunnableDecisionTree, Double> ent : forest.entrySet()) {
					if (tests.get(ent.getKey()).contains(inst)) {
						// A tree may return several tied classes; its weight is split evenly among
						// them, e.g. weight 1.0 over {A, B} adds 0.5 to each.
						HashSet<Value> cls = ent.getKey().classifyMajority(inst, cat);
						double norm = cls.size();
						for (Value cl : cls) {
							if (!scores.containsKey(cl))
								scores.put(cl, 0.0);
							scores.put(cl, scores.get(cl)+ent.getValue()/norm);
						}
					}
				}
				ArrayList<Value> outcomes = new ArrayList<Value>();
				// Scores are sums of non-negative weights, so a start of -1.0 lets the first class
				// always win; >= gathers ties and > resets the tie list.
				double bestScore = -1.0;
				for (Entry<Value, Double> ent : scores.entrySet()) {
					if (ent.getValue() >= bestScore) {
						if (ent.getValue() > bestScore)
							outcomes.clear();
						bestScore = ent.getValue();
						outcomes.add(ent.getKey());
					}
				}
				Value pred = null;
				if (outcomes.isEmpty())
					pred = null;
				else if (outcomes.size() == 1)
					pred = outcomes.get(0);
				else
					pred = outcomes.get(GlobalRandom.instance().nextInt(outcomes.size()));
				if (pred != null) {
					numInsts++;
					if (pred.equals(inst.getLabel()))
						res += 1.0;
				}
			}
			// Fraction of scored instances predicted correctly, e.g. 8 correct out of 10 scored
			// gives 0.8.
			res /= numInsts;
			return res;
		} else if (opts.mode.equals("regression")) {
			int numInsts = 0;
			for (Instance inst : allInsts) {
				double sOutputs = 0.0;
				double sWeights = 0.0;
				for (Entry<RunnableDecisionTree, Double> ent : forest.entrySet()) {
					if (tests.get(ent.getKey()).contains(inst)) {
						double w = ent.getValue();
						sOutputs += w*ent.getKey().classify(inst, cat).getNumericValue();
						sWeights += w;
					}
				}
				// Instances with no out-of-bag tree have zero total weight and are skipped instead
				// of divided by zero.
				if (sWeights != 0.0) {
					numInsts++;
					sOutputs /= sWeights;
					double diff = sOutputs-inst.getLabel().getNumericValue();
					res += diff*diff;
				}
			}
			// Root mean squared error of the weighted-mean predictions over the scored instances.
			res = Math.sqrt(res/numInsts);
			return res;
		} else {
			// Any mode other than classification or regression scores 0.0.
			return res;
		}
	}

	/**
	 * Uses the same vote and tie rules as computeOob, but lets every tree vote; with no trees the
	 * score map is empty and null is returned.
	 */
	public Value classify(Instance inst, Catalog cat) {
		if (opts.mode.equals("classification")) {
			HashMap<Value, Double> scores = new HashMap<Value, Double>();
			for (Entry<RunnableDecisionTree, Double> ent : forest.entrySet()) {
				HashSet<Value> cls = ent.getKey().classifyMajority(inst, cat);
				double norm = cls.size();
				for (Value cl : cls) {
					if (!scores.containsKey(cl))
						scores.put(cl, 0.0);
					scores.put(cl, scores.get(cl)+ent.getValue()/norm);
				}
			}
			ArrayList<Value> outcomes = new ArrayList<Value>();
			double bestScore = -1.0;
			for (Entry<Value, Double> ent : scores.entrySet()) {
				if (ent.getValue() >= bestScore) {
					if (ent.getValue() > bestScore)
						outcomes.clear();
					bestScore = ent.getValue();
					outcomes.add(ent.getKey());
				}
			}
			if (outcomes.isEmpty())
				return null;
			else if (outcomes.size() == 1)
				return outcomes.get(0);
			else
				return outcomes.get(GlobalRandom.instance().nextInt(outcomes.size()));
		} else if (opts.mode.equals("regression")) {
			double sOutputs = 0.0;
			double sWeights = 0.0;
			for (Entry<RunnableDecisionTree, Double> ent : forest.entrySet()) {
				double w = ent.getValue();
				sOutputs += w*ent.getKey().classify(inst, cat).getNumericValue();
				sWeights += w;
			}
			// Weighted mean of each tree's numeric output; with all weights at 1.0 this is the
			// plain average.
			sOutputs /= sWeights;
			return new Value(sOutputs);
		} else
			return null;
	}

	/**
	 * Returns an untrained forest with cloned options; trees, tests and the oob score are not
	 * carried over.
	 */
	public Model clone() {
		return new RandomForest(opts.clone());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OOB error : " + oob + "\n\n");
		
		// Sorted by tree index so the trees print in build order, not in HashMap order.
		forest.keySet().stream()
			.sorted(new Comparator<RunnableDecisionTree>() {
				@Override
				public int compare(RunnableDecisionTree dt1, RunnableDecisionTree dt2) {
					return Integer.compare(dt1.getIndex(), dt2.getIndex());
				}
			})
			.forEach(dt -> {
				sb.append(dt.name() + ", weight " + forest.get(dt) + "\n");
				sb.append(dt.toString());
		});
		return sb.toString();
	}

	/**
	 * Permutation importance per main feature used by any tree. For each tree, the feature is
	 * permuted in that tree's out-of-bag set within a catalog copy. The tree is evaluated with the
	 * original catalog and the copy, and the permuted statistic (accuracy or RMSE) is subtracted
	 * from the original one. The summed differences are divided by the forest size, e.g. 0.9-0.7
	 * and 0.8-0.8 over two trees give 0.1. Each result is also appended as "feature;score" to a
	 * file named after the forest.
	 */
	public HashMap<SimpleFeature, Double> mainFeatureImportance(Catalog cat) throws CloneNotSupportedException {
		HashMap<SimpleFeature, Double> res = new HashMap<SimpleFeature, Double>();
		HashSet<SimpleFeature> keys = new HashSet<SimpleFeature>();

		for (DecisionTree dt : forest.keySet()) {
			HashSet<SimpleFeature> features = dt.getMainFeatures();
			keys.addAll(features);
		}
		Catalog catPerm = cat.clone();
		catPerm.setCoupled(false);

		for (SimpleFeature sf : keys) {
			double permScore = 0.0;
			HashSet<SimpleFeature> set = new HashSet<SimpleFeature>();
			set.add(sf);
			for (DecisionTree dt : forest.keySet()) {
				Instances test = tests.get(dt);
				// Only this tree's out-of-bag set is permuted, and only in catPerm; cat stays
				// untouched for the baseline evaluation.
				catPerm.permuteFeatures(test, null, set);
				SimpleEvaluation evalNorm = new SimpleEvaluation(opts.mode);
				evalNorm.evaluateModel(dt, test, cat, false);
				SimpleEvaluation evalPerm = new SimpleEvaluation(opts.mode);
				evalPerm.evaluateModel(dt, test, catPerm, false);

				if (opts.mode.equals("classification")) {
					permScore += (double)evalNorm.getStatistics().getStat("accuracy") - (double)evalPerm.getStatistics().getStat("accuracy");
				} else if (opts.mode.equals("regression")) {
					permScore += (double)evalNorm.getStatistics().getStat("rmse") - (double)evalPerm.getStatistics().getStat("rmse");
				}
				// Permutations are cleared before the next tree, so each tree sees only its own
				// one permutation.
				catPerm.clearPermutations();
			}
			permScore /= (double)forest.size();
			res.put(sf, permScore);
			FileWrite.writeToFile(name() + "mainAttrImportance", sf + ";" + permScore + "\n");
		}
		return res;
	}

	/**
	 * Same scoring scheme as mainFeatureImportance, but applied to every aggregate any tree uses:
	 * the aggregate's blocks are permuted instead of a single feature.
	 */
	public HashMap<AggregateBase, Double> aggregateProcessImportance(Catalog cat) throws CloneNotSupportedException {
		HashMap<AggregateBase, Double> res = new HashMap<AggregateBase, Double>();
		HashSet<AggregateBase> keys = new HashSet<AggregateBase>();

		for (DecisionTree dt : forest.keySet()) {
			HashMap<AggregateBase, HashSet<SimpleFeature>> features = dt.getComplexAggregates();
			keys.addAll(features.keySet());
		}
		Catalog catPerm = cat.clone();
		catPerm.setCoupled(false);

		for (AggregateBase ab : keys) {
			double permScore = 0.0;
			for (DecisionTree dt : forest.keySet()) {
				Instances test = tests.get(dt);
				catPerm.permuteBlocks(test, ab);
				SimpleEvaluation evalNorm = new SimpleEvaluation(opts.mode);
				evalNorm.evaluateModel(dt, test, cat, false);
				SimpleEvaluation evalPerm = new SimpleEvaluation(opts.mode);
				evalPerm.evaluateModel(dt, test, catPerm, false);
				if (opts.mode.equals("classification")) {
					permScore += (double)evalNorm.getStatistics().getStat("accuracy") - (double)evalPerm.getStatistics().getStat("accuracy");
				} else if (opts.mode.equals("regression")) {
					permScore += (double)evalNorm.getStatistics().getStat("rmse") - (double)evalPerm.getStatistics().getStat("rmse");
				}
				catPerm.clearPermutations();
			}
			permScore /= (double)forest.size();
			res.put(ab, permScore);
			FileWrite.writeToFile(name() + "processImportance", ab.getFunction() +
					";" + (ab.getFeature() == null ? "null" : ab.getFeature().toString()) + ";" + permScore + "\n");
		}
		return res;
	}

	/**
	 * Groups importance by the link of each aggregate any tree uses. For each single simple
	 * feature tied to that link, the feature is permuted along the link in a catalog copy, and the
	 * score is averaged over the trees as in mainFeatureImportance.
	 */
	public HashMap<LinkFeature, HashMap<HashSet<SimpleFeature>, Double>> conditionImportance(Catalog cat) throws CloneNotSupportedException {
		HashMap<LinkFeature, HashMap<HashSet<SimpleFeature>, Double>> res = new HashMap<LinkFeature, HashMap<HashSet<SimpleFeature>, Double>>();
		HashMap<LinkFeature, HashSet<HashSet<SimpleFeature>>> keys = new HashMap<LinkFeature, HashSet<HashSet<SimpleFeature>>>();

		for (DecisionTree dt : forest.keySet()) {
			HashMap<AggregateBase, HashSet<SimpleFeature>> features = dt.getComplexAggregates();
			for (Entry<AggregateBase, HashSet<SimpleFeature>> ent : features.entrySet()) {
				LinkFeature lf = ent.getKey().getLink();
				if (!keys.containsKey(lf))
					keys.put(lf, new HashSet<HashSet<SimpleFeature>>());
				HashSet<HashSet<SimpleFeature>> setSfs = new HashSet<HashSet<SimpleFeature>>();
				setSfs.add(new HashSet<SimpleFeature>());
				for (SimpleFeature sf : ent.getValue()) {
					HashSet<SimpleFeature> toAdd = new HashSet<SimpleFeature>();
					toAdd.add(sf);
					// Keys are single-feature sets, so each feature under a link is scored on its
					// own.
					keys.get(lf).add(toAdd);
				}
			}
		}
		Catalog catPerm = cat.clone();
		catPerm.setCoupled(false);

		for (Entry<LinkFeature, HashSet<HashSet<SimpleFeature>>> ent : keys.entrySet()) {
			HashMap<HashSet<SimpleFeature>, Double> toAdd = new HashMap<HashSet<SimpleFeature>, Double>();
			for (HashSet<SimpleFeature> set : ent.getValue()) {			
				System.out.println(set.toString());
				double permScore = 0.0;
				for (DecisionTree dt : forest.keySet()) {
					Instances test = tests.get(dt);
					catPerm.permuteFeatures(test, ent.getKey(), set);
					SimpleEvaluation evalNorm = new SimpleEvaluation(opts.mode);
					evalNorm.evaluateModel(dt, test, cat, false);
					SimpleEvaluation evalPerm = new SimpleEvaluation(opts.mode);
					evalPerm.evaluateModel(dt, test, catPerm, false);
					if (opts.mode.equals("classification")) {
						permScore += (double)evalNorm.getStatistics().getStat("accuracy") - (double)evalPerm.getStatistics().getStat("accuracy");
					} else if (opts.mode.equals("regression")) {
						permScore += (double)evalNorm.getStatistics().getStat("rmse") - (double)evalPerm.getStatistics().getStat("rmse");
					}
					catPerm.clearPermutations();
				}
				permScore /= (double)forest.size();
				toAdd.put(set, permScore);
				FileWrite.writeToFile(name() + "conditionImportance", set.toString() + ";" + permScore + "\n");
			}
			res.put(ent.getKey(), toAdd);
		}
		return res;
	}

	/**
	 * Scores each aggregate against the empty set and against each of its single simple features;
	 * sets from all trees are merged per aggregate. In every case the aggregate's blocks are
	 * permuted, and then the set's features along its link, so the empty set measures block
	 * permutation alone. This is the only importance method that turns coupling on in its catalog
	 * copy.
	 */
	public HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Double>> variableImportance(Catalog cat) throws CloneNotSupportedException {
		HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Double>> res = new HashMap<AggregateBase, HashMap<HashSet<SimpleFeature>, Double>>();
		HashMap<AggregateBase, HashSet<HashSet<SimpleFeature>>> keys = new HashMap<AggregateBase, HashSet<HashSet<SimpleFeature>>>();

		for (DecisionTree dt : forest.keySet()) {
			HashMap<AggregateBase, HashSet<SimpleFeature>> features = dt.getComplexAggregates();
			for (Entry<AggregateBase, HashSet<SimpleFeature>> ent : features.entrySet()) {
				HashSet<HashSet<SimpleFeature>> setSfs = new HashSet<HashSet<SimpleFeature>>();
				// The empty set is always added, so every aggregate gets a baseline score with no
				// feature permuted.
				setSfs.add(new HashSet<SimpleFeature>());
				for (SimpleFeature sf : ent.getValue()) {
					HashSet<SimpleFeature> toAdd = new HashSet<SimpleFeature>();
					toAdd.add(sf);
					setSfs.add(toAdd);
				}
				if (keys.containsKey(ent.getKey()))
					keys.get(ent.getKey()).addAll(setSfs);
				else
					keys.put(ent.getKey(), setSfs);
			}
		}
		Catalog catPerm = cat.clone();
		catPerm.setCoupled(true);

		for (Entry<AggregateBase, HashSet<HashSet<SimpleFeature>>> ent : keys.entrySet()) {
			AggregateBase ab = ent.getKey();
			System.out.println(ab.toString());
			HashSet<HashSet<SimpleFeature>> vals = ent.getValue();
			HashMap<HashSet<SimpleFeature>, Double> toAdd = new HashMap<HashSet<SimpleFeature>, Double>();
			for (HashSet<SimpleFeature> set : vals) {
				System.out.println(set.toString());
				double permScore = 0.0;
				for (DecisionTree dt : forest.keySet()) {
					Instances test = tests.get(dt);
					// Blocks are permuted before features, and both are cleared after this tree's
					// evaluation.
					catPerm.permuteBlocks(test, ab);
					catPerm.permuteFeatures(test, ab.getLink(), set);
					SimpleEvaluation evalNorm = new SimpleEvaluation(opts.mode);
					evalNorm.evaluateModel(dt, test, cat, false);
					SimpleEvaluation evalPerm = new SimpleEvaluation(opts.mode);
					evalPerm.evaluateModel(dt, test, catPerm, false);
					if (opts.mode.equals("classification")) {
						permScore += (double)evalNorm.getStatistics().getStat("accuracy") - (double)evalPerm.getStatistics().getStat("accuracy");
					} else if (opts.mode.equals("regression")) {
						permScore += (double)evalNorm.getStatistics().getStat("rmse") - (double)evalPerm.getStatistics().getStat("rmse");
					}
					catPerm.clearPermutations();
				}
				permScore /= (double)forest.size();
				FileWrite.writeToFile(name() + "variableImportance", ab.getFunction() +
						";" + (ab.getFeature() == null ? "null" : ab.getFeature().toString()) + ";" + set.toString() + ";" + permScore + "\n");
				toAdd.put(set, permScore);
			}
			res.put(ab, toAdd);
		}
		return res;
	}

	public String name() {
		return opts.name;
	}

	public HashSet<NumericShiftFunction> getParameters() {
		// Always returns null; the parameters reached through the trees are exposed by getShifts
		// instead.
		return null;
	}

	public Instances getAllInstances() {
		return allInsts;
	}

	/**
	 * Writes only the name and the trees; weights, out-of-bag sets and the oob score are not
	 * stored.
	 */
	public Element toXMLElement() {
		Element el = new Element("forest");
		el.setAttribute("name", name());
		for (RunnableDecisionTree dt : forest.keySet())
			el.addContent(dt.toXMLElement());
		return el;
	}

	@Override
	public HashMap<NumericShiftFunction, double[]> getShifts(Instances insts, Catalog cat) {
		HashMap<NumericShiftFunction, double[]> shifts = new HashMap<NumericShiftFunction, double[]>();
		for (DecisionTree dt : forest.keySet()) {
			// putAll merges the maps of all trees; a shift function held by more than one tree
			// keeps the array of whichever tree HashMap iteration reaches last.
			shifts.putAll(dt.getShifts(insts, cat));
		}
		return shifts;
	}

	@Override
	public void initShifts(Instances insts, Catalog cat) {
		// Called by build with the full training set once every tree has finished.
		for (DecisionTree dt : forest.keySet()) {
			dt.initShifts(insts, cat);
		}
	}

	@Override
	public void deployShifts(Instances insts, Catalog cat) {
		for (DecisionTree dt : forest.keySet()) {
			dt.deployShifts(insts, cat);
		}
	}

	@Override
	public HashSet<NumericShiftFunction> getShifts() {
		HashSet<NumericShiftFunction> res = new HashSet<NumericShiftFunction>();
		for (DecisionTree dt : forest.keySet()) {
			res.addAll(dt.getShifts());
		}
		return res;
	}

}
