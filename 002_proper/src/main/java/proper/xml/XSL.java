package proper.xml;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies an XSL stylesheet to XML data with the JDK's javax.xml.transform.
 * 
 * 
 */
public class XSL {
	/**
	 * Transforms the XML data with the XSL stylesheet and returns the output. 
	 * 
	 * @param xml
	 *            the stream to read the XML data from
	 * @param xsl
	 *            the stream to read the XSL stylesheet from
	 * @return the output of the transformation
	 * @throws Exception
	 *             if the stylesheet or the data cannot be read or transformed
	 */
	public static String transform(Reader xml, Reader xsl) throws Exception {
		javax.xml.transform.Transformer transformer;
		StringWriter writer;

		transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
		writer = new StringWriter();
		transformer.transform(new StreamSource(xml), new StreamResult(writer));

		return writer.toString();
	}
}
