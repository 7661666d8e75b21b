package proper.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import proper.util.ProperVector;

/**
 * Loads and saves text files as lists of lines. Errors are not thrown: load
 * returns an empty list, save returns false.
 */
public class TextFile {

  /**
   * loads the lines of the file, without line terminators.
   *
   * @param file  the file to load
   * @return      the lines, empty on any error or a null name
   */
  public static Vector load(String file) {
    Vector result = new ProperVector();

    if (file == null)
      return result;

    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try {
        String line;
        while ((line = reader.readLine()) != null)
          result.add(line);
      }
      finally {
        reader.close();
      }
    }
    catch (Exception e) {
      result.clear();
    }

    return result;
  }

  /**
   * saves the elements, each followed by a newline; an existing file is
   * overwritten.
   *
   * @param file   the file to write
   * @param lines  the lines
   * @return       false if an error occurred
   */
  public static boolean save(String file, Vector lines) {
    return save(file, lines, false);
  }

  /**
   * saves the elements, each followed by a newline.
   *
   * @param file    the file to write
   * @param lines   the lines
   * @param append  whether to append to an existing file
   * @return        false if an error occurred
   */
  public static boolean save(String file, Vector lines, boolean append) {
    try {
      BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
      try {
        for (int i = 0; i < lines.size(); i++) {
          writer.write(String.valueOf(lines.get(i)));
          writer.write("\n");
        }
      }
      finally {
        writer.close();
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }
}
