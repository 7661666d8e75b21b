package proper.tester.database;

/**
 * One column of a table. Its name is its identity: equals compares names only and also matches a
 * String holding that name.
 */
public class Column 
{
	private String name;
	private String maxValue;
	private boolean isFk;
	private String fkTable;
	private boolean isPk;
		
	/* ***************************
	 * Constructor
	 * **************************/
	
	/**
	 * Constructor
	 */
	public Column()
	{
		this.name    = "";
		// Starts empty. Tester parses this value as an int, so it must hold an integer before the
		// step loop.
		this.maxValue = "";
		this.isPk     = false;
		this.isFk     = false;
	}
	
	/**
	 * Constructor
	 * 
	 * @param name : name of the column
	 */
	public Column(String name)
	{
		this.name    = name;
		this.maxValue = "";
		this.isPk     = false;
		this.isFk     = false;
	}
	
	/**
	 * Constructor
	 * 
	 * @param name             : name of the column
	 * @param maxValue : maximum value of the column the generation could use
	 */
	public Column(String name, String maxValue)
	{
		this.name    = name;
		this.maxValue = maxValue;
		this.isPk     = false;
		this.isFk     = false;
	}
	
	
	/* ***************************
	 * Getters
	 * **************************/
	
	/**
	 * @return the name of the column
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set the name of the column
	 * 
	 * @param name : name of the column
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return the maximum value the column could use
	 */
	public String getMaxValue()
	{
		return maxValue;
	}
	
	/**
	 * Set the maximum value the column could use
	 * 
	 * @param maxValue : maximum value the column could use
	 */
	public void setMaxValue(String maxValue)
	{
		this.maxValue = maxValue;
	}
	
	/**
	 * @return true if the column is a key, false otherwise
	 */
	public boolean isKey()
	{
		// Key columns, primary or foreign, get no max value asked for in Tester.
		if ((isPk) || (isFk))
			return true;
		return false;
	}
	
	/**
	 * @return true if the column is a primary, false otherwise
	 */
	public boolean isPk()
	{
		return isPk;
	}
	
	/**
	 * Set if the column is a primary key
	 * 
	 * @param isPk if the column is a primary key, false otherwise
	 */
	public void isPk(boolean isPk)
	{
		this.isPk = isPk;
	}
	
	/**
	 * @return true if the column is a foreign key, false otherwise
	 */
	public boolean isFk()
	{
		return isFk;
	}
	
	/**
	 * Set if the column is a foreign key
	 * 
	 * @param isFk    : if the column is a foreign key, false otherwise
	 * @param fkTable : the table which is referenced by the foreign key
	 */
	public void isFk(boolean isFk, String fkTable)
	{
		// Clearing the foreign-key flag also drops the referenced table, so getFkTable returns
		// null unless the column is a foreign key.
		this.isFk = isFk;
		if(isFk)
		{
			this.fkTable = fkTable;
		}
		else
		{
			this.fkTable = null;
		}
	}
	
	/**
	 * @return the name of the table which is referenced by the foreign key
	 */
	public String getFkTable()
	{
		String result = null;
		if(this.isFk)
		{
			result = this.fkTable;
		}
		return result;
	}
	
	/* ***************************
	 * Specific to Column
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
	@Override
    public boolean equals(Object obj) 
	{
		boolean result = false;
		
		if(obj !=null)
		{
			if(obj instanceof Column)
			{
				Column tmp = (Column) obj;
				result = this.name.equals(tmp.getName());
			}
			else if(obj instanceof String)
			{
				String tmp = (String) obj;
				result = this.name.equals(tmp);
			}
		}
		
		return result;
    }
		

}
