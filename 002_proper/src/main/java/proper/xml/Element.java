package proper.xml;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import proper.util.ProperVector;

/**
 * a XML element that can hold a content, attributes and sub-elements
 * 
 * @see Attribute
 * 
 * 
 */
public class Element extends Node {
	private String name; // name of the tag
	private Vector atts; // attributes (Attribute)
	private Vector elements; // sub-elements (Node)
	private String content; // content of the tag

	/**
	 * initializes the element with given name (no content, no parent)
	 * 
	 * @param name
	 *            the name of the element
	 */
	public Element(String name) {
		// The content passes through setContent, so it is stored in converted form. Attributes and
		// children are kept in insertion order.
		this(null, name, null);
	}

	/**
	 * initializes the element with given name and content (no parent)
	 * 
	 * @param name
	 *            the name of the element
	 * @param content
	 *            the content of the element
	 */
	public Element(String name, String content) {
		this(null, name, content);
	}

	/**
	 * initializes the element with given name and parent (no content)
	 * 
	 * @param parent
	 *            the parent of the element
	 * @param name
	 *            the name of the element
	 */
	public Element(Node parent, String name) {
		this(parent, name, null);
	}

	/**
	 * initializes the element with given parent, name and content
	 * 
	 * @param parent
	 *            the parent of the element
	 * @param name
	 *            the name of the element
	 * @param content
	 *            the content of the element
	 */
	public Element(Node parent, String name, String content) {
		super(parent);

		this.name = name;
		// setContent runs before the lists are created; it touches only the content field.
		setContent(content);
		this.atts = new ProperVector();
		this.elements = new ProperVector();
	}

	/**
	 * Returns the attributes of this element in a Enumeration. 
	 * 
	 * @return the Enumeration of the attributes
	 */
	public Enumeration attributes() {
		return atts.elements();
	}

	/**
	 * Returns the children of this element in a Enumeration. 
	 * 
	 * @return the Enumeration of the children
	 */
	@Override
  public Enumeration children() {
		return elements.elements();
	}

	/**
	 * Returns always TRUE. 
	 * 
	 * @return always TRUE
	 */
	@Override
  public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Returns the TreeNode at the given position. 
	 * 
	 * @param childIndex
	 *            the index of the child
	 * @return the TreeNode at the given position
	 */
	@Override
  public TreeNode getChildAt(int childIndex) {
		// The cast holds because insert accepts only MutableTreeNode children.
		return (TreeNode) elements.get(childIndex);
	}

	/**
	 * Returns the number of children of this element. 
	 * 
	 * @return the number of children belonging to this node
	 */
	@Override
  public int getChildCount() {
		return elements.size();
	}

	/**
	 * Returns the Attribute object at the given position. 
	 * 
	 * @param attIndex
	 *            the index of the attribute
	 * @return the Attribute object at the given position
	 */
	public Attribute getAttributeAt(int attIndex) {
		return (Attribute) atts.get(attIndex);
	}

	/**
	 * returns the attribute with the given name or null if no attribute with
	 * that name exists 
	 * 
	 * @param name
	 *            the name of the attribute
	 * @return the attribute or null if no such attribute
	 */
	public Attribute getAttribute(String name) {
		Attribute result;
		int i;

		result = null;
		for (i = 0; i < getAttributeCount(); i++) {
			// The first attribute with a matching name wins. addAttribute does not reject
			// duplicate names.
			if (getAttributeAt(i).getName().equals(name)) {
				result = getAttributeAt(i);
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the number of attributes of this element. 
	 * 
	 * @return the number attributes
	 */
	public int getAttributeCount() {
		return atts.size();
	}

	/**
	 * Returns the index of the given node or -1 if argument is not a child. 
	 * 
	 * @param node
	 *            the node to get the index for
	 * @return the index of the node or -1 if not found
	 */
	@Override
  public int getIndex(TreeNode node) {
		return elements.indexOf(node);
	}

	/**
	 * Returns TRUE if this element has no children. 
	 * 
	 * @return TRUE if there are no children
	 */
	@Override
  public boolean isLeaf() {
		if (elements.size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Adds the given node as child to this element (inserts it at the end of
	 * the children). 
	 * 
	 * @param child
	 *            the node to add
	 */
	public void add(MutableTreeNode child) {
		insert(child, getChildCount());
	}

	/**
	 * Adds the given attribute to this element. 
	 * 
	 * @param attr
	 *            the attribute to add
	 */
	public void addAttribute(Attribute attr) {
		// No duplicate check is made: both attributes are written out, and getAttribute finds only
		// the first.
		atts.add(attr);
	}

	/**
	 * Inserts the given node on the specified position. 
	 * 
	 * @param child
	 *            the node to add
	 * @param index
	 *            the index where to add the node
	 */
	@Override
  public void insert(MutableTreeNode child, int index) {
		((Node) child).setParent(this);
		// The child must be a Node, or the cast throws. The child is not removed from any earlier
		// parent, and its cached indentation string is kept; only setIndention clears that cache.
		elements.insertElementAt(child, index);
	}

	/**
	 * Inserts the given attribute on the specified position. 
	 * 
	 * @param attr
	 *            the attribute to add
	 * @param index
	 *            the index where to add the attribute
	 */
	public void insertAttribute(Attribute attr, int index) {
		atts.insertElementAt(attr, index);
	}

	/**
	 * Removes a child from the given position. 
	 * 
	 * @param index
	 *            the child to remove
	 */
	@Override
  public void remove(int index) {
		// An out-of-range index, including the -1 from remove(MutableTreeNode) for a non-child, is
		// silently ignored. The removed child keeps its parent reference.
		if ((index > -1) && (index < elements.size()))
			elements.remove(index);
	}

	/**
	 * Removes the attribute from the given position. 
	 * 
	 * @param index
	 *            the index of the attribute
	 */
	public void removeAttribute(int index) {
		if ((index > -1) && (index < atts.size()))
			atts.remove(index);
	}

	/**
	 * Removes the given node from the children (if found!). 
	 * 
	 * @param node
	 *            the node to delete
	 */
	@Override
  public void remove(MutableTreeNode node) {
		remove(elements.indexOf(node));
	}

	/**
	 * Removes the given attribute. 
	 * 
	 * @param attr
	 *            the attribute to delete
	 */
	public void removeAttribute(Attribute attr) {
		removeAttribute(atts.indexOf(attr));
	}

	/**
	 * Removes all children from current node (empty node afterwards). 
	 */
	public void removeAll() {
		// The loop ends because each remove(0) shrinks the list by one.
		while (getChildCount() > 0)
			remove(0);
	}

	/**
	 * Removes all attributes. 
	 */
	public void removeAllAttributes() {
		while (getAttributeCount() > 0)
			removeAttribute(0);
	}

	/**
	 * returns the name of the element 
	 * 
	 * @return the name of the node
	 */
	public String getName() { 
		return name;
	}

	/**
	 * sets the content of the element 
	 * 
	 * @param content
	 *            the XML compatible contents of the element
	 */
	public void setContent(String content) {
		this.content = Transformer.toXML(content);
	}

	/**
	 * returns the contents of the element 
	 * 
	 * @return the XML compatible contents of the element
	 */
	public String getContent() {
		return Transformer.fromXML(this.content);
	}

	/**
	 * checks if element is empty (has no content) 
	 * 
	 * @return true if element has no contents
	 */
	public boolean isEmpty() {
		// Only null content counts as empty; children are not considered here.
		if (content == null)
			return true;
		else
			return false;
	}

	/**
	 * returns a XML compatible representation of this element and it's children
	 * 
	 * @return a XML representation of the element and it's children
	 */
	@Override
  public String toString() {
		StringBuffer result;
		int i;
		boolean empty;

		result = new StringBuffer();
		// A self-closing tag such as <name/> is produced only when there is neither content nor
		// children.
		empty = (isEmpty()) && (getChildCount() == 0);

		// start tag
		result.append(getIndentionString() + "<" + getName());
		// attributes
		for (i = 0; i < atts.size(); i++)
			result.append(" " + atts.get(i).toString());
		if (empty)
			result.append("/");
		result.append(">");
		// content
		if ((!isEmpty()) && (getChildCount() == 0))
			result.append(content);
		// elements
		if (getChildCount() > 0) {
			for (i = 0; i < getChildCount(); i++) {
				// Each child indents itself from its own depth.
				result.append("\n" + getChildAt(i).toString());
			}
			// The end tag goes on its own line, indented like the start tag.
			result.append("\n" + getIndentionString());
		}
		// end tag (only if not empty)
		if (!empty)
			result.append("</" + getName() + ">");

		return result.toString();
	}

	/**
	 * Method for testing purposes. 
	 * 
	 * @param args
	 *            ignored
	 */
	public static void main(String[] args) {
		Element node;
		Element child;

		node = new Element("root");
		System.out.println("\n" + node);
		node.setContent("bla");
		System.out.println("\n" + node);
		node.add(new Element("blab"));
		System.out.println("\n" + node);
		node.add(new Element("alskjda"));
		child = (Element) node.getChildAt(node.getChildCount() - 1);
		child.setContent("asdljdljqdjqwjd,nssndf aqldkwd;k");
		System.out.println("\n" + node);
		child = (Element) node.getChildAt(node.getChildCount() - 1);
		child.add(new Element("alskjda", "<asdlkad>"));
		System.out.println("\n" + node);
		node.addAttribute(new Attribute("att1", null));
		node.addAttribute(new Attribute("att2"));
		node.addAttribute(new Attribute("att3", "blabal"));
		System.out.println("\n" + node);
		node.setContent(null);
		System.out.println("\n" + node);
		node.remove(0);
		System.out.println("\n" + node);
		node.removeAttribute(1);
		System.out.println("\n" + node);
	}
}
