package proper.remote.messages;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Vector;

import proper.io.TextFile;
import proper.util.ProperVector;

/**
 * A message carrying lines of text (jobs, job lists, client lists, files).
 */
public class DataMessage extends Message {

  /** the element holding a line. */
  public static final String LINE = "line";

  /**
   * initializes an empty message without type and address.
   */
  public DataMessage() {
    super();
  }

  /**
   * initializes the message with type, address and payload of the given one.
   *
   * @param msg  the message to take the data from
   */
  public DataMessage(Message msg) {
    super(msg);
  }

  /**
   * returns the lines.
   *
   * @return  the lines (String)
   */
  public Vector getLines() {
    return getValues(LINE);
  }

  /**
   * sets the lines.
   *
   * @param lines  the lines
   */
  public void setLines(Vector lines) {
    setValues(LINE, lines);
  }

  /**
   * sets the lines of the given file (none if it cannot be read).
   *
   * @param filename  the file to load
   */
  public void setLines(String filename) {
    setLines(TextFile.load(filename));
  }

  /**
   * sets the lines read from the reader.
   *
   * @param reader  the reader to read the lines from
   */
  public void setLines(Reader reader) {
    BufferedReader input;
    Vector         lines;
    String         line;

    lines = new ProperVector();
    try {
      input = new BufferedReader(reader);
      while ((line = input.readLine()) != null)
        lines.add(line);
    }
    catch (Exception e) {
      // keeps the lines read so far
    }
    setLines(lines);
  }
}
