package proper.util;

import java.util.Vector;

/**
 * The Vector used throughout Proper for lists of lines, nodes, jobs etc.
 */
public class ProperVector extends Vector {

  private static final long serialVersionUID = 1L;

  /**
   * creates an empty vector.
   */
  public ProperVector() {
    super();
  }
}
