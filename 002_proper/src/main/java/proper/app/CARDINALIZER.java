package proper.app;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Builds the table -result_table from -table: one row per row of the table with its columns (the
 * -field column last) and, for every table related to it through foreign keys, the number of
 * related rows, in a column named after the tables on the way with "_count" appended (e.g.
 * batiment_count). Relations are followed in both directions down to -max_depth, never back to a
 * table already on the way and never into a table matching -exclude_tables. The result table is
 * replaced on every run.
 */
public class CARDINALIZER extends DatabaseApplication {

	protected void defineParameters(){
		super.defineParameters();

		addDefinition("field",          "the class column, placed last", true, "<column>", true);
		addDefinition("result_table",   "the table to create (replaced if it exists)", true, "<table>", false);
		addDefinition("exclude_tables", "comma-separated names of tables not to follow, * stands for any text", true, "<list>", true);
		addDefinition("join",           "'leftouter' (default) keeps every row, 'inner' only those with related rows in every counted table", true, "<leftouter|inner>", true);
		addDefinition("max_depth",      "how many relations to follow from the table, default 1, negative for no limit", true, "<int>", true);
		addDefinition("any_index",      "also follows foreign keys that reference a unique key other than the primary key", false, "", true);
	}

	public void printDescription(){
		System.out.println("Builds a table with the rows of a table and the numbers of their related rows.");
		System.out.println();
	}

	/**
	 * returns the name of the primary key constraint of the table, null if it has none.
	 */
	private String getPrimaryKeyName(String table) throws Exception{
		String result = null;
		ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table);

		if (rs.next())
			result = rs.getString("PK_NAME");
		rs.close();
		return result;
	}

	/**
	 * returns the tables related to the table through foreign keys in both directions: for each, its
	 * name and the join condition between the table (thisAlias) and it (otherAlias).
	 */
	private Vector<String[]> getRelations(String table, String thisAlias, String otherAlias) throws Exception{
		LinkedHashMap<String, String[]> result = new LinkedHashMap<String, String[]>();
		DatabaseMetaData meta = conn.getMetaData();

		for (int imported = 0; imported < 2; imported++){
			ResultSet rs = (imported == 0) ? meta.getExportedKeys(null, null, table) : meta.getImportedKeys(null, null, table);
			while (rs.next()){
				String pkTable = rs.getString("PKTABLE_NAME");
				if (!cl.exists("any_index") && !rs.getString("PK_NAME").equals(getPrimaryKeyName(pkTable)))
					continue;
				String other   = (imported == 0) ? rs.getString("FKTABLE_NAME") : pkTable;
				String column  = (imported == 0) ? rs.getString("PKCOLUMN_NAME") : rs.getString("FKCOLUMN_NAME");
				String otherColumn = (imported == 0) ? rs.getString("FKCOLUMN_NAME") : rs.getString("PKCOLUMN_NAME");
				// the columns of one foreign key make one relation
				String key = imported + "." + rs.getString("FKTABLE_NAME") + "." + rs.getString("FK_NAME");
				String[] relation = result.get(key);
				if (relation == null){
					relation = new String[]{other, ""};
					result.put(key, relation);
				}
				else{
					relation[1] += " AND ";
				}
				relation[1] += thisAlias + "." + quote(column) + " = " + otherAlias + "." + quote(otherColumn);
			}
			rs.close();
		}

		return new Vector<String[]>(result.values());
	}

	/**
	 * adds a count for every table related to the table (alias a&lt;depth&gt;) and walks on from it.
	 *
	 * @param path    the tables on the way, the root first
	 * @param from    the joined tables from the root's first related table to this one
	 * @param where   the condition between the root (a0) and its first related table
	 * @param counts  the count subqueries so far
	 * @param names   their column names
	 */
	private void walk(String table, int depth, Vector<String> path, String from, String where, Vector<String> counts, Vector<String> names) throws Exception{
		int maxDepth = (cl.getValue("max_depth") != null) ? Integer.parseInt(cl.getValue("max_depth")) : 1;

		if ((maxDepth >= 0) && (depth >= maxDepth))
			return;

		for (String[] relation : getRelations(table, "a" + depth, "a" + (depth + 1))){
			String other = relation[0];
			if (path.contains(other) || matches(other, cl.getValue("exclude_tables")))
				continue;
			String otherFrom  = quote(other) + " a" + (depth + 1);
			String otherWhere = where;
			if (depth == 0)
				otherWhere = relation[1];
			else
				otherFrom = from + " JOIN " + otherFrom + " ON " + relation[1];
			path.add(other);
			String name = String.join("_", path.subList(1, path.size())) + "_count";
			if (names.contains(name))
				name += "_" + (names.size() + 1);
			counts.add("(SELECT COUNT(*) FROM " + otherFrom + " WHERE " + otherWhere + ") AS " + quote(name));
			names.add(name);
			walk(other, depth + 1, path, otherFrom, otherWhere, counts, names);
			path.remove(path.size() - 1);
		}
	}

	protected boolean process() throws Exception{
		String table  = cl.getValue("table");
		String field  = cl.getValue("field");
		String result = cl.getValue("result_table");
		Vector<String> path   = new Vector<String>();
		Vector<String> counts = new Vector<String>();
		Vector<String> names  = new Vector<String>();
		String select = "";

		connect();
		try{
			ResultSetMetaData columns = getColumns(table);
			for (int i = 1; i <= columns.getColumnCount(); i++){
				if (!columns.getColumnName(i).equals(field))
					select += "a0." + quote(columns.getColumnName(i)) + ", ";
			}
			path.add(table);
			walk(table, 0, path, "", "", counts, names);
			for (String count : counts)
				select += count + ", ";
			if (field != null)
				select += "a0." + quote(field) + ", ";
			select = "SELECT " + select.substring(0, select.length() - 2) + " FROM " + quote(table) + " a0";
			if ("inner".equals(cl.getValue("join"))){
				String where = "1 = 1";
				for (String name : names)
					where += " AND " + quote(name) + " > 0";
				select = "SELECT * FROM (" + select + ") s WHERE " + where;
			}

			conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + quote(result));
			if (getVerbose())
				println(select);
			conn.createStatement().executeUpdate("CREATE TABLE " + quote(result) + " AS " + select);
			println("Table '" + result + "' created from '" + table + "' with " + names.size() + " counts: " + names);
		}
		finally{
			conn.close();
		}

		return true;
	}

	public static void main(String[] args) throws Exception{
		Application app;

		app = new CARDINALIZER();
		app.run(args);
	}
}
