/*
 * Abstract prediction distribution for a tree node, with the classification or regression subclass
 * chosen by fromXML from the element's type attribute. Subclasses record the instances passed to
 * init in originalDistribution.
 */
package model.distribution;

import data.instance.Instances;
import data.value.Value;

import java.util.HashMap;
import java.util.HashSet;

import org.jdom2.Element;

public abstract class Distribution implements Cloneable {
	protected Instances originalDistribution;
	
	public Distribution(){
		originalDistribution=new Instances();
	}
	
	public abstract void init(Instances distr);

	public abstract boolean canPredict();

	public abstract Value predict();
	
	public abstract Distribution clone();
	
	public abstract HashSet<Value> predictMajority();
	
	/**
	 * The default gives null; ClassDistribution overrides it with smoothed class probabilities.
	 */
	public HashMap<Value,Double> probabilities(HashSet<Value> classes){
		return null;
	}

	public abstract Element toXMLElement();
	
	public static Distribution fromXML(Element distrEl) {
		// Any other type value yields null.
		if(distrEl.getAttributeValue("type").equals("classification"))
			return new ClassDistribution(distrEl);
		else if(distrEl.getAttributeValue("type").equals("regression"))
			return new NumericDistribution(distrEl);
		else
			return null;
	}
}
