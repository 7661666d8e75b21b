/*
 * Chooses a feature subset for a random forest by greedy forward selection. A full forest first
 * scores every main feature and aggregate by importance. Candidates are then added from best to
 * worst score, a restricted forest is trained after each addition, and the one with the best
 * out-of-bag score is kept. The other methods delegate to that chosen forest, so build or the
 * two-argument constructor must come first.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import model.Model;
import model.ModelOptions;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

import util.FileWrite;

public class FeatureEliminationRandomForest extends Model {

	protected double oob;
	protected RandomForest model;

	public FeatureEliminationRandomForest(ModelOptions opts) {
		this.opts = opts;
	}

	public FeatureEliminationRandomForest(ModelOptions opts, RandomForest model) {
		this(opts);
		this.model = model;
	}

	@Override
	public void build(Instances instsTrain, Catalog cat) {
		RandomForest rf = new RandomForest(this.opts.clone());
		rf.addToName("_main");
		rf.build(instsTrain, cat);
		FileWrite.writeToFile(rf.name(), rf.toString());

		try {
			HashMap<SimpleFeature, Double> mainFeatScores = rf.mainFeatureImportance(cat);
			HashMap<AggregateBase, Double> aggScores = rf.aggregateProcessImportance(cat);
			// In regression an importance (RMSE before minus after permuting) and the OOB RMSE are
			// better when lower: they are negated here so that higher is better in every mode.
			double sign = this.opts.mode.equals("regression") ? -1.0 : 1.0;
			mainFeatScores.replaceAll((sf, sc) -> sign * sc);
			aggScores.replaceAll((ab, sc) -> sign * sc);

			// Keyed by score, so candidates with equal scores share one list and are added
			// together; lastKey gives the highest remaining score.
			TreeMap<Double, ArrayList<AggregateBase>> rankedAggs = new TreeMap<>();
			for(Map.Entry<AggregateBase, Double> ent : aggScores.entrySet()) {
				if(!rankedAggs.containsKey(ent.getValue()))
					rankedAggs.put(ent.getValue(), new ArrayList<>());
				rankedAggs.get(ent.getValue()).add(ent.getKey());
			}

			TreeMap<Double, ArrayList<SimpleFeature>> rankedMainFeats = new TreeMap<>();
			for(Map.Entry<SimpleFeature, Double> ent : mainFeatScores.entrySet()) {
				if(!rankedMainFeats.containsKey(ent.getValue()))
					rankedMainFeats.put(ent.getValue(), new ArrayList<>());
				rankedMainFeats.get(ent.getValue()).add(ent.getKey());
			}

			ArrayList<SimpleFeature> mfToUse = new ArrayList<>();
			ArrayList<AggregateBase> aggsToUse = new ArrayList<>();
			int numFeats = 0;
			RestrictedRandomForest rrf;
			RestrictedRandomForest bestModel = null;
			double score;
			double bestScore = - Double.MAX_VALUE;
			// Each round takes the higher-scoring group, or both on a tie; an empty ranking reads
			// as -Double.MAX_VALUE so that the other ranking drains. Example: main scores a=0.3,
			// b=0.1 and aggregate scores g=0.3, h=0.2 give three rounds. They add {a,g} (2
			// features), then {h} (3), then {b} (4), so three restricted forests are trained.
			while(!rankedMainFeats.isEmpty() || !rankedAggs.isEmpty()) {
				double bestMfSc = rankedMainFeats.isEmpty() ? -Double.MAX_VALUE : rankedMainFeats.lastKey();
				double bestAggSc = rankedAggs.isEmpty() ? -Double.MAX_VALUE : rankedAggs.lastKey();
				if(bestMfSc > bestAggSc) {
					ArrayList<SimpleFeature> mfToAdd = rankedMainFeats.remove(rankedMainFeats.lastKey());
					numFeats += mfToAdd.size();
					mfToUse.addAll(mfToAdd);
				}
				else if(bestMfSc < bestAggSc) {
					ArrayList<AggregateBase> aggsToAdd = rankedAggs.remove(rankedAggs.lastKey());
					numFeats += aggsToAdd.size();
					aggsToUse.addAll(aggsToAdd);
				}
				else {
					ArrayList<SimpleFeature> mfToAdd = rankedMainFeats.remove(rankedMainFeats.lastKey());
					numFeats += mfToAdd.size();
					mfToUse.addAll(mfToAdd);
					ArrayList<AggregateBase> aggsToAdd = rankedAggs.remove(rankedAggs.lastKey());
					numFeats += aggsToAdd.size();
					aggsToUse.addAll(aggsToAdd);
				}
				// Copies of the growing lists are passed so that each restricted forest keeps the
				// subset it was trained on.
				rrf = new RestrictedRandomForest(this.opts.clone(), new ArrayList<>(mfToUse), new ArrayList<>(aggsToUse));
				rrf.addToName("_rrf_" + numFeats);
				rrf.build(instsTrain, cat);
				FileWrite.writeToFile(rrf.name(), rrf.toString());
				score = rrf.oob;
				// Records one numFeats;score line per round.
				FileWrite.writeToFile(this.name() + "_score", numFeats + ";" + score + "\n");
				// The starting best of -Double.MAX_VALUE makes the first restricted forest the
				// initial best. Later forests replace it only on a strictly better signed score,
				// so ties keep the smaller subset.
				if(sign * score > bestScore) {
					bestModel = rrf;
					bestScore = sign * score;
				}
			}
			model = bestModel;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// If model is still null (no scored candidates, or the importance computation threw), a
		// forest on all features is built instead.
		if(model == null) {
			model = new RandomForest(this.opts.clone());
			model.build(instsTrain, cat);
		}

		model.addToName("_final");
		// Shift parameters are recorded on the training data for whichever forest was chosen.
		initShifts(instsTrain, cat);
	}

	@Override
	public HashMap<NumericShiftFunction, double[]> getShifts(Instances insts, Catalog cat) {
		return model.getShifts(insts, cat);
	}

	@Override
	public Value classify(Instance inst, Catalog cat) {
		return model.classify(inst, cat);
	}

	@Override
	public Model clone() {
		FeatureEliminationRandomForest res = null;
		if(this.model == null)
			res = new FeatureEliminationRandomForest(this.opts.clone());
		else
			res = new FeatureEliminationRandomForest(this.opts.clone(), (RandomForest) model.clone());
		return res;
	}

	@Override
	public String toString() {
		return this.model.toString();
	}
	
	@Override
	public String name() {
		return this.opts.name;
	}

	@Override
	public HashSet<NumericShiftFunction> getParameters() {
		return null;
	}
	
	@Override
	public void addToName(String suffix) {
		this.opts.name += suffix;
	}

	@Override
	public Element toXMLElement() {
		return this.model.toXMLElement();
	}

	@Override
	public void initShifts(Instances insts, Catalog cat) {
		this.model.initShifts(insts, cat);
	}

	@Override
	public void deployShifts(Instances insts, Catalog cat) {
		this.model.deployShifts(insts, cat);
	}

	@Override
	public HashSet<NumericShiftFunction> getShifts() {
		return this.model.getShifts();
	}
}
