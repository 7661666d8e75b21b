package proper.util;

import java.util.Vector;

/**
 * A Vector for the project's lists.
 */
public class ProperVector extends Vector {
}
