/*
 * Records one split: the condition tested, its score, and the three instance groups it produced
 * (left, right, and those with no value), plus their union. The XML constructor rebuilds only the
 * condition, leaving the groups empty and the score NaN. toXMLElement writes only the condition,
 * so a round trip keeps the condition but not the data or the score. Applying the split and
 * initialising or deploying shifts are all delegated to the condition.
 */
package model;

import data.catalog.Catalog;
import data.condition.Condition;
import data.condition.FilterFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;

import model.inference.ConditionApplication;

import org.jdom2.Element;

// Simple class to represent a split of data - one condition on a feature, two or three partitions of data

public class NodeSplit{

    private FilterFeature splitCondition;
    private double score;
    private Instances allInstances;
    private Instances left;
    private Instances right;
    private Instances noValue;

    public NodeSplit(Instances l, Instances r, Instances n, FilterFeature ff, double s){
        this.left=l;
        this.right=r;
        this.noValue=n;
        // The union is built once here in the order left, right, noValue.
        this.allInstances=new Instances(left);
        this.allInstances.addAll(right);
        this.allInstances.addAll(noValue);
        this.score=s;
        this.splitCondition=ff;
    }

    public NodeSplit(Element splEl,Catalog cat){
        // The condition read from XML must be a FilterFeature; any other Condition type throws
        // ClassCastException at this cast.
        this(new Instances(),new Instances(),new Instances(),(FilterFeature) Condition.fromXML(splEl.getChild("condition"),cat),Double.NaN);
    }

    public String toString(){
        String repartition=new String();
        // Example output: "Left-Right-NoValue : 5-3-0".
        repartition="Left-Right-NoValue : "+left.size()+"-"+right.size()+"-"+noValue.size();
        return this.splitCondition.toString()+"\n"+repartition+"\n"+"Score : "+this.score;
    }

    /**
     * The result comes straight from the condition's apply.
     */
    public ConditionApplication apply(Instance id,Catalog cat){
        return splitCondition.apply(id,cat);
    }

    public Instances getLeft(){
        return this.left;
    }

    public Instances getRight(){
        return this.right;
    }

    public Instances getNoValue(){
        return this.noValue;
    }

    public Instances getAllInstances(){
        return this.allInstances;
    }

    public double getScore(){
        return this.score;
    }

    public FilterFeature getSplitCondition(){
        return this.splitCondition;
    }

    public Element toXMLElement(){
        Element el=new Element("split");
        el.addContent(this.splitCondition.toXMLElement());
        return el;
    }

    /**
     * The values are passed unchanged to the condition, which owns the shift state.
     */
    public void initShifts(ArrayList<Value> vals,Catalog cat){
        this.splitCondition.initShifts(vals,cat);
    }

    public void deployShifts(ArrayList<Value> vals,Catalog cat){
        this.splitCondition.deployShifts(vals,cat);
    }
}
