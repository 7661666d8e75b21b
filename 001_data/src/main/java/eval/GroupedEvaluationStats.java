package eval;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class allows handling clusters of evaluation statistics (based on their average value)
 */
public abstract class GroupedEvaluationStats {

    /**
     * The average values for the statistics
     */
    protected HashMap<String, Object> averages;

    /**
     * The standard deviations for the statistics
     */
    protected HashMap<String, Object> stddevs;

    /**
     * The basic constructor
     */
    public GroupedEvaluationStats() {
        super();
        // Both maps share statistic names. Subclass toString methods read the deviation for every
        // average key, so each name must be put in both.
        this.averages = new HashMap<>();
        this.stddevs = new HashMap<>();
    }

    /**
     * This method allows to compute grouped statistics from a set of Evaluation statistics
     *
     * @param stats the list of simple statistics
     */
    public abstract void computeStats(ArrayList<EvaluationStats> stats);

    /**
     * This method allows to access the average value of a statistics
     *
     * @param name the statistics name
     * @return the average value
     */
    public Object getAverageStat(String name) {
        // Null when no statistic of that name was computed.
        return this.averages.get(name);
    }

    /**
     * This method allows to access the standard deviation value of a statistics
     *
     * @param name the statistics name
     * @return the standard deviation
     */
    public Object getStddevStat(String name) {
        return this.stddevs.get(name);
    }

}
