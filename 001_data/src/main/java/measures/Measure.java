package measures;

import data.instance.Instances;

import java.util.ArrayList;

// Basic entity to compute a score associated to the partition of a set of examples

public abstract class Measure{

    /**
     * Bounds set by each subclass constructor. Subclasses that set neither, such as MinClass, keep
     * 0.0 for both.
     */
    protected double min;
    protected double max;

    public double getMin(){
        return this.min;
    }
    public double getMax(){
        return this.max;
    }

    /**
     * One entry per branch of a split. Higher means a better split.
     */
    public abstract double score(ArrayList<Instances> examplesPartitioned);
}
