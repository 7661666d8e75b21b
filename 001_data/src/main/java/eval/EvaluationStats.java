package eval;

import data.instance.Instance;
import data.value.Value;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class allows storing all the evaluation statistics
 */
public abstract class EvaluationStats {

    /**
     * The statistics
     */
    protected HashMap<String, Object> statistics;

    /**
     * Basic constructor
     */
    public EvaluationStats() {
        super();
        // Subclasses fill this map in computeStats; values may be numbers or per-class maps.
        this.statistics = new HashMap<>();
    }

    /**
     * This method allows computing the statistics from a set of predictions
     *
     * @param predictions the predictions
     */
    public abstract void computeStats(HashMap<Instance, Value> predictions);

    /**
     * This method returns a given statistics
     *
     * @param name the statistics name
     * @return the given statistics
     */
    public Object getStat(String name) {
        // Returns null for a name that was not computed.
        return this.statistics.get(name);
    }

    /**
     * Allows accessing the set of available statistics
     *
     * @return the set of available statistics in the evaluation
     */
    public HashSet<String> getAvailableStats() {
        // Returns a copy, so changing the returned set leaves the statistics untouched.
        return new HashSet<>(this.statistics.keySet());
    }

}
