package proper.xml;

import java.util.Enumeration;
import java.util.Vector;

import proper.util.ProperVector;

/**
 * A little helper class that gives some XPath-like functionality. At the moment
 * only following paths are recognized: <br>
 * /node/str <br>
 * /nodeA/nodeB <br>
 * nodeB <br>
 * //nodeB <br>
 * //* <br>
 * .//* <br>
 * ./* <br>
 * ./nodeB <br>
 * * <br>
 * /* <br>
 * /nodeA/nodeB[i] <br>
 * /nodeA/nodeB[last()] <br>
 * /nodeA/nodeB[i]/nodeC <br>
 * 
 * 
 */
public class Path {
	// vars
	private final static boolean VERBOSE = false; // if TRUE then output of
													// what's happening

	/**
	 * Searches the children of the given node for the given path expression and
	 * returns a Vector of Elements that are direct children of given node that
	 * fit the name.
	 * 
	 * @param node
	 *            the node to search children
	 * @param name
	 *            the name of the path expression (e.g. node or * for wildcard)
	 * @param all
	 *            if TRUE then all children are searched recursively otherwise
	 *            only direct children
	 * @return a Vector containing all nodes that fit the name
	 */
	private Vector find(Element node, String name, boolean all) {
		Vector result;
		Enumeration enm;
		Element e;

		result = new ProperVector();
		// process children
		enm = node.children();
		while (enm.hasMoreElements()) {
			// This assumes every child is an Element; any other Node type throws here.
			e = (Element) enm.nextElement();
			// fits name?
			if (fitsName(e, name))
				result.add(e);
			// children
			if ((e.getChildCount() > 0) && (all)) {
				// Each match is added before its descendants, so the results come out in document
				// order.
				result.addAll(find(e, name, all));
			}
		}

		return result;
	}

	/**
	 * Checks whether the name of the element fits the XPath expression or the /
	 * is interpreted as next level path.
	 * 
	 * @param node
	 *            the node to check
	 * @param name
	 *            the name of the path expression (e.g. node or * for wildcard)
	 * @return TRUE if the names match
	 */
	private boolean fitsName(Element node, String name) {
		boolean result;

		// "*" matches any element name.
		result = name.equals("*");
		if (!result)
			result = node.getName().equals(name);

		return result;
	}

	/**
	 * Checks whether the index of the element fits the XPath expression.
	 * 
	 * @param node
	 *            the node to check
	 * @param indexStr
	 *            the expression of the path (e.g. 3)
	 * @return TRUE if the index matches
	 */
	private boolean fitsIndex(Element node, String indexStr) {
		boolean result;
		int index;

		result = true;

		// An empty index string places no restriction on position.
		if (!indexStr.equals("")) {
			result = (node.getParent() != null);
			if (result) {
				if (indexStr.equals("last()"))
					index = node.getParent().getChildCount();
				else
					index = Integer.parseInt(indexStr);
				// The index counts from 1 among all siblings, not only those with the same name.
				// Example: b[2] matches a b that is its parent's second child of any name. last()
				// equals the child count, and non-numeric text throws NumberFormatException.
				result = (node.getParent().getIndex(node) == index - 1);
			}
		}

		return result;
	}

	/**
	 * Searches the list of nodes for the given path Expression.
	 * 
	 * @param nodes
	 *            a Vector of Elements to search for
	 * @param path
	 *            the path expression to search
	 * @return a Vector of Elements, e.g. /a/b/c[2]
	 */
	private Vector search(Vector nodes, String path) {
		Vector result;
		Vector found;
		Enumeration enm;
		String name;
		Element elem;
		boolean descendants;
		boolean pathSeparator;
		String indexStr;

		result = new ProperVector();

		// flags
		descendants = false;
		pathSeparator = false;
		// //...
		if (path.startsWith("//")) {
			descendants = true;
			pathSeparator = true;
			path = path.substring(2, path.length());
		}
		// /...
		else if (path.startsWith("/")) {
			pathSeparator = true;
			path = path.substring(1, path.length());
		}
		// .//...
		else if (path.startsWith(".//")) {
			descendants = true;
			pathSeparator = true;
			path = path.substring(3, path.length());
		}
		// ./...
		else if (path.startsWith("./")) {
			pathSeparator = true;
			path = path.substring(2, path.length());
		}

		// name of path
		if (path.indexOf("/") > -1) {
			name = path.substring(0, path.indexOf("/"));
			path = path.substring(path.indexOf("/"), path.length());
		} else {
			name = path;
			path = "";
		}
		// index of path
		indexStr = "";
		if (name.indexOf("[") > -1) {
			// This assumes the step ends with "]". Example: "b[2]" gives the name "b" and the
			// index "2".
			indexStr = name.substring(name.indexOf("[") + 1, name.length() - 1);
			name = name.substring(0, name.indexOf("["));
		}

		// loop through nodes
		for (int i = 0; i < nodes.size(); i++) {
			elem = (Element) nodes.get(i);
			// get elements
			// is the current node the searched one?
			if ((!pathSeparator) && (fitsName(elem, name)) && (fitsIndex(elem, indexStr)))
				result.add(elem);
			// otherwise search children
			found = find(elem, name, descendants);
			enm = found.elements();
			while (enm.hasMoreElements()) {
				elem = (Element) enm.nextElement();
				// check index
				if (fitsIndex(elem, indexStr))
					result.add(elem);
			}
		}

		// more to search?
		if (!path.equals(""))
			result = search(result, path);

		return result;
	}

	/**
	 * Returns a Vector of Elements that match the given path Expression.
	 * 
	 * @param node
	 *            the node to search for path
	 * @param path
	 *            the path expression to search
	 * @return a Vector of Elements, e.g. /a/b/c[2] (or an empty Vector if path
	 *         was not found)
	 */
	public Vector get(Element node, String path) {
		Vector result;

		result = new ProperVector();
		// absolute path? then start from the root
		if (path.startsWith("/") || path.startsWith("//"))
			node = (Element) node.getRoot();
		result.add(node);
		// do the search
		result = search(result, path);

		return result;
	}

	/**
	 * tests this class 
	 * 
	 * @param args
	 *            the first parameter is interpreted as XML filename and the
	 *            second parameter as path expression to search for
	 */
	public static void main(String[] args) {
		Document doc;
		String pathStr;
		Path path;
		Element e;
		Vector result;

		if (args.length != 2) {
			System.out.println("Usage: Path <xml-file> <path-expr>");
			System.exit(1);
		}

		doc = new Document();
		doc.read(args[0]);
		System.out.println("XML:\n" + doc);

		path = new Path();
		pathStr = args[1];
		System.out.println("\nSearching for '" + pathStr + "'");
		result = path.get(doc.getRoot(), pathStr);
		for (int i = 0; i < result.size(); i++) {
			e = (Element) result.get(i);
			System.out.println(e.getName());
		}
	}
}
