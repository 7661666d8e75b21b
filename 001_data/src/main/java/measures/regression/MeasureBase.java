/*
 * Scores a regression partition as the spread of all labels minus the size-weighted average spread
 * of each part. Subclasses define the spread.
 */
package measures.regression;

import data.instance.Instances;

import java.util.ArrayList;

import measures.Measure;

// For regression

public abstract class MeasureBase extends Measure{

    public abstract double scoreForOnePartition(Instances ex);

    public double score(ArrayList<Instances> examplesPartitioned){
        Instances examplesWhole=new Instances();
        int totalWhole=0;

        double res=0.0;

        for(Instances exPart:examplesPartitioned){
            examplesWhole.addAll(exPart);
            if(!exPart.isEmpty()){
                // Empty parts add nothing to the weighted sum.
                res-=exPart.size()*scoreForOnePartition(exPart);
            }
            totalWhole+=exPart.size();
        }

        // If every part is empty, totalWhole is 0 and the division gives NaN.
        res/=totalWhole;

        res+=scoreForOnePartition(examplesWhole);

        return res;
    }

}
