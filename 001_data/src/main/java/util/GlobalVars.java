/*
 * Holds process-wide counters and hill-climbing monitoring values in public static fields, and can
 * export them as semicolon-separated CSV rows. initializeFile truncates the CSV and writes its
 * header, then each write call appends one row from the current field values. Both do nothing
 * unless write is true, and I/O errors are printed, not thrown.
 */
package util;

import java.io.FileWriter;
import java.io.IOException;

public class GlobalVars {

	public static long countImprovements = 0;

	public static long countWeights = 0;

	public static long sumIterationImprovement = 0;

	public static long sumWeightedIterationImprovement = 0;

	/**
	 * Only the four improvement counters are reset; the visualization fields keep their values.
	 */
	public static void reinitialize() {
		countImprovements = 0;
		countWeights = 0;
		sumIterationImprovement = 0;
		sumWeightedIterationImprovement = 0;
	}

	/**
	 * Data for visualization
	 */

	public static boolean write = false;

	public static int counterIteration = 0;

	public static String functionChosen;

	public static String attributeChosen;

	public static int idInBranch;

	public static int iterationInBranch;

	public static int move;

	public static String attribute;

	public static double prevScore;

	public static double diffScore;

	public static double currScore;

	// variables for hill climbing visualization
	public static int hcIteration;

	public static int kind;

	public static double score;

	public static double branchGain;

	public static boolean improved;

	public static void initializeFile() {
		if (write) {
			FileWriter fw;
			try {
				// Append mode false truncates the file, so this runs before any write call to get
				// a single header.
				fw = new FileWriter("/Users/someuser/Documents/these/aggregates/resultsExp/monitoring-hc-score.csv",
						false);
				fw.write(
						"BranchFunction;BranchAttribute;ID;Iteration;Move;AttributeMoved;DiffScore;CurrScore" + "\n");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void write() {
		if (write) {
			FileWriter fw;
			try {
				fw = new FileWriter("/Users/someuser/Documents/these/aggregates/resultsExp/monitoring-hc-score.csv",
						true);
				// Column order matches the header; prevScore and the hill-climbing fields are not
				// written.
				fw.write(functionChosen + ";" +

						attributeChosen + ";" +

						String.valueOf(idInBranch) + ";" +

						String.valueOf(iterationInBranch) + ";" +

						String.valueOf(move) + ";" +

						attribute + ";" +

						String.valueOf(diffScore) + ";" +

						String.valueOf(currScore) + "\n");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
