package proper.xml;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A template for an XML node. 
 * 
 */
public abstract class Node implements MutableTreeNode {
	// vars
	private Node parent;
	/**
	 * Nodes are kept as a tree of Node objects; setParent casts, so every parent must be a Node.
	 */
	private int indention; // number of spaces per indention level
	private String indentionString; // the indention string to use for toString()
	private boolean container; // whether this node is a "container" node (e.g. Document)

	/**
	 * initializes the node without a parent
	 * 
	 */
	public Node() {
		this(null);
	}

	/**
	 * initializes the node with a parent
	 * 
	 * @param parent
	 *            the parent node
	 */
	public Node(Node parent) {
		// The parent links this node in from the superclass constructor, before the subclass
		// fields are set. parent.insert must therefore do nothing to the child beyond setParent.
		setParent(parent);
		if (parent != null)
			parent.insert(this, parent.getChildCount());
		// The default is 3 spaces per level. The indentation string is built lazily on first use.
		indention = 3;
		indentionString = null;
		container = false;
	}

	/**
	 * Returns the root node 
	 * 
	 * @return the root node of this tree
	 */
	public TreeNode getRoot() {
		TreeNode node;

		node = this;

		while (node.getParent() != null)
			node = node.getParent();

		return node;
	}

	/**
	 * Returns the children in an Enumeration. 
	 * 
	 * @return the Enumeration of the children
	 */
	@Override
  public abstract Enumeration children();

	/**
	 * Returns whether this node can have children. 
	 * 
	 * @return TRUE if children are allowed
	 */
	@Override
  public abstract boolean getAllowsChildren();

	/**
	 * Returns the TreeNode at the given position. 
	 * 
	 * @param childIndex
	 *            the index of the child
	 * @return the TreeNode at the given position
	 */
	@Override
  public abstract TreeNode getChildAt(int childIndex);

	/**
	 * Returns the number of children of this element. 
	 * 
	 * @return the number of children belonging to this node
	 */
	@Override
  public abstract int getChildCount();

	/**
	 * Returns the index of the given node or -1 if argument is not a child. 
	 * 
	 * @param node
	 *            the node to get the index for
	 * @return the index of the node or -1 if not found
	 */
	@Override
  public abstract int getIndex(TreeNode node);

	/**
	 * Returns the parent node. 
	 * 
	 * @return the parent node
	 */
	@Override
  public TreeNode getParent() {
		return parent;
	}

	/**
	 * Returns whether this node is a leaf. 
	 * 
	 * @return TRUE if this node is a leaf
	 */
	@Override
  public abstract boolean isLeaf();

	/**
	 * Inserts the given node on the specified position. 
	 * 
	 * @param child
	 *            the node to add
	 * @param index
	 *            the index where to add the node
	 */
	@Override
  public abstract void insert(MutableTreeNode child, int index);

	/**
	 * Removes a child from the given position. 
	 * 
	 * @param index
	 *            the child to remove
	 */
	@Override
  public abstract void remove(int index);

	/**
	 * Removes the given node from the children (if found!). 
	 * 
	 * @param child
	 *            the node to delete
	 */
	@Override
  public abstract void remove(MutableTreeNode child);

	/**
	 * Removes the current node from the parent node. 
	 */
	@Override
  public void removeFromParent() {
		// The parent drops this node from its list, but this node's own parent field is left
		// unchanged.
		if (getParent() != null)
			((Node) getParent()).remove(this);
	}

	/**
	 * Sets the new parent of the current node. 
	 * 
	 * @param newParent
	 *            the parent to set
	 */
	@Override
  public void setParent(MutableTreeNode newParent) {
		// null is accepted; any other non-Node argument throws ClassCastException.
		parent = (Node) newParent;
	}

	/**
	 * Does nothing. 
	 * 
	 * @param object
	 *            the new object of this node
	 */
	@Override
  public void setUserObject(Object object) {
	}

	/**
	 * Returns the depth of the current node, i.e. how many non-container
	 * parents this node has. 
	 * 
	 * @return the depth of the current node
	 */
	public int getDepth() {
		int result;
		TreeNode node;

		result = 0;
		node = this;
		while (node.getParent() != null) {
			// Container ancestors are skipped. Example: an element directly under a Document's
			// wrapper root has depth 0, and its child has depth 1.
			if (!((Node) node.getParent()).isContainer())
				result++;
			node = node.getParent();
		}

		return result;
	}

	/**
	 * Sets the indention amount for child nodes. 
	 * 
	 * @param indention
	 *            the indention for child nodes
	 */
	public void setIndention(int indention) {
		this.indention = indention;
		// This is the only place the cached string is cleared, and it is cleared for the whole
		// subtree. A depth change after the first toString otherwise keeps the old indentation.
		this.indentionString = null;
		Enumeration enm = children();
		while (enm.hasMoreElements())
			((Node) enm.nextElement()).setIndention(indention);
	}

	/**
	 * Returns the current default indention amount for child nodes. 
	 * 
	 * @return the current default indention amount
	 */
	public int getIndention() {
		return this.indention;
	}

	/**
	 * Sets whether this node is a container-only node (i.e. no indention!). 
	 * 
	 * @param container
	 *            true if this node shall not represent the indention (just a
	 *            container for child nodes e.g. Document)
	 */
	public void setIsContainer(boolean container) {
		this.container = container;
	}

	/**
	 * Returns whether this Node is a container node. 
	 * 
	 * @return true if this node is a container
	 */
	public boolean isContainer() {
		return this.container;
	}

	/**
	 * Returns the indention string for toString() method. 
	 * 
	 * @return the indention string
	 */
	protected String getIndentionString() {
		// The string is computed once and cached. Example: indention 3 at depth 2 gives 6 spaces.
		if (this.indentionString == null) {
			String indentStr = "";
			int i;

			// 1 level
			for (i = 0; i < getIndention(); i++) {
				indentStr = indentStr + " ";
			}
			
			// all levels
			indentionString = "";
			for (i = 0; i < getDepth(); i++)
				indentionString += indentStr;
		}
		
		return indentionString;
	}
}
