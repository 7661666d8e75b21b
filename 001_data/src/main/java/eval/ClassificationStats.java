/*
 * Builds a weighted confusion matrix from instance-to-prediction pairs and derives overall and
 * per-class classification measures from it, storing them in the inherited statistics map.
 * computeStats must run before printConfusionMatrix or toString, because both read the matrix it
 * creates and the field is null until then. Overall values are stored as Double and per-class
 * measures as maps from class value to Double; toString prints the matrix followed by every stored
 * entry.
 */
package eval;

import data.instance.Instance;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class allows storing all of the evaluation statistics for
 * a classification problem
 */
public class ClassificationStats extends EvaluationStats {

    /**
     * The confusion matrix, indexed by predicted class then actual class
     */
    private HashMap<Value, HashMap<Value, Double>> confusionMatrix;

    /**
     * Basic constructor
     */
    public ClassificationStats() {
        super();
    }

    /**
     * This method allows computing evaluation statistics from a given prediction set
     * The statistics are stored in the statistics map
     *
     * @param predictions the predictions
     */
    @Override
    public void computeStats(HashMap<Instance, Value> predictions) {
        // The matrix is rebuilt on each call, so a second call discards the previous one, while
        // statistics entries are overwritten key by key.
        this.confusionMatrix = new HashMap<>();
        final HashSet<Value> classes = new HashSet<>();
        // The class set is the union of actual labels and predicted values, so every value on
        // either side gets both a row and a column and the matrix lookups below always find a
        // cell.
        classes.addAll(predictions.keySet().stream().map(inst -> inst.getLabel()).collect(Collectors.toSet()));
        classes.addAll(predictions.values());
        final HashMap<Value, Double> actualCount = new HashMap<>();
        final HashMap<Value, Double> predictedCount = new HashMap<>();
        final HashMap<Value, Double> tnr = new HashMap<>();
        final HashMap<Value, Double> tpr = new HashMap<>();
        final HashMap<Value, Double> fpr = new HashMap<>();
        final HashMap<Value, Double> fnr = new HashMap<>();
        final HashMap<Value, Double> npv = new HashMap<>();
        final HashMap<Value, Double> ppv = new HashMap<>();
        final HashMap<Value, Double> fomr = new HashMap<>();
        final HashMap<Value, Double> fdr = new HashMap<>();
        final HashMap<Value, Double> fmeasure = new HashMap<>();
        final HashMap<Value, Double> plr = new HashMap<>();
        final HashMap<Value, Double> nlr = new HashMap<>();
        final HashMap<Value, Double> dor = new HashMap<>();
        final HashMap<Value, Double> diagonal = new HashMap<>();
        // Every cell and per-class counter starts at 0.0 so later updates always add to an
        // existing entry.
        for (Value val1 : classes) {
            final HashMap<Value, Double> toAdd = new HashMap<>();
            for (Value val2 : classes) {
                toAdd.put(val2, 0.0);
            }
            this.confusionMatrix.put(val1, toAdd);
            actualCount.put(val1, 0.0);
            predictedCount.put(val1, 0.0);
            tnr.put(val1, 0.0);
            tpr.put(val1, 0.0);
            fpr.put(val1, 0.0);
            fnr.put(val1, 0.0);
            npv.put(val1, 0.0);
            ppv.put(val1, 0.0);
            fomr.put(val1, 0.0);
            fdr.put(val1, 0.0);
            diagonal.put(val1, 0.0);
        }
        for (Map.Entry<Instance, Value> pred : predictions.entrySet()) {
            // Adds the instance weight, not 1, to the cell indexed by predicted value then actual
            // label; an instance of weight 2.0 with actual a and predicted b adds 2.0 to
            // confusionMatrix[b][a].
            this.confusionMatrix.get(pred.getValue()).put(pred.getKey().getLabel(), this.confusionMatrix.get(pred.getValue()).get(pred.getKey().getLabel()) + pred.getKey().getWeight());
        }
        double sum = 0;
        double sumDiag = 0;
        // One pass gives row totals (predictedCount), column totals (actualCount), the diagonal
        // and the grand total.
        for (Value pred : this.confusionMatrix.keySet()) {
            for (Value actual : this.confusionMatrix.get(pred).keySet()) {
                final double elem = this.confusionMatrix.get(pred).get(actual);
                actualCount.put(actual, actualCount.get(actual) + elem);
                predictedCount.put(pred, predictedCount.get(pred) + elem);
                sum += elem;
                if (pred.equals(actual)) {
                    diagonal.put(pred, elem);
                    sumDiag += elem;
                }
            }
        }
        // With no predictions sum is 0, so these ratios become NaN by double division.
        this.statistics.put("accuracy", sumDiag / sum);
        // Square root of accuracy times error rate divided by total. For example, 8 correct out of
        // 10 gives sqrt(8*2/1000) = sqrt(0.016), about 0.126.
        this.statistics.put("stderr", Math.sqrt(sumDiag * (sum - sumDiag) / (sum * sum * sum)));
        this.statistics.put("error-rate", (sum - sumDiag) / sum);
        this.statistics.put("correct", sumDiag);
        this.statistics.put("incorrect", sum - sumDiag);
        this.statistics.put("total", sum);
        // Each class is treated one against the rest: TP is its diagonal cell, FP is predicted
        // minus TP, FN is actual minus TP, TN is sum plus TP minus actual minus predicted. With
        // sum 10, actual 4, predicted 5 and TP 3 this gives FP 2, FN 1, TN 4, so tpr 0.75, fpr
        // 2/6, tnr 4/6, ppv 0.6 and fnr 0.25.
        double chanceAgreement = 0;
        for (Value val : this.confusionMatrix.keySet()) {
            chanceAgreement += actualCount.get(val) * predictedCount.get(val);
            // A class with zero actual or predicted weight gives 0/0 here and in the ratios that
            // follow, which stores NaN rather than failing.
            tpr.put(val, diagonal.get(val) / actualCount.get(val));
            fpr.put(val, (predictedCount.get(val) - diagonal.get(val)) / (sum - actualCount.get(val)));
            fnr.put(val, (actualCount.get(val) - diagonal.get(val)) / actualCount.get(val));
            tnr.put(val, (sum + diagonal.get(val) - actualCount.get(val) - predictedCount.get(val)) / (sum - actualCount.get(val)));
            ppv.put(val, diagonal.get(val) / predictedCount.get(val));
            fdr.put(val, (predictedCount.get(val) - diagonal.get(val)) / predictedCount.get(val));
            fomr.put(val, (actualCount.get(val) - diagonal.get(val)) / (sum - predictedCount.get(val)));
            npv.put(val, (sum + diagonal.get(val) - actualCount.get(val) - predictedCount.get(val)) / (sum - predictedCount.get(val)));
            // Harmonic mean of ppv and tpr; the example above gives 0.9/1.35, about 0.667, then
            // plr 0.75/(1/3) = 2.25, nlr 0.25/(2/3) = 0.375 and dor 6.
            fmeasure.put(val, 2 * ppv.get(val) * tpr.get(val) / (ppv.get(val) + tpr.get(val)));
            plr.put(val, tpr.get(val) / fpr.get(val));
            nlr.put(val, fnr.get(val) / tnr.get(val));
            dor.put(val, plr.get(val) / nlr.get(val));
        }
        this.statistics.put("tpr", tpr);
        this.statistics.put("fpr", fpr);
        this.statistics.put("fnr", fnr);
        this.statistics.put("tnr", tnr);
        this.statistics.put("ppv", ppv);
        this.statistics.put("fdr", fdr);
        // The false omission rate is stored under the key "for".
        this.statistics.put("for", fomr);
        this.statistics.put("npv", npv);
        this.statistics.put("f-measure", fmeasure);
        this.statistics.put("plr", plr);
        this.statistics.put("nlr", nlr);
        this.statistics.put("dor", dor);
        // Dividing by the squared total turns the summed actual-times-predicted products into
        // expected chance agreement; kappa is observed minus chance over one minus chance, so
        // accuracy 0.8 with chance 0.5 gives 0.6.
        chanceAgreement /= (sum * sum);
        this.statistics.put("kappa", ((sumDiag / sum) - chanceAgreement) / (1 - chanceAgreement));
    }

    /**
     * This method allows printing the confusion matrix in a pretty way
     *
     * @return the confusion matrix in a string to be printed
     */
    public String printConfusionMatrix() {
        final StringBuilder res = new StringBuilder();
        // The minimum width is 3, the length of the A\P corner label; it grows to the longest
        // class name or cell text.
        int maxDigits = 3;
        final ArrayList<Value> classes = new ArrayList<>(this.confusionMatrix.keySet());
        for (Value val1 : this.confusionMatrix.keySet()) {
            if (val1.getStringValue().length() > maxDigits) {
                maxDigits = val1.getStringValue().length();
            }
            for (Value val2 : this.confusionMatrix.get(val1).keySet()) {
                if (Double.toString(this.confusionMatrix.get(val1).get(val2)).length() > maxDigits) {
                    maxDigits = Double.toString(this.confusionMatrix.get(val1).get(val2)).length();
                }
            }
        }
        // Pads the corner so the header lines up with the maxDigits-wide columns.
        for (int i = 0; i < maxDigits - 3; i++) {
            res.append(" ");
        }
        res.append("A\\P|");
        // Column headers are predicted values and row headers actual labels, both in the same key
        // order taken from the matrix.
        for (Value val : classes) {
            res.append(val.getStringValue());
            for (int i = val.getStringValue().length(); i < maxDigits; i++) {
                res.append(" ");
            }
            res.append("|");
        }
        res.append("\n");
        // Each cell is maxDigits characters plus a bar, with one extra column for the row labels;
        // two classes at width 3 give 12 dashes.
        final int width = (maxDigits + 1) * (this.confusionMatrix.size() + 1);
        for (int i = 0; i < width; i++) {
            res.append("-");
        }
        res.append("\n");
        for (Value val2 : classes) {
            res.append(val2.getStringValue());
            for (int i = val2.getStringValue().length(); i < maxDigits; i++) {
                res.append(" ");
            }
            res.append("|");
            for (Value val1 : classes) {
                // Row is actual label val2 and column is predicted value val1, matching the
                // predicted-then-actual indexing of the matrix.
                final Double elem = this.confusionMatrix.get(val1).get(val2);
                res.append(elem.toString());
                for (int i = elem.toString().length(); i < maxDigits; i++) {
                    res.append(" ");
                }
                res.append("|");
            }
            res.append("\n");
            for (int i = 0; i < width; i++) {
                res.append("-");
            }
            res.append("\n");
        }
        return res.toString();
    }

    @Override
    public String toString() {
        final StringBuilder res = new StringBuilder();
        res.append(this.printConfusionMatrix());
        res.append("\n");
        // Per-class entries are maps, so they print in the map's own text form.
        for (Map.Entry<String, Object> ent : this.statistics.entrySet()) {
            res.append(ent.getKey() + " : " + ent.getValue().toString() + "\n");
        }
        return res.toString();
    }

}
