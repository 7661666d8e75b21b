/*
 * Builds every aggregate base for the first link feature leaving the target's type, runs one
 * independent random hill climb per base, and returns the best of their splits. When
 * opts.treesInForest exceeds 1, the bases are shuffled and trimmed to the square root of their
 * count, and each climb draws its own random half of the linked type's simple features. Splits are
 * merged with strict ties, and chooseBestSplit settles what remains by complexity and a random
 * draw.
 */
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

public class HillClimbingRandom extends HillClimbing {
    private ArrayList<AggregateBase> abs;

    public HillClimbingRandom(ModelOptions opt, Random gr) {
        super(opt, gr);
    }

    @Override
    public NodeSplit run(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels) {
        ArrayList<NodeSplit> bestSplits = new ArrayList<NodeSplit>();
		
        this.abs = new ArrayList<AggregateBase>();

        Type ti = cat.getClassFeature().getTypeIn();

        ArrayList<LinkFeature> lfs = cat.getLinkFeatures(ti);

        if (!lfs.isEmpty()) {
            LinkFeature lf = lfs.get(0);
            ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(lf.getTypeOut());
        
            // A ratio gets one base per value of the feature's type, other functions needing a
            // feature get one base per simple feature of matching kind, and functions without a
            // feature get a single base with a null feature.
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

            ArrayList<Value> ids = new ArrayList<Value>();
            for (Instance inst: insts) {
                ids.add(inst.getId());
            }

            if (opts.treesInForest > 1) {
                Collections.shuffle(abs, this.rt);
                // 9 bases give floor(sqrt 9) = 3 kept; removal runs from the end so indices stay
                // valid.
                final int toKeep = (int) Math.floor(Math.sqrt(this.abs.size()));
                int n = abs.size();
                for (int i = n - 1; i >= toKeep; i--) {
                    abs.remove(i);
                }
            }

            for (AggregateBase ab : abs) {
		ArrayList<SimpleFeature> allFeatures = null;

		if (opts.treesInForest > 1) {
			ArrayList<SimpleFeature> sfsCopy = new ArrayList<SimpleFeature>(sfs);
			Collections.shuffle(sfsCopy, this.rt);
			// A fresh subset is drawn for each base: 7 features give (1 + 7) / 2 = 4.
			allFeatures = new ArrayList<SimpleFeature>(sfsCopy.subList(0, (1+sfsCopy.size())/2));
		} else {
			allFeatures = new ArrayList<SimpleFeature>(sfs);
            }

		OneHillClimbingRandom ohcr = new OneHillClimbingRandom(this.opts, this.rt, ab, allFeatures);
		NodeSplit ns = ohcr.run(insts, cat, cancels);
		// Strict, so a tied split only joins the list and never replaces earlier ones.
		updateBestSplits(ns, bestSplits, true, cancels);
            }
        }

        Logging.hc.info(opts.name + " - " + "HC finished. Best split(s) :\n" + bestSplits.toString());
		// With no link feature the list is empty and null is returned.
		return chooseBestSplit(bestSplits);
    }
}
