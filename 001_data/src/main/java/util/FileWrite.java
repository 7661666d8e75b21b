package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Class with method for file writing as well as a method to delete the directory content
 *
 */
public class FileWrite {
	/**
	 * This is null until setFileWrite runs, and every other method dereferences it.
	 */
	private static File directory;

	// PUBLIC METHODS

	public static File getParentDirectory() {
		return directory.getParentFile();
	}

	/**
	 * Set the parent file for file writing
	 *
	 * @param filePath
	 * 		file path of the parent directory
	 */
	public static void setFileWrite(String filePath) {
		// filePath is joined with no separator, so it must end with one. For example, "out/" gives
		// "out/caraf".
		directory = new File(filePath + "caraf");
		if (!directory.exists()) {
			// mkdir creates only the last level, so the parent must already exist.
			directory.mkdir();
		}
		// Files from a previous run are deleted on every setup.
		clearDirectory();
	}

	/**
	 * Delete the content of the parent directory
	 */
	public static void clearDirectory() {
		File[] content = directory.listFiles();
		for (int i = 0; i < content.length; ++i) {
			// Non-empty subdirectories cannot be deleted this way and are left in place.
			content[i].delete();
		}
	}

	/**
	 * Erase the log file. Used to write only the current test in log.
	 */
	public static void clearLog() {
		clearFile("log");
	}

	public static void clearFile(String file) {
		try {
			FileWriter write = new FileWriter(directory.getAbsolutePath() + "/" + file, false);
			write.write("");
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeToFile(String file, String text) {
		try {
			// Append mode is used here, while clearFile opens with false to truncate.
			FileWriter write = new FileWriter(directory.getAbsolutePath() + "/" + file, true);
			write.write(text);
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Print a blank line in a file
	 * 
	 * @param file
	 *            name of the file in the directory
	 */
	public static void writeToFile(String file) {
		try {
			FileWriter write = new FileWriter(directory.getAbsolutePath() + "/" + file, true);
			write.write("\n");
			write.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create a FileWriter in a new file
	 * 
	 * @param fileName
	 *            name of the file in the directory
	 * @return the writer, or null if it could not be opened
	 */
	public static FileWriter outputStream(String fileName) {
		// The result is null on failure, and the caller owns closing it.
		FileWriter res = null;
		try {
			res = new FileWriter(directory.getAbsolutePath() + "/" + fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static File getXMLFile(String name) {
		return new File(directory.getAbsolutePath() + "/" + name + ".xml");
	}

}
