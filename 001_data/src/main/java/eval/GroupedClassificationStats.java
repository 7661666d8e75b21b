package eval;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class allows to approximate the distribution of different measures for classification performance evaluation
 */
public class GroupedClassificationStats extends GroupedEvaluationStats {

    /**
     * The basic constructor
     */
    public GroupedClassificationStats() {
        super();
    }

    /**
     * This method allows to compute the statistics from a set of simple statistics
     *
     * @param stats the simple statistics
     */
    @Override
    public void computeStats(ArrayList<EvaluationStats> stats) {
        double s0 = 0.0;
        double s1 = 0.0;
        double s2 = 0.0;
        for (EvaluationStats stat : stats) {
            // Every entry must hold a Double under "accuracy"; a missing value fails on unboxing.
            final double val = (double) stat.getStat("accuracy");
            s0++;
            s1 += val;
            s2 += val * val;
        }
        this.averages.put("accuracy", s1 / s0);
        // Population standard deviation; the clamp keeps rounding from passing a negative to sqrt.
        // Accuracies 0.8 and 0.9 give sqrt(0.01/4) = 0.05. An empty list gives average NaN and
        // deviation 0.
        this.stddevs.put("accuracy", (s0 * s2 - s1 * s1 <= 0) ? 0 : Math.sqrt((s0 * s2 - s1 * s1) / (s0 * s0)));
    }

    @Override
    public String toString() {
        final StringBuilder res = new StringBuilder();
        for (Map.Entry<String, Object> ent : this.averages.entrySet()) {
            res.append(ent.getKey() + ";" + ent.getValue().toString() + ";" + this.stddevs.get(ent.getKey()).toString() + "\n");
        }
        return res.toString();
    }

}
