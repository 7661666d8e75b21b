/*
 * Scores a partition of labelled examples as the impurity of the whole set minus the size-weighted
 * average impurity of the parts. Each impurity is the sum of the subclass's impurity(p) over the
 * label shares.
 */
package measures.classification;

import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;

import measures.Measure;

// For classification

public abstract class MeasureBase extends Measure{

    public abstract double impurity(double p);

    public double scoreForOnePartition(ArrayList<Instance> ex){
        HashMap<Value,Integer> repartition=new HashMap<Value,Integer>();

        int total=ex.size();

        // Build repartition histogram
        for(Instance inst:ex){
            // Labels are HashMap keys, so identical classes are counted together only if Value's
            // equals and hashCode agree.
            if(!repartition.containsKey(inst.getLabel())){
                repartition.put(inst.getLabel(),0);
            }
            repartition.put(inst.getLabel(),repartition.get(inst.getLabel())+1);
        }

        double res=0.0;

        // An empty list has no shares to divide by and scores 0.
        if(total>0){
            for(Integer k:repartition.values()){
                double p=((double)k)/total;
                res+=impurity(p);
            }
            return res;
        }
        else{
            return res;
        }
    }

    /**
     * Worked example with Gini, parts {A,A} and {A,B}: the whole set has shares .75 and .25,
     * giving .375. The parts score 0 and .5, with weighted average (2·0+2·.5)/4=.25. The result is
     * .375-.25=.125.
     */
    public double score(ArrayList<Instances> examplesPartitioned){
        ArrayList<Instance> examplesWhole=new ArrayList<Instance>();
        int totalWhole=0;

        double res=0.0;

        for(Instances exPart : examplesPartitioned){
            examplesWhole.addAll(exPart);
            if(!exPart.isEmpty()){
                res-=exPart.size()*scoreForOnePartition(exPart);
            }
            totalWhole+=exPart.size();
        }

        // If every part is empty, totalWhole is 0 and 0.0/0 yields NaN.
        res/=totalWhole;

        res+=scoreForOnePartition(examplesWhole);

        return res;
    }
}
