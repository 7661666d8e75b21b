/*
 * Decision tree that builds itself when run on its own thread, from the training sample and
 * catalog it was given. A semaphore shared by the forest limits how many builds run at once, and a
 * shared latch tells the forest when each build has returned. index keeps the tree's position for
 * start and print order. The XML constructor leaves these fields unset, so only trees made by the
 * other constructors can be run.
 */
package model.tree;

import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instances;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import model.ModelOptions;
import model.inference.GuidedInference;
import model.inference.hc.AggregateBase;

import org.jdom2.Element;

public class RunnableDecisionTree extends DecisionTree implements Runnable {

	protected Instances train;
	protected Catalog catalog;
	protected Semaphore semaphore;
	protected CountDownLatch countdown;
	protected int index;

	public RunnableDecisionTree(ModelOptions opt, Catalog cat, Instances instsTrain, Random r, Semaphore sema, CountDownLatch cdl, int n) {
		super(opt, r);
		catalog = cat;
		train = instsTrain;
		semaphore = sema;
		countdown = cdl;
		index = n;
	}

	public RunnableDecisionTree(ModelOptions opt, Element el, Catalog cat) {
		super(opt, el, cat);
	}

	public RunnableDecisionTree(ModelOptions optsIndiv, Catalog cat, Instances instsTrain, Random gr, Semaphore sem,
			CountDownLatch cdl, ArrayList<SimpleFeature> sfToUse, ArrayList<AggregateBase> aggsToUse, int n) {
		this(optsIndiv, cat, instsTrain, gr, sem, cdl, n);
		// Replaces the inference with one limited to the given features and aggregates, after the
		// base constructor has set everything else.
		inference = new GuidedInference(opts, gr, sfToUse, aggsToUse);
	}

	public void run() {
		try {
			semaphore.acquire();
			build(train, catalog);
			// The permit is released right after build, so a waiting tree can start. The latch
			// drops only once build has returned, and that is what the forest's await counts on.
			semaphore.release();
			countdown.countDown();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getIndex() {
		return index;
	}

}
