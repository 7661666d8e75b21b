package proper.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Vector;

import proper.util.ProperVector;

/**
 * an XML document object is a tree structure, which holds it's information in
 * children classes of Node Example:
 * 
 * <?xml version="1.0" ?> // PI <!DOCTYPE ...>          // DOCTYPE <DOCUMENT>>
 * <!-- ROOT node --> <![CDATA[bla]]>              // this node is a cdata node
 * <whatever /> // empty node with indention </DOCUMENT>
 * 
 * 
 */
public class Document implements Cloneable {
	private String pi; // XML processing instruction
	private String doctype; // DTD doctype
	private Element root; // the root node of the document
	private boolean validate;
	private Vector errors; // contains the errors that occured during the parse
							// (Vector of SAXParseException)
	private Vector warnings; // contains the warnings that occured during the
								// parse (Vector of SAXParseException)

	/**
	 * initializes the document with default values and sets validation to
	 * false.
	 */
	public Document() {
		// clear runs first so that the PI, doctype and root are never null after construction.
		clear();
		validate = false;
		errors = new ProperVector();
		warnings = new ProperVector();
	}

	/**
	 * Initializes the document with given PI and sets validation to false. 
	 * 
	 * @param pi
	 */
	public Document(String pi) {
		this();
		setPI(pi);
	}

	/**
	 * Initializes the document with given PI and root node. 
	 * 
	 * @param pi
	 * @param root
	 */
	public Document(String pi, Element root) {
		this();
		this.pi = pi;
		// The root is assigned directly, so, unlike setRoot, it is not marked as a container.
		// toString prints only the root's first child, so the root is expected to wrap the real
		// top element.
		this.root = root;
	}

	/**
	 * Creates a new Document with information from the given document. 
	 * 
	 * @param doc
	 *            the document to create object from
	 */
	public Document(Document doc) {
		setValidate(doc.getValidate());
		// The copy is made by writing this document out and parsing the text again, so it shares
		// no nodes with doc. read resets the doctype, so the copy has an empty one. The errors and
		// warnings lists come from that read.
		read(new StringReader(doc.toString()));
	}

	/**
	 * Returns a clone of this Document. 
	 * 
	 * @return
	 */
	@Override
  public Object clone() {
		return new Document(this);
	}

	/**
	 * Sets the root and PI of document. 
	 * 
	 */
	public void clear() {
		pi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		doctype = "";
		root = new Element("root");
		root.setIsContainer(true);
	}

	/**
	 * Sets the XML-PI. 
	 * 
	 * @param pi
	 *            the PI
	 */
	public void setPI(String pi) {
		this.pi = pi;
	}

	/**
	 * Returns the PI. 
	 * 
	 * @return the PI
	 */
	public String getPI() {
		return pi;
	}

	/**
	 * Sets the document type 
	 * 
	 * @param doctype
	 *            the doctype used
	 */
	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	/**
	 * Returns the document type 
	 * 
	 * @return the doctype
	 */
	public String getDoctype() {
		return doctype;
	}

	/**
	 * Sets whether to validate the XML (against a DTD or schema, depends on
	 * parser). 
	 * 
	 * @param validate
	 *            if true the XML is validated
	 */
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/**
	 * Returns whether the XML is validated or not. 
	 * 
	 * @return if true the XML is validated
	 */
	public boolean getValidate() {
		return validate;
	}

	/**
	 * Sets the root node of the document. 
	 * 
	 * @param root
	 *            the new root node
	 */
	public void setRoot(Element root) {
		// Marking the root as a container keeps it out of the depth count, so its children print
		// without indentation.
		this.root = root;
		this.root.setIsContainer(true);
	}

	/**
	 * Returns the root node of the tree. 
	 * 
	 * @return the current root node
	 */
	public Element getRoot() {
		return root;
	}

	/**
	 * Returns the errors that occured during the parsing (only available after
	 * calling read(...) method). 
	 * 
	 * @return a Vector of SAXParseException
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
		// This reflects only the most recent read; a document that was built and never read has an
		// empty list.
		if (errors.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the warnings that occured during the parsing (only available
	 * after calling read(...) method) 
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
	 * writes the XML document tree to a file 
	 * 
	 * @param filename
	 *            the file to write to
	 * @return true if operation was successful
	 */
	public boolean write(String filename) {
		boolean result;
		BufferedWriter writer;

		result = false;

		try {
			writer = new BufferedWriter(new FileWriter(filename));
			result = write(writer);
			writer.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * writes the XML document tree to a stream 
	 * 
	 * @param writer
	 *            the stream to write to
	 * @return true if operation was successful
	 */
	public boolean write(Writer writer) {
		boolean result;

		result = false;

		try {
			// A newline always follows the document text.
			writer.write(toString());
			writer.write("\n");
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * reads a XML data from the given file 
	 * 
	 * @param filename
	 *            the file to read from
	 * @return true if operation was successful
	 */
	public boolean read(String filename) {
		boolean result;
		BufferedReader reader;

		result = false;

		try {
			reader = new BufferedReader(new FileReader(filename));
			result = read(reader);
			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * reads a XML data from the given stream 
	 * 
	 * @param reader
	 *            the stream to read from
	 * @return true if operation was successful
	 */
	public boolean read(Reader reader) {
		Parser parser;
		boolean result;

		parser = new Parser();
		parser.setValidate(getValidate());
		parser.parse(reader);
		// These lists are replaced, not refilled, so a list obtained earlier from getErrors or
		// getWarnings keeps the old entries.
		errors = parser.getErrors();
		warnings = parser.getWarnings();
		result = true;
		// did something go wrong?
		if ((parser.getRoot() == null) || (hasErrors()))
			result = false;
		// clear drops the old tree and doctype. The parsed top element is then placed under a new
		// container element named "root", so getRoot returns that wrapper, not the parsed element.
		clear();
		setPI(parser.getPI());
		if (parser.getRoot() != null)
			getRoot().add(parser.getRoot());

		return result;
	}

	/**
	 * returns a XML string version of this document 
	 * 
	 * @return the document as XML
	 */
	@Override
  public String toString() {
		StringBuffer result;

		result = new StringBuffer();

		// PI?
		if ((getPI() != null) && (!getPI().equals("")))
			result.append(getPI() + "\n\n");
		// DOCTYPE?
		if ((getDoctype() != null) && (!getDoctype().equals("")))
			result.append(getDoctype().trim() + "\n\n");
		// Only the wrapper's first child is written; the wrapper itself never appears. In main,
		// setRoot on "message" and then adding "job" prints only the "job" element. Without a
		// child only the PI and DOCTYPE are written.
		if (getRoot().getChildCount() > 0)
			result.append(getRoot().getChildAt(0).toString());

		return result.toString();
	}

	/**
	 * Method for testing purposes. 
	 * 
	 * @param args
	 *            no arguments for a writing test, otherwise the first
	 *            argument is the XML file to read
	 */
	public static void main(String[] args) {
		Document doc;

		// test writing
		if (args.length == 0) {
			doc = new Document();
			doc.setRoot(new Element("message"));
			doc.getRoot().add(new Element("job"));
			System.out.println("\n" + doc);
			doc.setPI("<?xml version=\"1.0\"?>");
			System.out.println("\n" + doc);
		}
		// reading a XML file
		else if (args.length == 1) {
			doc = new Document();
			doc.read(args[0]);
			System.out.println(doc);
		}
	}
}
