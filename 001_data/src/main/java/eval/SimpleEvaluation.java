/*
 * Runs a model over given instances, keeps each prediction keyed by its instance, computes
 * statistics for the task type chosen in the constructor, and optionally writes the model and
 * results to files.
 */
package eval;

import data.catalog.Catalog;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.io.IOException;
import java.util.Map;

import model.Model;

import util.FileWrite;

/**
 * This class allows handling an evaluation of a given model
 */
public class SimpleEvaluation extends Evaluation {

    /**
     * Main constructor
     *
     * @param modeName the type of task
     */
    public SimpleEvaluation(String modeName) {
        super(modeName);
    }

    @Override
    public void evaluateModel(Model model, Instances insts, Catalog lts, boolean print) {
        // Predictions accumulate in the inherited map, so a second call adds to the first and the
        // statistics cover every entry stored so far.
        for (Instance inst : insts) {
            this.predictions.put(inst, model.classify(inst, lts));
        }
        this.stats.computeStats(this.predictions);
        if (print) {
            // An XML export failure is printed and the remaining files are still written.
            try {
                model.exportXML(model.name() + ".xml");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            FileWrite.writeToFile(model.name(), model.toString());
            FileWrite.writeToFile(model.name() + "_eval", this.stats.toString());
            FileWrite.writeToFile(model.name() + "_predictions", "Id;Weight;Actual;Predicted\n");
            for (Map.Entry<Instance, Value> ent : this.getPredictions().entrySet()) {
                FileWrite.writeToFile(model.name() + "_predictions", ent.getKey().getId() + ";" + ent.getKey().getWeight() + ";" + ent.getKey().getLabel() + ";" + ent.getValue() + "\n");
            }
        }
    }

}
