package eval;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class allows to approximate the distribution of different measures for regression performance evaluation
 */
public class GroupedRegressionStats extends GroupedEvaluationStats {

    /**
     * The main constructor
     */
    public GroupedRegressionStats() {
        super();
    }

    /**
     * This method allows to compute the statistics from a set of simple statistics
     *
     * @param stats the statistics
     */
    @Override
    public void computeStats(ArrayList<EvaluationStats> stats) {
        double s0 = 0.0;
        double s1 = 0.0;
        double s2 = 0.0;
        for (EvaluationStats stat : stats) {
            // Every entry must hold a Double under "rmse"; a missing value fails on unboxing.
            final double val = (double) stat.getStat("rmse");
            s0++;
            s1 += val;
            s2 += val * val;
        }
        this.averages.put("rmse", s1 / s0);
        // Population standard deviation; the clamp keeps rounding from passing a negative to sqrt.
        // Values 0.8 and 0.9 give sqrt(0.01/4) = 0.05.
        this.stddevs.put("rmse", (s0 * s2 - s1 * s1 <= 0) ? 0 : Math.sqrt((s0 * s2 - s1 * s1) / (s0 * s0)));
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
