package proper.xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import proper.util.ProperVector;

/**
 * Simple SAX based XML parser that builds a tree of Elements.
 * 
 * 
 */
public class Parser extends DefaultHandler {
	// vars
	private String pi; // XML processing instruction
	private Element root; // the root node of the document
	private boolean validate;
	private String content;
	private Stack current;
	private Vector errors; // contains the errors that occured during the parse
	// (Vector of SAXParseException)
	private Vector warnings; // contains the warnings that occured during the
								// parse (Vector of SAXParseException)

	/**
	 * Constructor for creating a new instance of this parser. 
	 */
	public Parser() {
		// clear also resets validate, but it runs only here, so a setValidate call before parse
		// still takes effect.
		clear();
	}

	/**
	 * Clears all values inside this parser. 
	 */
	private void clear() {
		pi = null;
		root = null;
		content = null;
		validate = false;
		current = new Stack();
		errors = new ProperVector();
		warnings = new ProperVector();
	}

	/**
	 * Returns the value of the XML PI parsed from the given XML data. 
	 * 
	 * @return the read PI
	 */
	public String getPI() {
		return pi;
	}

	/**
	 * sets whether to validate the XML by using the given DTD 
	 * 
	 * @param validate
	 *            if true the document is validated with a DTD
	 */
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/**
	 * returns whether to validate the XML or not (validation is done with a DTD
	 * if available) 
	 * 
	 * @return if true the document is validated with a DTD
	 */
	public boolean getValidate() {
		return validate;
	}

	/**
	 * Returns the root node from the XML string. 
	 * 
	 * @return the root node
	 */
	public Element getRoot() {
		return root;
	}

	/**
	 * called if parser encounters beginning of document 
	 * 
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void startDocument() throws SAXException {
		// The PI is always this fixed string, whatever declaration the input has, and it uses
		// single quotes, unlike the default in Document.
		pi = "<?xml version='1.0' encoding='UTF-8'?>";
	}

	/**
	 * called if parser encounters end of document 
	 * 
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void endDocument() throws SAXException {
	}

	/**
	 * called if parser encounters new element 
	 * 
	 * @param namespaceURI
	 *            the namespace URI
	 * @param lName
	 *            the local name
	 * @param qName
	 *            the qualified name
	 * @param attrs
	 *            the attributes of the element
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		Element node;
		Attribute a;
		int i;

		// create node
		node = new Element(qName);
		// add attributes
		for (i = 0; i < attrs.getLength(); i++) {
			// Attribute values pass through Attribute's conversion on the way in.
			a = new Attribute(attrs.getQName(i), attrs.getValue(i));
			node.addAttribute(a);
		}
		// add node to tree
		// root?
		if (current.size() == 0)
			root = node;
		// Only the first element becomes root; every later element is attached to the element on
		// top of the stack.
		if (current.size() > 0)
			((Element) current.peek()).add(node);
		// reset all stuff
		current.push(node);
		// Text read before a child element is discarded here. Example: for <a>x<b/>y</a>, a ends
		// with content "y". Whitespace between children also ends up as the parent's content.
		content = null;
	}

	/**
	 * called if parser encounters end of element 
	 * 
	 * @param namespaceURI
	 *            the namespace URI
	 * @param sName
	 *            simple name
	 * @param qName
	 *            qualified name
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		Element node;

		if (current.size() > 0) {
			// get node
			node = ((Element) current.peek());
			// same node?
			if (node.getName().equals(qName)) {
				// The node is popped only if the end tag names the top of the stack. A well-formed
				// parse always matches.
				node.setContent(content);
				current.pop();
			}
		}
		// reset all stuff
		content = null;
	}

	/**
	 * called if parser encounters element content characters 
	 * 
	 * @param buf
	 *            the characters
	 * @param offset
	 *            the offset inside the character array
	 * @param len
	 *            the number of characters to read (starting from offset)
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void characters(char[] buf, int offset, int len) throws SAXException {
		// The parser may deliver one text run in several chunks, so they are appended. Content
		// stays null for elements without text, which then print as self-closing.
		if (len > 0) {
			if (content == null)
				content = "";
			content = content + new String(buf, offset, len);
		}
	}

	/**
	 * Indicates a warning in the XML (wrong attribute, wrong notation, ...)
	 * (only available after calling parse(...) method) 
	 * 
	 * @param e
	 *            the exception that occured (description why the warning
	 *            happened)
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void warning(SAXParseException e) throws SAXException {
		// Warnings are collected rather than thrown, so parsing continues.
		warnings.add(e);
	}

	/**
	 * Returns the warnings that occured during the parsing (e.g. non-matching
	 * end tag), only available after calling parse(...) method 
	 * 
	 * @return a Vector of SAXParseException
	 */
	public Vector getWarnings() {
		return warnings;
	}

	/**
	 * checks whether there were any warnings during the parse 
	 * 
	 * @return true if there were any warnings during parse
	 */
	public boolean hasWarnings() {
		if (warnings.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves an occurred error during parsing (e.g. non-matching end tag), only
	 * available after calling parse(...) method 
	 * 
	 * @param e
	 *            the occurred exception
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void error(SAXParseException e) throws SAXException {
		// Recoverable errors are collected, so parsing continues.
		errors.add(e);
	}

	/**
	 * Saves a fatal error (e.g. non-matching end tag); the parse stops after it
	 * 
	 * @param e
	 *            the occurred exception
	 * @throws SAXException
	 *             if anything goes wrong
	 */
	@Override
  public void fatalError(SAXParseException e) throws SAXException {
		errors.add(e);
	}

	/**
	 * Returns the errors that occured during the parsing (e.g. non-matching end
	 * tag), only available after calling parse(...) method 
	 * 
	 * @return a Vector of SAXParseExceptions
	 */
	public Vector getErrors() {
		return errors;
	}

	/**
	 * checks whether there were any errors during the parse 
	 * 
	 * @return true if there were any errors during parse
	 */
	public boolean hasErrors() {
		if (errors.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses the given XML file into a document tree 
	 * 
	 * @param filename
	 *            the file to parse
	 */
	public void parse(String filename) {
		try (FileReader reader = new FileReader(filename)) {
			parse(reader);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML data that is read from the stream 
	 * 
	 * @param reader
	 *            the stream to read the XML data from
	 */
	public void parse(Reader reader) {
		SAXParserFactory factory;

		factory = SAXParserFactory.newInstance();

		try {
			// Only the lists are reset per parse; the root, the stack and the PI carry over on
			// reuse.
			errors.clear();
			warnings.clear();
			// DTD validation follows the flag; validation errors arrive through error().
			factory.setValidating(getValidate());
			// never resolve external entities; external DTDs only when validating
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External DTD loading is turned off only when not validating, because validation
			// needs the DTD.
			if (!getValidate()) {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// This feature name is specific to Xerces-based parsers. A factory that does not
				// recognise it throws here, the throw is caught below, and nothing is parsed.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			// Parse the input
			SAXParser saxParser = factory.newSAXParser();

			// The reader is not closed here; the caller owns it.
			saxParser.parse(new InputSource(reader), this);
		} catch (Throwable t) {
			// Everything is caught, including fatal parse errors, so callers must check getRoot
			// and getErrors to detect failure.
			t.printStackTrace();
		}
	}

	/**
	 * Method for testing purpose. 
	 * 
	 * @param args
	 *            the first argument is interpreted as filename of XML file to
	 *            parse
	 */
	public static void main(String[] args) {
		Parser parser;

		if (args.length != 1) {
			System.err.println("Usage: proper.xml.Parser filename");
			System.exit(1);
		}

		parser = new Parser();
		parser.parse(args[0]);
		System.out.println(parser.getPI() + "\n\n" + parser.getRoot());
	}
}
