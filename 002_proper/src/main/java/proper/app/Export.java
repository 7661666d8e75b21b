package proper.app;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.TreeSet;
import java.util.Vector;

import proper.io.TextFile;

/**
 * Writes the table -table as ARFF file -output: the columns matching -exclude_fields are left out,
 * numeric columns become numeric attributes, the others nominal ones with their values, and the
 * -field column comes last (with -type classified as nominal attribute, the class for Weka). NULL
 * is written as missing value "?".
 */
public class Export extends DatabaseApplication {

	protected void defineParameters(){
		super.defineParameters();

		addDefinition("field",          "the column placed last (the class)", true, "<column>", true);
		addDefinition("exclude_fields", "comma-separated names of columns to leave out, * stands for any text", true, "<list>", true);
		addDefinition("order",          "'yes' sorts the rows by the first column", true, "<yes|no>", true);
		addDefinition("output",         "the ARFF file to write", true, "<file>", false);
		addDefinition("type",           "'classified' makes the field a nominal attribute", true, "<type>", true);
	}

	public void printDescription(){
		System.out.println("Exports a table as ARFF file.");
		System.out.println();
	}

	/**
	 * returns the name or value as it is or, if it holds other characters than letters, digits and
	 * "_.+-", in single quotes.
	 */
	private static String arff(String s){
		if (s.matches("[A-Za-z0-9_.+-]+"))
			return s;
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	protected boolean process() throws Exception{
		String table = cl.getValue("table");
		String field = cl.getValue("field");
		Vector<Integer> attributes = new Vector<Integer>();
		Vector<String> lines = new Vector<String>();

		connect();
		try{
			ResultSetMetaData columns = getColumns(table);
			int fieldIndex = 0;
			for (int i = 1; i <= columns.getColumnCount(); i++){
				if (columns.getColumnName(i).equals(field))
					fieldIndex = i;
				else if (!matches(columns.getColumnName(i), cl.getValue("exclude_fields")))
					attributes.add(i);
			}
			if (fieldIndex > 0)
				attributes.add(fieldIndex);

			// the rows, and the values of the nominal attributes
			Vector<TreeSet<String>> values = new Vector<TreeSet<String>>();
			for (int index : attributes){
				int type = columns.getColumnType(index);
				boolean numeric = (type == Types.TINYINT) || (type == Types.SMALLINT) || (type == Types.INTEGER) || (type == Types.BIGINT)
					|| (type == Types.REAL) || (type == Types.FLOAT) || (type == Types.DOUBLE) || (type == Types.NUMERIC) || (type == Types.DECIMAL);
				if ((index == fieldIndex) && "classified".equals(cl.getValue("type")))
					numeric = false;
				values.add(numeric ? null : new TreeSet<String>());
			}
			Vector<String> rows = new Vector<String>();
			ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM " + quote(table) + ("yes".equals(cl.getValue("order")) ? " ORDER BY 1" : ""));
			while (rs.next()){
				String row = "";
				for (int i = 0; i < attributes.size(); i++){
					String value = rs.getString(attributes.get(i));
					if (value == null){
						row += ",?";
						continue;
					}
					if (values.get(i) != null)
						values.get(i).add(value);
					row += "," + arff(value);
				}
				rows.add(row.substring(1));
			}
			rs.close();

			lines.add("@relation " + arff(table));
			lines.add("");
			for (int i = 0; i < attributes.size(); i++){
				String type = "NUMERIC";
				if (values.get(i) != null){
					type = "";
					for (String value : values.get(i))
						type += "," + arff(value);
					type = "{" + type.substring(Math.min(1, type.length())) + "}";
				}
				lines.add("@attribute " + arff(columns.getColumnName(attributes.get(i))) + " " + type);
			}
			lines.add("");
			lines.add("@data");
			lines.addAll(rows);
		}
		finally{
			conn.close();
		}

		if (!TextFile.save(cl.getValue("output"), lines))
			throw new Exception("Couldn't write '" + cl.getValue("output") + "'!");
		println("Table '" + table + "' exported to '" + cl.getValue("output") + "': " + (lines.size() - attributes.size() - 4) + " rows.");
		return true;
	}

	public static void main(String[] args) throws Exception{
		Application app;

		app = new Export();
		app.run(args);
	}
}
