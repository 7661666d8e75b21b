package proper.remote.messages;

/**
 * A message carrying the lines of a file and its filename.
 */
public class FileMessage extends DataMessage {

  /** the element holding the filename. */
  public static final String FILENAME = "filename";

  /**
   * initializes the message with type, address and payload of the given one.
   *
   * @param msg  the message to take the data from
   */
  public FileMessage(Message msg) {
    super(msg);
  }

  /**
   * returns the filename, null if none.
   */
  public String getFilename() {
    return getValue(FILENAME);
  }

  /**
   * sets the filename.
   *
   * @param filename  the filename, null for none
   */
  public void setFilename(String filename) {
    setValue(FILENAME, filename);
  }
}
