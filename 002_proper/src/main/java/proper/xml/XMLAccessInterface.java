package proper.xml;

/**
 * Interface for classes that can handle an XML representation.
 * 
 * 
 */
public interface XMLAccessInterface {

	/**
	 * Returns an XML element representation of this object.
	 * 
	 * @return the XML element representation
	 */
	public Element toXML();

	/**
	 * Takes an XML element representation and sets all properties according to
	 * the values from the XML.
	 * 
	 * @param node
	 *            the XML representation to overtake
	 */
	public void fromXML(Element node);

}
