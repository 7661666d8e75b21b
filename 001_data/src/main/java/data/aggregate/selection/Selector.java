/*
 * Contract for a selection step: map one value to a stream of values through the catalog, and
 * serialize itself to XML.
 */
package data.aggregate.selection;

import data.ComplexObject;
import data.catalog.Catalog;
import data.value.Value;

import java.util.stream.Stream;

import org.jdom2.Element;

public interface Selector extends ComplexObject {
	public abstract Stream<Value> select(Value val, Catalog cat);
	public abstract Element toXMLElement();
}
