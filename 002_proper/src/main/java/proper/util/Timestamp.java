package proper.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current date and time plus a label, to put in front of a line, e.g.
 * "2024-05-01 12:00:00\t127.0.0.1:31416\t".
 */
public class Timestamp {

  /** the separator after date-time and label. */
  public static final String SEPARATOR = "\t";

  private String stamp;

  /**
   * takes the current date and time.
   *
   * @param label  the label following the date-time
   */
  public Timestamp(String label) {
    stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
      + SEPARATOR + label + SEPARATOR;
  }

  /**
   * returns date-time, label and separators.
   */
  public String toString() {
    return stamp;
  }
}
