/*
 * Holds the prediction of one tree path; it ignores the instance and answers from its own
 * distribution. Through Node, it falls back to the nearest ancestor whose distribution can
 * predict.
 */
package model.tree;

import data.catalog.Catalog;
import data.instance.Instance;
import data.value.Value;

import java.util.HashMap;
import java.util.HashSet;

import model.distribution.Distribution;

import org.jdom2.Element;

public class Leaf extends Node {

	public Leaf(Distribution distr, int d) {
		this.distribution = distr;
		this.depth = d;
	}

	public Leaf(Element rootEl, int d) {
		this(Distribution.fromXML(rootEl.getChild("distribution")), d);
	}

	@Override
	public Value classify(Instance id, Catalog cat) {
		return predict();
	}

	@Override
	protected String toStringRec(int t){
		String res = "";
		for(int i=0; i<t; i++) res+="\t";
		res+=distribution.toString()+"\n";
		return res;
	}

	@Override
	public HashSet<Value> classifyMajority(Instance inst, Catalog cat) {
		return predictMajority();
	}

	@Override
	public HashMap<Value, Double> classifyProbabilities(Instance inst, Catalog cat) {
		// Probabilities are taken over every output value of the catalog's class feature, not only
		// over values seen at this leaf.
		return predictProbabilities(cat.getClassFeature().getTypeOut().getValues());
	}

	@Override
	public Element toXMLElement() {
		// Matches the "leaf" name that Node.fromXML dispatches on.
		Element el = new Element("leaf");
		el.addContent(distribution.toXMLElement());
		return el;
	}

}
