package eval;

import data.catalog.Catalog;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.HashMap;

import model.Model;

/**
 * This class allows handling an entire evaluation pipeline for a given model
 */
public abstract class Evaluation {

    /**
     * The type of task to evaluate
     */
    protected String mode;

    /**
     * The evaluation statistics
     */
    protected EvaluationStats stats;

    /**
     * The predictions
     */
    protected HashMap<Instance, Value> predictions;

    /**
     * Basic constructor
     *
     * @param modeName the type of task
     */
    public Evaluation(String modeName) {
        // Only "classification" and "regression" create stats; any other mode leaves it null.
        this.mode = modeName;
        // Keyed by instance, so a second prediction for an equal instance replaces the first.
        this.predictions = new HashMap<>();
        if (this.mode.equals("classification")) {
            this.stats = new ClassificationStats();
        } else if (this.mode.equals("regression")) {
            this.stats = new RegressionStats();
        }
    }

    /**
     * The main method to evaluate a model with a given data set
     *
     * @param model the model to evaluate
     * @param insts the instance to use
     * @param lts the catalog encoding the enumerables
     * @param print if we write the results on the hard drive or not
     */
    public abstract void evaluateModel(Model model, Instances insts, Catalog lts, boolean print);

    /**
     * This method allows to get the statistics
     *
     * @return the evaluation statistics
     */
    public EvaluationStats getStatistics() {
        return this.stats;
    }

    /**
     * This method returns the stored predictions for the evaluated model
     *
     * @return the predictions
     */
    public HashMap<Instance, Value> getPredictions() {
        // Returns the field itself, so callers that change the map change these stored
        // predictions.
        return this.predictions;
    }

}
