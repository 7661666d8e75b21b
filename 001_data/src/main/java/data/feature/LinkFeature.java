package data.feature;

import data.Type;
import data.catalog.Catalog;
import data.value.Value;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Links between two tables
 */
public class LinkFeature extends BasicFeature {

    /**
     * Constructor for LinkFeature
     *
     * @param n  name of the link
     * @param t1 type of entity 1
     * @param t2 type of entity 2
     */
    public LinkFeature(String n, Type t1, Type t2) {
        super(n, t1, t2);
    }

    /**
     * Always true for this class, so a link can be told apart from an attribute feature.
     */
    public boolean isLink() {
        return true;
    }

    /**
     * Returns the elements linked to the given element
     *
     * @param in  the first element
     * @param cat the catalog
     * @return the second elements
     */
    public ArrayList<Value> getLinkedElements(Value in, Catalog cat) {
        return cat.getLinkedElements(this, in);
    }

    /**
     * Returns this same instance, not a copy.
     */
    @Override
    public LinkFeature clone(){
        return this;
    }

    @Override
    public String toString(){
        return name;
    }

    /**
     * Only the name is written, because a link has no shift to save.
     */
    public Element toXMLElement(){
        Element el = new Element("link");
        el.setAttribute("name", name);

        return el;
    }



}
