/*
 * Bags trees like its parent, but builds each one through the RunnableDecisionTree constructor
 * that gives it a GuidedInference limited to the given simple features and aggregates. Each thread
 * starts as soon as its tree is created, inside the sampling loop, rather than after all samples
 * are drawn. The tree names get "_tree_n". The out-of-bag score is then computed by the inherited
 * computeOob.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instances;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import model.Model;
import model.ModelOptions;
import model.inference.hc.AggregateBase;

import util.GlobalRandom;

public class RestrictedRandomForest extends RandomForest {

	private ArrayList<SimpleFeature> sfToUse;
	private ArrayList<AggregateBase> aggsToUse;
	
	public RestrictedRandomForest(ModelOptions o, ArrayList<SimpleFeature> sf, ArrayList<AggregateBase> aggs) {
		super(o);
		sfToUse = sf;
		aggsToUse = aggs;
	}

	@Override
	public void build(Instances instsTrain, Catalog cat) {
		allInsts = instsTrain;
		tests = new HashMap<RunnableDecisionTree, Instances>();
		CountDownLatch cdl = new CountDownLatch(opts.treesInForest);
		int proc = Runtime.getRuntime().availableProcessors();
		Semaphore sem = new Semaphore(proc);

		for (int n = 1 ; n <= opts.treesInForest ; n++) {
			
			// Bootstrap sample; instances never drawn form the out-of-bag test set
			Instances train = new Instances();
			for (int i = 0 ; i < instsTrain.size() ; i++)
				train.add(instsTrain.get(GlobalRandom.instance().nextInt(instsTrain.size())));
			Instances test = new Instances();
			for (int i = 0 ; i < instsTrain.size() ; i++) {
				if (!train.contains(instsTrain.get(i)))
					test.add(instsTrain.get(i));
			}
			ModelOptions optsIndiv = opts.clone();
			Random gr = new Random(GlobalRandom.instance().nextLong());
			RunnableDecisionTree dt = new RunnableDecisionTree(optsIndiv, cat, train, gr, sem, cdl, sfToUse, aggsToUse, n);
			dt.addToName("_tree_" + n);
			tests.put(dt, test);
			// Starting here lets early trees build, limited by the semaphore, while the main
			// thread goes on drawing later bootstrap samples from GlobalRandom.
			new Thread(dt, dt.name()).start();
		}

		try {
			cdl.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (RunnableDecisionTree dt : tests.keySet()) {
			forest.put(dt, 1.0);
		}

		oob = this.computeOob(cat);
	}

	@Override
	public Model clone() {
		// Copies both restriction lists, so the clone's list contents don't change when the
		// caller's lists do.
		return new RestrictedRandomForest(opts.clone(), new ArrayList<SimpleFeature>(sfToUse), new ArrayList<AggregateBase>(aggsToUse));
	}

}
