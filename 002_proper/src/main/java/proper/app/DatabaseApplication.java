package proper.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;

/**
 * Base of the applications that work on a table of a database (CARDINALIZER, Export): the options
 * -url, -database (appended to the URL), -user, -password, -driver and -sql_limit (the clause that
 * limits a select to %ROWS% rows, "LIMIT %ROWS%" by default), and -table.
 */
abstract class DatabaseApplication extends Application {

	/** the connection, set by connect(). */
	protected Connection conn;

	protected void defineParameters(){
		super.defineParameters();

		addDefinition("url",       "the JDBC URL, the database name is appended to it", true, "<url>", false);
		addDefinition("database",  "the database", true, "<name>", true);
		addDefinition("user",      "the database user", true, "<user>", true);
		addDefinition("password",  "the password of the user", true, "<password>", true);
		addDefinition("driver",    "the JDBC driver class", true, "<classname>", true);
		addDefinition("sql_limit", "the clause that limits a select to %ROWS% rows, default is 'LIMIT %ROWS%'", true, "<clause>", true);
		addDefinition("table",     "the table to work on", true, "<table>", false);
	}

	/**
	 * connects to the database of the options.
	 */
	protected void connect() throws Exception{
		String url = cl.getValue("url");

		if (cl.getValue("driver") != null)
			Class.forName(cl.getValue("driver"));
		if (cl.getValue("database") != null)
			url += cl.getValue("database");
		conn = DriverManager.getConnection(url, cl.getValue("user"), cl.getValue("password"));
	}

	/**
	 * returns the columns of the table, from a select limited to no rows.
	 */
	protected ResultSetMetaData getColumns(String table) throws Exception{
		String limit = (cl.getValue("sql_limit") != null) ? cl.getValue("sql_limit") : "LIMIT %ROWS%";

		return conn.createStatement().executeQuery("SELECT * FROM " + quote(table) + " " + limit.replace("%ROWS%", "0")).getMetaData();
	}

	/**
	 * returns the name as SQL identifier in double quotes.
	 */
	protected static String quote(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * whether the name matches one of the comma-separated patterns, in which * stands for any text.
	 */
	protected static boolean matches(String name, String patterns){
		if (patterns == null)
			return false;
		for (String pattern : patterns.split(",")){
			if (name.matches(("\\Q" + pattern.trim() + "\\E").replace("*", "\\E.*\\Q")))
				return true;
		}
		return false;
	}
}
