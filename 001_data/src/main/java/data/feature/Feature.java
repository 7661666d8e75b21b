/*
 * Base of all features: it holds the input type, compares by identity unless a subclass overrides
 * equals(Feature), and rebuilds features from XML.
 */
package data.feature;

import data.Type;
import data.catalog.Catalog;
import data.parameter.NumericShiftFunction;

import org.jdom2.Element;

public abstract class Feature implements Cloneable {
	protected Type typeIn;

	public Type getTypeIn() {
		return typeIn;
	}
	
	public boolean isLink() {
		return false;
	}
	
	public abstract String toString();

	public boolean equals(Object obj) {
		if (obj instanceof Feature) {
			// Routes any Feature to the overload, so subclass overrides of equals(Feature) also
			// serve equals(Object).
			return this.equals((Feature) obj);
		}
		else if (this == obj) return true;
		else return false;
	}
	
	public boolean equals(Feature f) {
		if (this == f) return true;
		else return false;
	}

	/**
	 * Reads the first child of the wrapper. An aggregate becomes a proportion when its function is
	 * named proportion; an attribute is looked up in the catalog by name and, when its kind is 1,
	 * gets its shift from XML. A null wrapper or any other element gives null.
	 */
	public static SingleValueFeature fromXML(Element featEl, Catalog cat) {
		if (featEl != null) {
			Element featElem = featEl.getChildren().get(0);
			if (featElem.getName().equals("aggregate"))
				return "proportion".equals(featElem.getChild("process").getChild("function").getAttributeValue("name")) ? new AggregateFeatureProportion(featElem, cat) : new AggregateFeature(featElem, cat);
			else if (featElem.getName().equals("attribute")) {
				SimpleFeature sf = (SimpleFeature) cat.getFeatureByName(featElem.getAttributeValue("name"));
				if (sf.getTypeOut().getKind() == 1) {
					sf.setShift(NumericShiftFunction.fromXML(featElem.getChild("shift")));
				}
				return sf;
			}
		}
		return null;
	}
}
