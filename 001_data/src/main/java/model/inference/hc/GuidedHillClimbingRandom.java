/*
 * Runs one random hill climb for each caller-supplied aggregate base that uses the first link
 * feature leaving the target's type, and returns the best resulting split. When opts.treesInForest
 * exceeds 1, run shuffles the stored bases, trims them to the square root of their count, and
 * gives each climb its own random half of the linked type's simple features. Each climb's split is
 * merged with strict ties, and chooseBestSplit then breaks ties by complexity and by a random
 * draw.
 */
package model.inference.hc;

import data.Type;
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

public class GuidedHillClimbingRandom extends HillClimbing {
    /**
     * A copy of the constructor argument, so the shuffle and trim in run reorder this list and not
     * the caller's.
     */
    private ArrayList<AggregateBase> abs;

    public GuidedHillClimbingRandom(ModelOptions opt, Random gr, ArrayList<AggregateBase> aggsToUse) {
        super(opt, gr);
        abs = new ArrayList<AggregateBase>(aggsToUse);
    }

    @Override
    public NodeSplit run(Instances insts, Catalog cat, ArrayList<CancelCriterion> cancels) {
        ArrayList<NodeSplit> bestSplits = new ArrayList<NodeSplit>();

        Type ti = cat.getClassFeature().getTypeIn();
		
        ArrayList<LinkFeature> lfs = cat.getLinkFeatures(ti);
		
        // With no link feature no climb runs, bestSplits stays empty and chooseBestSplit returns
        // null.
        if (!lfs.isEmpty()) {
            LinkFeature lf = lfs.get(0);
            ArrayList<SimpleFeature> sfs = cat.getSimpleFeatures(lf.getTypeOut());
		
            ArrayList<Value> ids = new ArrayList<Value>();
            for (Instance inst: insts) {
                ids.add(inst.getId());
            }
		
            if (opts.treesInForest > 1) {
                Collections.shuffle(abs, rt);
                // Worked: 10 bases give floor(sqrt 10) = 3, and the loop removes from the end down
                // to index 3, keeping the first three shuffled bases.
                final int toKeep = (int) Math.floor(Math.sqrt(abs.size()));
                int n = abs.size();
                for (int i = n - 1; i >= toKeep; i--) {
                    abs.remove(i);
                }
            }
		
            for (AggregateBase ab : abs) {
                // Bases built on any other link are skipped.
                if (!ab.getLink().equals(lf)) continue;
			
                ArrayList<SimpleFeature> allFeatures = null;
			
                if (opts.treesInForest>1) {
                    ArrayList<SimpleFeature> sfsCopy = new ArrayList<SimpleFeature>(sfs);
                    Collections.shuffle(sfsCopy, rt);
                    // (1 + size) / 2 keeps half, rounded up: 5 features give 3 and 4 give 2.
                    allFeatures = new ArrayList<SimpleFeature>(sfsCopy.subList(0, (1 + sfsCopy.size()) / 2));
                } else {
                    allFeatures = new ArrayList<SimpleFeature>(sfs);
                }
			
                OneHillClimbingRandom ohcr = new OneHillClimbingRandom(opts, rt, ab, allFeatures);
                NodeSplit ns = ohcr.run(insts, cat, cancels);
                updateBestSplits(ns, bestSplits, true, cancels);
            }
        }

        System.out.println("HCs finished. Best split(s) :");
	for (NodeSplit ns : bestSplits) {
	    System.out.println(ns.toString());
	}
        return chooseBestSplit(bestSplits);
    }
}
