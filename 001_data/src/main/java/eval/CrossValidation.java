package eval;

import data.catalog.Catalog;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import model.Model;

import util.FileWrite;
import util.Logging;

/**
 * This class allows to perform cross-validation
 */
public class CrossValidation extends Evaluation {

    /**
     * The number of folds
     */
    protected int n;

    /**
     * The random used to shuffle the instances
     */
    protected Random rt;

    /**
     * Grouped statistics per evaluation
     */
    protected GroupedEvaluationStats groupStats;

    /**
     * The evaluations per local fold
     */
    protected ArrayList<SimpleEvaluation> localEvals;

    /**
     * The main constructor
     *
     * @param modeName the type of prediction task
     * @param folds the number of folds to use
     * @param rng the random used to shuffle instances
     */
    public CrossValidation(String modeName, int folds, Random rng) {
        // Only the two mode names set groupStats. Any other leaves it null, and evaluateModel then
        // fails when computing grouped statistics.
        super(modeName);
        this.n = folds;
        this.rt = rng;
        this.localEvals = new ArrayList<>(this.n);
        if (this.mode.equals("classification")) {
            this.groupStats = new GroupedClassificationStats();
        } else if (this.mode.equals("regression")) {
            this.groupStats = new GroupedRegressionStats();
        }
    }

    /**
     * The main method to evaluate a model with a given data set
     * This method will also export data on the hard drive
     *
     * @param model the model to evaluate
     * @param insts the instance to use
     * @param lts the catalog encoding the enumerables
     * @param print if we write the results on the hard drive or not
     */
    @Override
    public void evaluateModel(Model model, Instances insts, Catalog lts, boolean print) {
        // For each fold, the bins file receives the ids of that fold's test instances.
        FileWrite.clearFile("bins");
        // Shuffles the caller's list in place, so fold membership depends on the given Random.
        Collections.shuffle(insts, this.rt);
        for (int k = 0; k < this.n; k++) {
            Logging.main.info("Cross validation " + (k + 1) + " / " + this.n + " starts.");
            final Instances train = this.trainCV(insts, this.n, k);
            final Instances test = this.testCV(insts, this.n, k);
            for (Instance inst : test) {
                FileWrite.writeToFile("bins", inst.getId() + ",");
            }
            FileWrite.writeToFile("bins");
            final Model mod = model.clone();
            mod.addToName("_cv" + (k + 1));
            final long t1 = System.currentTimeMillis();
            mod.build(train, lts);
            final long t2 = System.currentTimeMillis();
            // Named after the given model, so every fold writes to the same runtime file; each
            // entry carries the fold's suffixed name.
            FileWrite.writeToFile(model.name() + "_cv_runtime",
                    mod.name() + " training : " + (t2 - t1) + "\n");
            final SimpleEvaluation simpleEval = new SimpleEvaluation(this.mode);
            simpleEval.evaluateModel(mod, test, lts, print);
            // Test folds cover disjoint positions, so the pooled predictions give one result per
            // position across the whole data set.
            this.predictions.putAll(simpleEval.getPredictions());
            this.localEvals.add(simpleEval);
            Logging.main.info("Cross validation " + (k + 1) + " / " + this.n + " finishes.");
        }
        this.stats.computeStats(this.predictions);
        // Grouped statistics come from each fold's own statistics, not from the pooled
        // predictions.
        this.groupStats.computeStats(new ArrayList<>(this.localEvals.stream().map(eval -> eval.getStatistics()).collect(Collectors.toList())));
        if (print) {
            FileWrite.writeToFile(model.name() + "_cv_eval", this.stats.toString());
            FileWrite.writeToFile(model.name() + "_cv_predictions", "Id;Weight;Actual;Predicted\n");
            for (Map.Entry<Instance, Value> ent : this.getPredictions().entrySet()) {
                FileWrite.writeToFile(model.name() + "_cv_predictions", ent.getKey().getId() + ";" + ent.getKey().getWeight() + ";" + ent.getKey().getLabel() + ";" + ent.getValue() + "\n");
            }
        }
    }

    /**
     * This method allows splitting the train instances in cross validation
     *
     * @param insts the instances to split
     * @param folds the number of folds to use
     * @param k the fold id for which we want to extract train instances
     * @return the set of train instances
     */
    public Instances trainCV(Instances insts, int folds, int k) {
        // Exact complement of testCV for the same arguments.
        final Instances res = new Instances();
        for (int i = 0; i < insts.size(); i++) {
            if (folds * (i + 1) <= k * insts.size() || folds * (i + 1) > (k + 1) * insts.size()) {
                res.add(insts.get(i));
            }
        }
        return res;
    }

    /**
     * This method allows splitting the test instances in cross validation
     *
     * @param insts the instances to split
     * @param folds the number of folds to use
     * @param k the fold id for which we want to extract test instances
     * @return the set of test instances
     */
    public Instances testCV(Instances insts, int folds, int k) {
        final Instances res = new Instances();
        // Position i goes to fold k when k*size < folds*(i+1) <= (k+1)*size, using integers to
        // avoid rounding. With 10 instances and 3 folds, the folds hold positions 0-2, 3-5 and
        // 6-9, so sizes differ by at most one.
        for (int i = 0; i < insts.size(); i++) {
            if (folds * (i + 1) > k * insts.size() && folds * (i + 1) <= (k + 1) * insts.size()) {
                res.add(insts.get(i));
            }
        }
        return res;
    }

}
