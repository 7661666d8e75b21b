package proper.tester.database;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * A node in the table hierarchy, holding its child tables, its columns and the instance count to
 * generate. Two tables are equal when their names match, and a String with the same name also
 * counts as equal.
 */
public class Table implements TreeNode
{
	/**
	 * Null marks the root (see isRoot). addChild does not set a child's parent, so setParent must
	 * be called separately.
	 */
	Table  parent;
	boolean      allowsChildren;
	Vector<Table> children;
	String       name;
	int          nbInstances;
	Vector<Column> columns;

	
	/**
	 * Constructor
	 */
	public Table()
	{
		parent          = null;
		allowsChildren  = true;
		children        = new Vector<Table>();
		name            = "";
		nbInstances     = 0;
		columns         = new Vector<Column>();
	}

	/**
	 * Constructor
	 * 
	 * @param name name of the table
	 */
	public Table(String name)
	{
		parent          = null;
		allowsChildren  = true;
		children        = new Vector<Table>();
		this.name       = name;
		nbInstances     = 0;
		columns         = new Vector<Column>();
	}

	/**
	 * Constructor
	 * @param allowsChildren true if the node may have children, false otherwise
	 * @param name           name of the table
	 * @param nbInstances    number of instance the generation is going to generate
	 */
	public Table(boolean  allowsChildren, String name, int nbInstances)
	{
		parent          =null;
		this.allowsChildren = allowsChildren;
		children        = new Vector<Table>();
		this.name           = name;
		this.nbInstances    = nbInstances;
		columns         = new Vector<Column>();
	}

	/**
	 * Constructor
	 * 
	 * @param parent         parent of this table
	 * @param allowsChildren true if the node may have children, false otherwise
	 * @param name           name of the table
	 * @param nbInstances    number of instance the generation is going to generate
	 */
	public Table(Table parent, boolean allowsChildren, String name, int nbInstances)
	{
		this.parent          =parent;
		this.allowsChildren =allowsChildren;
		children            =new Vector<Table>();
		this.name           =name;
		this.nbInstances    =nbInstances;
		columns             =new Vector<Column>();
	}



	/* ***************************
	 * Getters
	 * **************************/
	/**
	 * @return the name of the table
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of the table
	 * @param name the name of the table
	 */
	public void setName(String name)
	{
		this.name=name;
	}

	/**
	 * @return the number of instance the generation is going to generate
	 */
	public int getNbInstances()
	{
		return nbInstances;
	}

	/**
	 * Set the number of instance the generation is going to generate
	 * @param nbInstances the number of instance the generation is going to generate
	 */
	public void setNbInstances(int nbInstances)
	{
		this.nbInstances=nbInstances;
	}

	/**
	 * Set the parent of the table
	 * @param parent the parent in the table hierarchy
	 */
	public void setParent(Table parent)
	{
		this.parent=parent;
	}

	/**
	 * Set if the node may have children nodes or not
	 * @param allowsChildren true if the node may have children, false otherwise
	 */
	public void setAllowsChildren(boolean allowsChildren)
	{
		this.allowsChildren=allowsChildren;
	}

	/**
	 * Add a child to the table node
	 * @param child the child to add
	 * @return true if the addition succeed, false otherwise
	 */
	public boolean addChild(Table child)
	{
		boolean result = false;
		
		// contains uses the name-based equals, so a second table with the same name is not added
		// and false is returned.
		if(!this.children.contains(child))
		{
			result = this.children.add(child);
		}

		return result;
	}

	/**
	 * @param child the child to check if it exists
	 * @return true if the child exists, false otherwise
	 */
	public boolean containsChild(Table child)
	{
		boolean result = false;
		
		for(int i=0;i<this.children.size()&&!result;i++)
		{
		    result = (this.children.get(i).equals(child));
		}
		
		return result;
	}

	/**
	 * Add a column 
	 * @param column the column to add
	 * @return true if the addition succeed, false otherwise
	 */
	public boolean addColumn(Column column)
	{
		boolean result = false;
		
		// A column whose name is already present is not added, and false is returned.
		if(!this.columns.contains(column))
		{
			result = this.columns.add(column);
		}

		return result;
	}

	/**
	 * 
	 * @param column the column to check if it exists
	 * @return true if the column exists, false otherwise
	 */
	public boolean containsColumn(Column column)
	{
		boolean result = false;
		
		for(int i=0;i<this.columns.size()&&!result;i++)
		{
		    result = (this.columns.get(i).equals(column));
		}
		
		return result;
	}

	/**
	 * @return the vector containing the columns of the table
	 */
	public Vector<Column> columns()
	{
		return this.columns;
	}
	
	/**
	 * @param columnIndex column index to get
	 * @return the column at the specified column index
	 */
	public Column getColumnAt(int columnIndex)
	{
		// An index outside 0 to getColumnCount()-1 throws ArrayIndexOutOfBoundsException.
		return this.columns.get(columnIndex);
	}

	/**
	 * @return the number of column the table contains
	 */
	public int getColumnCount()
	{
		return this.columns.size();
	}
	
	/**
	 * Get the column index of the specified column in the table
	 * @param column
	 * @return the column index of the specified column in the table
	 */
	public int getIndex(Column column)
	{
	    // Which getIndex runs depends on the argument's static type. A Column is not a TreeNode,
	    // so it searches the columns.
	    return this.columns.indexOf(column);
	}

	/**
	 * @return the primary key of the table
	 */
	public Column getPrimaryKey()
	{
		Column tmpCol = null, result = null;
		
		// With several primary-key columns the last one is returned; with none, null.
		for(int i = 0 ; i< this.getColumnCount() ; i++)
		{
			tmpCol = this.getColumnAt(i);

			if(tmpCol.isPk())
			{
				result = tmpCol;
			}
		}
		
		return result;
	}
	
	/**
	 * @return true if the table is the root table (parent = null)
	 */
	public boolean isRoot()
	{
	    if(this.parent==null)
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
	
	/**
	 * @return the depth maximal of the table in the hierarchical  structure
	 */
	public int getChildrenMaxDepth()
	{
	    // A leaf has depth 0, and each level of children adds 1. A → B → C gives 2 for A.
	    int result = 0, tmpResult = 0;
	    Table child = null;
	    int childCount = this.getChildCount();

	    for(int i = 0 ; i<childCount ; i++)
	    {
	        child = (Table) this.getChildAt(i);
	        tmpResult = child.getChildrenMaxDepth();
	        if(tmpResult>result)
	        {
	            result = tmpResult;
	        }
	    }
	    
	    if(childCount>0)
	    {
	    	result++;	
	    }

	    return result;
	}
	
	
	/* ***************************
	 * Specific to TreeNode
	 * **************************/
	
	/**
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children()
	{
		return this.children.elements();
	}

	/**
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren()
	{
		return this.allowsChildren;
	}

	/**
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int childIndex)
	{
		return this.children.get(childIndex);
	}

	/**
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount()
	{
		return this.children.size();
	}

	/**
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node)
	{
		return this.children.indexOf(node);
	}
	
	/**
	 * Return if the node is a leaf (no children)
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf()
	{
		if(this.getChildCount()==0)
			return true;
		return false;
	}

	/**
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent()
	{
		return this.parent;
	}
	

	/* ***************************
	 * Specific to Table
	 * **************************/
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return this.name;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) 
	{
		boolean result = false;
		
		// A null argument fails both instanceof checks and gives false.
		if(obj instanceof Table)
		{
			Table tmp = (Table) obj;
			result = this.name.equals(tmp.getName());
		}
		else if (obj instanceof String)
		{
			String tmp = (String) obj;
			result = this.name.equals(tmp);
		}
		
		return result;
	}


}
