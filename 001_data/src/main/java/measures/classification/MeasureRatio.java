/*
 * Normalises a MeasureBase score by the split information of the partition. The split information
 * applies the same impurity function to each part's share of all examples.
 */
package measures.classification;

import data.instance.Instances;

import java.util.ArrayList;

import measures.Measure;

public abstract class MeasureRatio extends Measure{

    private MeasureBase measure;

    public MeasureRatio(MeasureBase measureBase){
        this.measure=measureBase;
    }

    public double splitInfo(ArrayList<Instances> exPartitioned){
        double totalWhole=0.0;

        for(int i=0; i< exPartitioned.size(); i++){
            totalWhole+=exPartitioned.get(i).size();
        }

        double res=0.0;

        // Example with Gini and part sizes 3 and 1: 0.75·0.25 + 0.25·0.75 = 0.375.
        for(int i=0; i< exPartitioned.size(); i++){
            double p=(exPartitioned.get(i).size())/totalWhole;
            res+=measure.impurity(p);
        }

        return res;
    }

    public double score(ArrayList<Instances> exPartitioned){
        double res=0.0;
        double spi=splitInfo(exPartitioned);
        // A zero split information, as with a single non-empty part, yields 0 rather than a
        // division. A NaN split information, from all parts being empty, also fails this test and
        // yields 0.
        if(spi>0.0){
            res=measure.score(exPartitioned)/spi;
        }
        return res;
    }
}
