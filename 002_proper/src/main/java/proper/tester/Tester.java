package proper.tester;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;
import java.util.Vector;

import proper.tester.database.Column;
import proper.tester.database.Table;
import proper.tester.engine.CommandLineRunner;
import proper.tester.engine.DatabaseEngine;
import proper.tester.engine.Labeler;
import proper.tester.file.CSVFileGenerator;
import proper.tester.file.XMLFileGenerator;

/**
 * Drives the test from one table tree rooted at properTableName. Each step clears the tables,
 * generates and labels the data, runs the shell script and the classifier, and records one CSV
 * value. Between steps it raises one chosen setting until that setting reaches its maximum.
 */
public class Tester 
{
	//DATABASE CONFIGURATION
	private static String dataBaseHost;
	private static String dataBaseType;
	private static String dataBaseName;
	private static String dataBaseUserLogin;
	private static String dataBaseUserPassword;
	
	//PROJECT SETTING
	private static String projectName;
	
	//PROPER SETTING:
	//please precise the table where the dependent variable is located !
	private static String properTableName;
	//specify the column of the classe field
	private static String properFieldName;	
	//for the instance
	private static String properResultTableName;
	
	//EXPORTER SETTING:
	//database config (table source and column labeled)
	private static String exportTableName;
	private static String exportFieldName;
	//export config (export to which file)
	private static String exportFileOutput; 
	
	
	private static Connection conn;
	private static Table rootTable;
	
	/**
	 * Holds the setting that varies between steps, either a Table (its instance count) or a Column
	 * (its max value). Code branches on "instanceof Column", so anything else is treated as a
	 * Table, and one setting must have been chosen before the step loop.
	 */
	private static Object vCols;
	/**
	 * Upper bound of the varying setting, and the amount added to it after each step.
	 */
	private static int vColsMaxValues;	
	private static int vColsInc;


	/**
	 * InitializeDefault
	 */
	private static void initializeDefault()
	{
		// 1 - mysql/postgresql/...
		
		dataBaseHost = "localhost";
		dataBaseType = "postgresql";
		
		// 2- choose the basename
		dataBaseName = "sample";
		
		//3 - the user login 
		dataBaseUserLogin = "sample";
		
		//4 - the user password
		dataBaseUserPassword = "PASSWORD";

		//6 - project name
		projectName = "testproject";

       	//PROPER SETTING:
		properTableName = "ilot";
		properFieldName = "classe";	
		
		//for the instance
		properResultTableName = "_cardinalized";
		
		//EXPORTER SETTING:
		//database config (table source and column labeled)
		exportTableName = "_cardinalized";
		exportFieldName = "classe";
		//export config (export to which file)
		exportFileOutput = "cardtest.arff";
		
		// Must run after projectName is set, because the folder path is built from it.
		createProjectFolder();
	}
	
	/**
	 * Creates <user.dir>/tmp/<projectName> with its parents and waits for it. The program exits if
	 * the command cannot be started or fails.
	 */
	public static void createProjectFolder()
	{
		Runtime run = Runtime.getRuntime();
		try 
		{
			//mkdir
			if (run.exec(new String[] {"mkdir", "-p", System.getProperty("user.dir")+"/" + "tmp/" + projectName}).waitFor() != 0)
				throw new Exception("mkdir failed");
			System.out.println("Project folder create !");			
		}
		catch(Exception e) 
		{
			System.out.println("ERROR : Project folder create FAILED !");
			System.exit(1);
		}
	}


	
	/**
	 * Initializes the database connection
	 */
	private static void connectTest()
	{
		try
		{
			DatabaseEngine.getInstance().connect(dataBaseType, dataBaseHost, dataBaseName, dataBaseUserLogin, dataBaseUserPassword);
			// Every later step works on rootTable and conn, and any failure here exits, so later
			// code can assume both are set.
			rootTable=DatabaseEngine.getInstance().discoverRelations(properTableName);
			conn = DatabaseEngine.getInstance().getConnection();
			System.out.println("Connection test OK ! - "+postFixeTree(rootTable, new Vector<Table>()));
		}
		catch (Exception e)
		{
			System.out.println("ERROR : database connection FAILED !\n"+ e.getMessage());
			System.exit(1);
		}
		
		
	}
	
	private static int countSteps()
	{
		// Used only for the "step n/total" display. The loop in main ends when the varying setting
		// reaches vColsMaxValues, not after this many steps.
		return 5;
	}
	

	
	private static void configStep()
	{	
		// Must run first, because changeLabelingParameters reads vCols and vColsMaxValues, which
		// are set here.
		changeGenerationParameters(); 
		
		changeLabelingParameters();
			
	}

	/**
	 * Start one step of the test
	 */
	private static void runStep()
	{
		//clean the tables
		clearTables();
		
		//generation
		DatabaseEngine.getInstance().generation(rootTable);	
		
		DatabaseEngine.getInstance().label(rootTable);
		
		//launch proper
		CommandLineRunner cmdProper = new CommandLineRunner("sh tester.sh " + Tester.getProjectName());
		cmdProper.run();
		
		//launch weka
		String cmd = "java -cp " + System.getProperty("user.dir") + "/jar/weka.jar weka.classifiers.trees.J48 -t "+ getProjectPath() + getProjectName() + "-" +  getExportOutputFile() +" -i";
		CommandLineRunner cmdWeka = new CommandLineRunner(cmd);
		cmdWeka.run();
			
				
		//write csv
		CSVFileGenerator csv = CSVFileGenerator.getInstance();
		// Whitespace is collapsed to single spaces, then the line is split on spaces. "Correctly
		// Classified Instances  45  90 %" gives Correctly, Classified, Instances, 45, 90, %, so
		// index 4 takes 90, the percentage.
		csv.addCSVLine(cmdWeka.getOutputLine("Correctly Classified Instances").replaceAll("\\s+"," ").split(" ")[4]);
	}
	
	/** Clear all the tables
	 * 
	 */
	private static void clearTables()
	{
		// Tables come children first, so a child table is emptied before its parent. A failure on
		// one table is ignored and the loop goes on with the next.
		Vector<Table> allTables = postFixeTree(rootTable, new Vector<Table>());
		Table tcurrent=null;
		Statement st;
		for(int i=0;i<allTables.size();i++ )
		{
			try
			{
				tcurrent = allTables.get(i);
				
				st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				st.execute("DELETE FROM "+tcurrent.getName());
				st.close();
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		
		}
	}
	
	
	/**
	 * Reads from the console an instance count for every table (children first) and a max value
	 * for every non-key column. The first "1" answer picks the varying setting and reads its
	 * maximum and increment. After that, the question is no longer asked. Without any "1" answer
	 * the program exits.
	 */
	private static void changeGenerationParameters()
	{
		boolean testSettingChanged=false;
		
		Vector<Table> allTables = postFixeTree(rootTable, new Vector<Table>());
		Scanner scan = new Scanner(System.in);

		
		for(Table tcurrent : allTables)
		{				
			System.out.println("TABLE : \"" + tcurrent.getName() + "\"");
		
			System.out.print("Nb instances: ");
					
			tcurrent.setNbInstances(scan.nextInt());
			
			if (!testSettingChanged)
			{
				System.out.print("Used this setting as unique variable columns : (1=yes/0=no) ");
				
				// Only exactly 1 selects the setting; any other integer counts as no.
				if (((scan.nextInt())+"").equals("1"))
				{
					vCols=tcurrent;
					System.out.print("Maximal test value :");
					vColsMaxValues=scan.nextInt();
										
					System.out.print("Incrementale value :");
					vColsInc=scan.nextInt();
					
					testSettingChanged=true;
				}
			}
				

			for(int i=0;i<tcurrent.getColumnCount();i++)
			{
					if (!tcurrent.getColumnAt(i).isKey())
					{
						
							System.out.print("Max values of \""+tcurrent.getColumnAt(i)+"\" : ");	
							// The max value is stored as text; main parses it back with
							// Integer.parseInt.
							tcurrent.getColumnAt(i).setMaxValue(scan.nextInt()+"");

							if (!testSettingChanged)
							{
								System.out.print("Used this column as unique variable columns : (1=yes/0=no) ");
								
								if (((scan.nextInt())+"").equals("1"))
								{
									vCols=tcurrent.getColumnAt(i);
									System.out.print("Maximal test value :");
									vColsMaxValues=scan.nextInt();
										
									System.out.print("Incrementale value :");
									vColsInc=scan.nextInt();
									
									testSettingChanged=true;
								}
							}
												
					}
				
					
			}
		}
		// Closing this Scanner also closes System.in, so nothing afterwards can read from the
		// console.
		scan.close();
		if (!testSettingChanged)
		{
			System.out.println("ERROR : no variable setting chosen - Program will stop !");
			System.exit(1);
		}
	}
	
	private static void changeLabelingParameters()
	{
		// The labeled column is the root's third column, so the root must have at least three
		// columns.
		Labeler.getInstance().setLabeledColumn(rootTable.getColumnAt(2));
	
		Labeler.getInstance().setMatchLabel("yes");
		Labeler.getInstance().setNoMatchLabel("no");
		Labeler.getInstance().setTableCondition("batiment");
		Labeler.getInstance().setColumnCondition("aire");
		Labeler.getInstance().setDepth(1);
		
		// Sixty percent of the maximum, rounded, and never below 1. Max 10 gives 6, max 1 gives 1,
		// max 0 gives 1.
		int val = (int) Math.round(vColsMaxValues*0.6);		
		if (val==0) val=1;
			
	    int[] cardinality = new int[2];
	
	    // Column varies: the limit gets val, and the cardinality starts at the instance count of
	    // the root's first child, so the root must have a child. Table varies: the cardinality
	    // starts at val and the limit is fixed at 60.
	    if (vCols instanceof Column)
		{
			Labeler.getInstance().setLimitCondition(val);
			cardinality[0] = ((Table)rootTable.getChildAt(0)).getNbInstances();
			cardinality[1] = 1;
			Labeler.getInstance().setCardinality(cardinality);
		}
		else
		{
			cardinality[0] = val;
			cardinality[1] = 1;
			Labeler.getInstance().setCardinality(cardinality);
			Labeler.getInstance().setLimitCondition(60);
		}
	}
	

	

	/**
	 * Parse the tree, from the root
	 * @param root Root of the table to process
	 * @param vectTable The vector to fill
	 * @return the filled vector, children before their parent
	 */
	private static Vector<Table> postFixeTree(Table root,Vector<Table> vectTable)
	{
		int i;
		
		for(i=0; i<root.getChildCount();i++)
		{
			postFixeTree((Table)root.getChildAt(i),vectTable);
		}
		
		vectTable.add(root);
		
		return vectTable;
	}

	
	
	
	/**
	 * This function is to initialize final value by asking it to user
	 */
	private static void initialize()
	{
		// Reads the same connection settings interactively. Any server choice other than 1 or 2
		// exits the program.
		int nbType;
		Scanner scn = new Scanner(System.in);
		// 1 - mysql/postgresql/...
		System.out.println("1---1> Choose the server type : ");
		System.out.println("1 - mysql");
		System.out.println("2 - postgresql");
		nbType = scn.nextInt();
		// consume the rest of the line left by nextInt
		scn.nextLine();
		if(nbType == 1)
		{
			dataBaseType = "mysql";
		}
		else
		{
			if(nbType == 2)
			{
				dataBaseType = "postgresql";
			}
			else
			{
				System.out.println("Syntax error - Program will stop !");
				System.exit(1);
			}
		}
		
		// 2- choose the basename
		System.out.println("1---2> Choose the basename : ");
		dataBaseName = scn.nextLine();
		
		//3 - the user login 
		System.out.println("1---3> Choose the user login : ");
		dataBaseUserLogin = scn.nextLine();
		
		//4 - the user password
		System.out.println("1---4> Choose the user password : ");
		dataBaseUserPassword = scn.nextLine();
		
		//5 - the database host
		System.out.println("1---5> Choose the database host : ");
		dataBaseHost = scn.nextLine();

		System.out.println("1---6> Choose the project name : ");
		projectName = scn.nextLine();

		createProjectFolder();
	}
	
	
	/**
	 * return the current path of the project path like System.getProperty(user.dir)/tmp/theProjetName/
	 * @return
	 */
	public static String getProjectPath()
	{
		// The path ends with "/", so callers append file names directly, e.g.
		// <user.dir>/tmp/testproject/.
		return System.getProperty("user.dir")+"/" + "tmp/"+projectName+"/";
	}
	
	/**
	 * return the name of the current projectName
	 * @return
	 */
	public static String getProjectName()
	{
		return projectName;
	}
	
	/**
	 * @return the type of the database (postgresql or mysql)
	 */
	public static String getServerType()
	{
		return dataBaseType;
	}
	/**
	 * @return the host of the database
	 */
	public static String getServerHost()
	{
		return dataBaseHost;
	}
	
	/** 
	 * @return the name of the schema (database) 
	 */
	public static String getDataBaseName()
	{
		return dataBaseName;
	}
	
	/**
	 * @return the user used to connect the database
	 */
	public static String getUserLogin() 
	{
		return dataBaseUserLogin;
	}
	
	/**
	 * @return the password used to connect the database
	 */
	public static String getUserPassword()
	{
		return dataBaseUserPassword;
	}
		
	/**
	 * @return the name of the table containing the independent variable
	 */
	public static String getProperTableName()
	{
		return properTableName;
	}
	
	/**
	 * @return the name of the column containing the independant variable
	 */
	public static String getProperFieldName()
	{
		return properFieldName;
	}
	
	/**
	 * @return the name of the resulted table
	 */
	public static String getProperResultTableName()
	{
		return properResultTableName;
	}
	
	/**
	 * @return the name of the table (source for the exporter)
	 */
	public static String getExportTableName()
	{
		return exportTableName;
	}
	
	/**
	 * @return the name of the column used as dependant variable
	 */
	public static String getExportFieldName()
	{
		return exportFieldName;
	}
	
	/**
	 * @return the name of the output file
	 */
	public static String getExportOutputFile()
	{
		return exportFileOutput;
	}

	public static void main(String[] args) 
	{
		

		// Sets the fixed configuration and creates the project folder before anything else uses
		// projectName.
		Tester.initializeDefault();
		
		System.out.println("Initializing finished !");
		
		// Create file for output of result
		XMLFileGenerator file  = XMLFileGenerator.getInstance(); 
		file.exportFile();
		
		connectTest();
				
		configStep();
		
		
		boolean testFinished=false;
		int numStep=1;
		int totalSteps = countSteps();
		
		while (!testFinished)
		{
			System.out.println("TEST STEP : " + numStep + "/"+ totalSteps);
			runStep();
			
			// After each step, the setting grows by vColsInc and is capped at vColsMaxValues. The
			// loop stops after the step run exactly at the maximum. Start 2, increment 3, max 10
			// runs steps at 2, 5, 8, 10.
			if (vCols instanceof Column)
			{
				int valCurrent=Integer.parseInt(((Column) vCols).getMaxValue());
		
				if ((valCurrent+"").equals(vColsMaxValues+""))
				{
					testFinished=true;
				}
				else
				{
					valCurrent=valCurrent+vColsInc;

					if (valCurrent>vColsMaxValues)
					{
						valCurrent=vColsMaxValues;
						// When capped, the limit becomes round(0.6 × max) without the minimum of 1
						// applied in changeLabelingParameters.
						Labeler.getInstance().setLimitCondition((int) Math.round(vColsMaxValues*0.6));
					}
					
					((Column)vCols).setMaxValue(valCurrent+"");	
				}
			}
			else
			{
				int valCurrent=((Table) vCols).getNbInstances();
		
				if ((valCurrent+"").equals(vColsMaxValues+""))
				{
					testFinished=true;
				}
				else
				{
					valCurrent=valCurrent+vColsInc;

					if (valCurrent>vColsMaxValues)
					{
						valCurrent=vColsMaxValues;
						int[] card = new int[2];
						// When capped, the cardinality is recomputed the same way, from round(0.6
						// × max).
						card[0]=(int) Math.round(vColsMaxValues*0.6);
						card[1]=1;
						Labeler.getInstance().setCardinality(card);
					}
					
					((Table)vCols).setNbInstances(valCurrent);	
				}
				
			}
			numStep++;
		}
		
	}

	/**
	 * Returns either a Table or a Column; callers must check with instanceof.
	 */
	public static Object getVariableParam() 
	{
		return vCols; 
	}
	

}
