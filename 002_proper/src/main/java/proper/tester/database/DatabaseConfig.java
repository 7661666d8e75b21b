package proper.tester.database;

/**
 * Maps a type of "mysql" or "postgresql" to its driver, default port and JDBC URL. Other types get
 * "" from the getters. The type must not be null.
 */
public class DatabaseConfig 
{
	// Define static attributes for mysql
	private static final String MYSQL_DRIVER = "org.gjt.mm.mysql.Driver";
	private static final String MYSQL_PORT   = "3306";
	
	// Define static attributes for postgres
	private static final String POSTGRES_DRIVER = "org.postgresql.Driver";
	private static final String POSTGRES_PORT   = "5432";		
	
	/**
	 * Return the default port of the specified database type
	 * 
	 * @param type : (mysql || postgresql ... )
	 * @return The default port of the specified database type 
	 */
	public static String getDefaultPort(String type)
	{
		String result = "";
		
		//Mysql
		if(type.equals("mysql"))
		{
			result = MYSQL_PORT;
		}
		//Postgres
		else if(type.equals("postgresql"))
		{
			result = POSTGRES_PORT;
		}
		
		return result;	
	}
	
	/**
	 * Return the driver name of the specified type of database (mysql || postgresql...)
	 * 
	 * @param type : (mysql || postgresql ... )
	 * @return the driver name of the specified type of database (mysql || postgresql ... )
	 */
	public static String getDriver(String type)
	{
		String result = "";
		
		//Mysql
		if(type.equals("mysql"))
		{
			result = MYSQL_DRIVER;
		}
		//Postgres
		else if(type.equals("postgresql"))
		{
			result = POSTGRES_DRIVER;
		}
		
		return result;		
		
	}
	/**
	 * Return the url to connect to a database
	 * 
	 * @param type     : (mysql || postgresql ... ) 
	 * @param server   : ip address of the host
	 * @param port     : port to use to connect to the database
	 * @param database : name of the database to connect to
	 * @return the url to connect to a database
	 */
	public static String buildURL(String type, String server, String port, String database)
	{
		String result = "jdbc:";
		
		//Mysql
		if(type.equals("mysql"))
		{
			result += "mysql://";
		}
		//Postgres
		else if(type.equals("postgresql"))
		{
			result += "postgresql://";
		}
		result += server + ":" +port+"/"+database;
		
		return result;
	}
		
}
