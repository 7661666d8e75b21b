package proper.xml;

/**
 * Converts text to and from the XML-conforming form used for attribute values
 * and element contents: the characters &amp; &lt; &gt; &quot; and ' are
 * written as the entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; and
 * &amp;apos;. fromXML is the exact inverse of toXML; null stays null.
 * 
 * 
 */
public class Transformer {
	/**
	 * Returns the given string with &amp; &lt; &gt; &quot; and ' replaced by
	 * their entities. 
	 * 
	 * @param s
	 *            the string to convert, can be null
	 * @return the XML-conforming string, or null if s is null
	 */
	public static String toXML(String s) {
		if (s == null)
			return null;
		// "&" first, so the "&" of the other entities is not replaced again
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Returns the given XML-conforming string with the entities of toXML
	 * replaced by their characters. 
	 * 
	 * @param s
	 *            the string to convert, can be null
	 * @return the plain string, or null if s is null
	 */
	public static String fromXML(String s) {
		if (s == null)
			return null;
		// "&amp;" last, so a literal "&lt;" (written "&amp;lt;") is not turned into "<"
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
