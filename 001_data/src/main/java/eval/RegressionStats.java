/*
 * Computes regression error and correlation measures from numeric actual and predicted values,
 * using one pass of running sums plus a second pass for the mean absolute deviation of the
 * actuals, and stores them in the inherited statistics map. Every instance counts once; weights
 * are not used.
 */
package eval;

import data.instance.Instance;
import data.value.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allows storing the evaluation statistics for a regression task
 */
public class RegressionStats extends EvaluationStats {

    /**
     * The basic constructor
     */
    public RegressionStats() {
        super();
    }

    @Override
    public void computeStats(HashMap<Instance, Value> predictions) {
        Double sumActual = 0.0;
        Double sumPred = 0.0;
        Double sumAbsErr = 0.0;
        Double sumSqrActual = 0.0;
        Double sumSqrPred = 0.0;
        Double sumSqrErr = 0.0;
        Double sumActualPred = 0.0;
        // With no predictions numInst stays 0, so the mean, mae and rmse become NaN.
        Double numInst = 0.0;
        for (Map.Entry<Instance, Value> ent : predictions.entrySet()) {
            final Double actual = ent.getKey().getLabel().getNumericValue();
            final Double pred = ent.getValue().getNumericValue();
            final Double diff = actual - pred;
            sumActual += actual;
            sumPred += pred;
            sumAbsErr += Math.abs(diff);
            sumSqrActual += actual * actual;
            sumSqrPred += pred * pred;
            sumSqrErr += diff * diff;
            sumActualPred += actual * pred;
            numInst++;
        }
        final Double meanActual = sumActual / numInst;
        Double sumAbsMeanActual = 0.0;
        // Needs meanActual, so it cannot share the first loop; the result is the rae denominator.
        for (Map.Entry<Instance, Value> ent : predictions.entrySet()) {
            sumAbsMeanActual += Math.abs(ent.getKey().getLabel().getNumericValue() - meanActual);
        }
        statistics.put("mae", sumAbsErr / numInst);
        statistics.put("rmse", Math.sqrt(sumSqrErr / numInst));
        // These are sums of squared deviations and cross products, not divided by n: actuals 1 and
        // 3 give 10 - 16/2 = 2.
        final Double varActual = sumSqrActual - (sumActual * sumActual) / numInst;
        final Double varPred = sumSqrPred - (sumPred * sumPred) / numInst;
        final Double varProduct = sumActualPred - (sumActual * sumPred) / numInst;
        // A zero or negative variance product stores 0 instead of dividing by the root of a
        // non-positive number.
        if (varActual * varPred <= 0) {
            statistics.put("pearson", 0.0);
        } else {
            statistics.put("pearson", varProduct / Math.sqrt(varActual * varPred));
        }
        // Zero error gives 0 even when actuals are constant; otherwise constant actuals with some
        // error give NaN.
        if (sumSqrErr == 0) {
            statistics.put("rrse", 0.0);
        } else if (varActual == 0) {
            statistics.put("rrse", Double.NaN);
        } else {
            statistics.put("rrse", Math.sqrt(sumSqrErr / varActual));
        }
        if (sumAbsErr == 0) {
            statistics.put("rae", 0.0);
        } else if (sumAbsMeanActual == 0) {
            statistics.put("rae", Double.NaN);
        } else {
            statistics.put("rae", sumAbsErr / sumAbsMeanActual);
        }
        // r2 equals 1 - SSE/varActual; SSE 0.5 over varActual 2 gives rrse 0.5 and r2 0.75, and a
        // NaN rrse yields a NaN r2.
        final double rrse = (double) statistics.get("rrse");
        statistics.put("r2", 1.0 - rrse * rrse);
    }

    @Override
    public String toString() {
        final StringBuilder res = new StringBuilder();
        for (Map.Entry<String, Object> ent : statistics.entrySet()) {
            res.append(ent.getKey() + " : " + ent.getValue().toString() + "\n");
        }
        return res.toString();
    }

}
