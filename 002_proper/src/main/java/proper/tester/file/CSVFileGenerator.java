/*
 * Writes one results CSV per project, at the project path plus the project name and ".csv". The
 * first addCSVLine call on the shared instance writes a two-column header, truncating any earlier
 * file. Every call then appends one row whose first cell depends on Tester's variable parameter: a
 * Table's instance count, otherwise a Column's maximum value.
 */
package proper.tester.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import proper.tester.Tester;
import proper.tester.database.Column;
import proper.tester.database.Table;

public class CSVFileGenerator {
	private static CSVFileGenerator instance = null;
	/**
	 * Set once the header is written and never reset, so the header is written at most once per
	 * instance.
	 */
	private boolean haveLegend = false;
	
	private CSVFileGenerator()	{}

	/**
	 * Singleton method for CSVFileGenerator. 
	 * Repeated calls to this method will always return same instance of CSVFileGenerator.
	 */
	public static CSVFileGenerator getInstance()	{
		if(instance == null)
			instance = new CSVFileGenerator();
		return instance;
	}
	
	public String getPath(){
		return Tester.getProjectPath()+Tester.getProjectName()+".csv";
	}
	
	private void addCSVLegend(){
		Object param = Tester.getVariableParam();
		String line = "";
		if(param instanceof Table){
			line = "Nb instances of "+((Table)param).getName()+","+"Percent";
		}
		else {
			// Any parameter that is not a Table is treated as a Column.
			line = ((Column)param).getName()+" Max Value"+","+"Percent";
		}
		
		File file = new File(getPath());
		// Opened in overwrite mode, so writing the header wipes rows left by an earlier run.
		try (BufferedWriter output = new BufferedWriter(new FileWriter(getPath(),false))) {
	            output.write(line);
	            output.flush();
	            output.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addCSVLine(String value){
		if(!haveLegend){
			this.addCSVLegend();
			haveLegend = true;
		}
		Object param = Tester.getVariableParam();
		// Rows begin with the newline instead of ending with one, so the header stays on line one:
		// a Table with 500 instances and value "12.5" appends "\n500,12.5".
		String line = "\n";
		if(param instanceof Table){
			line += ((Table)param).getNbInstances()+","+value;
		}
		else {
			line += ((Column)param).getMaxValue()+","+value;
		}
		File file = new File(getPath());
		// Append mode keeps the header and earlier rows.
		try (BufferedWriter output = new BufferedWriter(new FileWriter(getPath(),true))) {
	            output.write(line);
	            output.flush();
	            output.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
