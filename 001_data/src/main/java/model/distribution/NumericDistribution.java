/*
 * Regression distribution that predicts the weighted mean of instance labels. toXMLElement writes
 * each original label value, and the XML constructor rebuilds instances from those values and
 * reruns init, so the mean is recomputed on load.
 */
package model.distribution;

import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.HashSet;

import org.jdom2.Element;

public class NumericDistribution extends Distribution {
	private Value prediction;
	
	public NumericDistribution(){
		
	}
	
	public NumericDistribution(Element distrEl) {
		int count=0;
		Instances distr=new Instances();
		for(Element valEl:distrEl.getChildren("value")){
			// Each stored value becomes a label, paired with a running number 0, 1, 2 as the first
			// argument.
			distr.add(new Instance(new Value(String.valueOf(count++)),
												new Value(new Double(valEl.getAttributeValue("val")))));
		}
		init(distr);
	}

	public void init(Instances distr) {
		originalDistribution.addAll(distr);
		// Example: labels 2 and 4 with weights 1 and 3 give (2+12)/4=3.5; an empty set gives NaN,
		// which canPredict reports as false.
		if(!distr.isEmpty()){
			double pred=0,w=0;
			for(Instance inst:distr){
				pred+=inst.getWeight()*inst.getLabel().getNumericValue();
				w+=inst.getWeight();
			}
			pred/=w;
			prediction=new Value(Double.valueOf(pred));
		}else
			prediction=new Value(Double.valueOf(Double.NaN));
	}

	public Value predict() {
		return prediction;
	}

	public boolean canPredict() {
		return !prediction.getNumericValue().isNaN();
	}

	/**
	 * Returns an empty, uninitialised instance, not a copy.
	 */
	public Distribution clone() {
		return new NumericDistribution();
	}

	public HashSet<Value> predictMajority() {
		HashSet<Value> res=new HashSet<Value>();
		res.add(prediction);
		return res;
	}

	public String toString() {
		return new StringBuilder("[").append(prediction.toString()).append("]").toString();
	}
	
	@Override
	public Element toXMLElement() {
		Element el=new Element("distribution");
		el.setAttribute("type","regression");
		for(Instance inst:originalDistribution){
			Element ch=new Element("value");
			ch.setAttribute("val", inst.getLabel().getStringValue());
			el.addContent(ch);
		}
		return el;
	}

}
