package proper.tester.engine;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CommandLineRunner {
	private String command;
	private String output = "";
	private int exitValue;
	private boolean isExec = false;
	
	public CommandLineRunner(String command){
		this.command = command;
		this.exitValue = 0;
	}
	
	public String getCommand(){
		return this.command;
	}
	
	public int getExitValue(){
		return this.exitValue;
	}
	
	public String getOutput(){
		return this.output;
	}
	
	public String getOutputLine(int l){
		// split drops the trailing empty string, so valid indexes run from 0 to the line count
		// minus one.
		String[] tabLine = output.split("\n");
		return tabLine[l];
	}
	
	// première ligne de la sortie contenant le texte donné, ou "" si aucune
	public String getOutputLine(String text){
		String[] tabLine = output.split("\n");
		String lineMatched = "";
		// The argument is matched as plain text, not as a pattern.
		for(int i=0; i<tabLine.length && lineMatched.equals(""); i++)
			if(tabLine[i].contains(text)) lineMatched = tabLine[i];
		return lineMatched;
	}

	// la commande n'est exécutée qu'une seule fois
	public void run(){
		// The flag is set before the command starts, so a run that throws is not retried and
		// exitValue becomes -1.
		if(!this.isExec){
			this.isExec = true;
		
			try {
				// split on whitespace like Runtime.exec; the error stream goes to this program's,
				// so the command never blocks on a full error pipe
				Process process = new ProcessBuilder(command.trim().split("\\s+"))
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			
				// récupération de la sortie standard
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				// Standard output is read to the end before waitFor, and every line, including the
				// last, gets "\n".
				while ( (line = reader.readLine()) != null ) 
					output += line + "\n";
				reader.close();
				process.waitFor();

				// récupération de la valeur de retour du processus
				this.exitValue = process.exitValue();
		 
			} catch (Exception e) {
				this.exitValue = -1;
				e.printStackTrace(); 
				System.out.println("ERROR! \n" + e.getMessage());
			} 	
		}
	}

	public static void main(String[] args) {
		String cmd = "java -cp " + System.getProperty("user.dir") + "/" + "jar/weka.jar weka.classifiers.trees.J48 -t /home/user/Eclipse_Project/properDecembre10/tmp/testsample/testsample-cardtest.arff -i";
		System.out.println(cmd);
		CommandLineRunner cmdWeka = new CommandLineRunner(cmd);
		cmdWeka.run();
		System.out.println(cmdWeka.getOutput());
		// After whitespace collapses, "Correctly Classified Instances 120 80 %" gives token 4 =
		// "80".
		System.out.println(cmdWeka.getOutputLine("Correctly Classified Instances").replaceAll("\\s+", " ").split(" ")[4]);
	}

}
