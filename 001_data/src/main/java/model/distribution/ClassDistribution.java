/*
 * Class-label distribution for a tree node: it sums instance weights per label, keeps every label
 * tied for the largest sum, and predicts one of them. It is built either by init from instances or
 * from an XML element as written by toXMLElement, which stores each label with its summed weight.
 * probabilities gives add-one smoothed estimates over a supplied class set.
 */
package model.distribution;

import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jdom2.Element;

import util.GlobalRandom;

public class ClassDistribution extends Distribution {
	private HashMap<Value,Double> counts;
	/**
	 * Every label whose count equals the maximum; empty only when no labels were seen.
	 */
	private ArrayList<Value> majority;
	
	public ClassDistribution(){}
	
	public ClassDistribution(Element distrEl){
		counts=new HashMap<Value,Double>();
		majority=new ArrayList<Value>();
		// Starting at -1 lets the first label, even with count 0, set the maximum.
		double maxCount=-1;
		for(Element valEl:distrEl.getChildren("value")){
			Value clVal=new Value(valEl.getAttributeValue("val"));
			Double cnt=new Double(valEl.getAttributeValue("count"));
			counts.put(clVal,cnt);
			if(cnt>=maxCount){
				if(cnt>maxCount){
					majority.clear();
					maxCount=cnt;
				}
				majority.add(clVal);
			}
		}
	}
	
	public void init(Instances distr) {
		originalDistribution.addAll(distr);
		counts=new HashMap<Value,Double>();
		for(Instance inst:distr){
			Value val=inst.getLabel();
			if(!counts.containsKey(val))
				counts.put(val,0.);
			counts.put(val, counts.get(val)+inst.getWeight());
		}
		majority=new ArrayList<Value>();
		double maxCount=-1;
		for(Map.Entry<Value,Double> ent:counts.entrySet()){
			if(ent.getValue()>=maxCount){
				if(ent.getValue()>maxCount){
					maxCount=ent.getValue();
					majority.clear();
				}
				majority.add(ent.getKey());
			}
		}
	}

	/**
	 * With ties, picks one label at random through the shared global generator, so repeated calls
	 * may differ.
	 */
	public Value predict() {
		if(!canPredict())
			return null;
		else if(majority.size()==1)
			return majority.get(0);
		else
			return majority.get(GlobalRandom.instance().nextInt(majority.size()));
	}

	public boolean canPredict() {
		return !majority.isEmpty();
	}

	/**
	 * Returns a fresh, empty distribution rather than a copy; init must run before it can predict.
	 */
	public Distribution clone() {
		return new ClassDistribution();
	}

	public String toString() {
		StringBuilder sb=new StringBuilder("[");
		for(Map.Entry<Value,Double> cnt:counts.entrySet()){
			sb.append(cnt.getKey().toString()+":"+cnt.getValue()+" ");
		}
		sb.append("]");
		return sb.toString();
	}

	public HashSet<Value> predictMajority() {
		return new HashSet<Value>(majority);
	}
	
	@Override
	public HashMap<Value,Double> probabilities(HashSet<Value> classes){
		HashMap<Value,Double> res=new HashMap<Value,Double>();
		double sw=classes.size();
		for(Double s:counts.values())
			sw+=s;
		for(Value cl:classes)
			res.put(cl, (1+(counts.containsKey(cl)?counts.get(cl):0))/sw);
		return res;
	}

	@Override
	public Element toXMLElement() {
		Element el=new Element("distribution");
		el.setAttribute("type","classification");
		for(Map.Entry<Value,Double> ent:counts.entrySet()){
			Element ch=new Element("value");
			ch.setAttribute("val", ent.getKey().getStringValue());
			ch.setAttribute("count", ent.getValue().toString());
			el.addContent(ch);
		}
		return el;
	}
	
}
