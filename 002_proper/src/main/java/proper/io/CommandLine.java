package proper.io;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import proper.util.ProperVector;

/**
 * The options of a command line: <code>-name value</code> or a bare switch
 * <code>-name</code>.
 * <ul>
 *   <li><code>-name</code> takes the next token as its value unless that
 *       token starts with <code>-</code>; otherwise (or at the end) it is a
 *       switch. Tokens that follow no option are ignored.</li>
 *   <li>An empty value (<code>-verbose ""</code>) is kept as "".</li>
 *   <li>One pair of double quotes around a value is stripped
 *       (<code>"a b"</code> gives <code>a b</code>).</li>
 *   <li>Since a value cannot start with <code>-</code>, a value that starts
 *       with <code>=</code> stands for one starting with <code>-</code>: it is
 *       read here, when parsing, so <code>-max_depth =1</code> gives the value
 *       <code>-1</code> and <code>-additional "=R first,last -V -A"</code> the
 *       value <code>-R first,last -V -A</code>. <code>toArray()</code> writes
 *       such values back with <code>=</code>. A value can therefore not start
 *       with a literal <code>=</code>.</li>
 * </ul>
 * <code>exists</code> and <code>hasValue</code> are both true for a switch and
 * for an option with a value (also an empty one); <code>getValue</code> gives
 * null for a switch and for an absent option.
 */
public class CommandLine {

  /** option name (without "-") to value, null for a switch. */
  private Map<String, String> options;

  /**
   * parses the arguments.
   *
   * @param args  the arguments, can be null
   */
  public CommandLine(String[] args) {
    options = new LinkedHashMap<String, String>();

    if (args == null)
      return;

    for (int i = 0; i < args.length; i++) {
      if ((args[i] == null) || !args[i].startsWith("-") || (args[i].length() < 2))
        continue;
      String name = args[i].substring(1);
      String value = null;
      if ((i + 1 < args.length) && (args[i + 1] != null) && !args[i + 1].startsWith("-")) {
        i++;
        value = args[i];
        if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\""))
          value = value.substring(1, value.length() - 1);
        if (value.startsWith("="))
          value = "-" + value.substring(1);
      }
      options.put(name, value);
    }
  }

  /**
   * whether the option was given, as switch or with a value.
   *
   * @param name  the option name without "-"
   * @return      true if given
   */
  public boolean exists(String name) {
    return options.containsKey(name);
  }

  /**
   * whether the option was given, as switch or with a value (same as
   * <code>exists</code>).
   *
   * @param name  the option name without "-"
   * @return      true if given
   */
  public boolean hasValue(String name) {
    return exists(name);
  }

  /**
   * returns the value of the option.
   *
   * @param name  the option name without "-"
   * @return      the value, null if absent or a switch
   */
  public String getValue(String name) {
    return options.get(name);
  }

  /**
   * sets (or adds) the option; null makes it a switch.
   *
   * @param name   the option name without "-"
   * @param value  the value
   */
  public void setValue(String name, String value) {
    options.put(name, value);
  }

  /**
   * returns the options as arguments that parse back to the same options.
   *
   * @return  the arguments
   */
  public String[] toArray() {
    ProperVector result = new ProperVector();
    Iterator<Map.Entry<String, String>> iter = options.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      result.add("-" + entry.getKey());
      String value = entry.getValue();
      if (value == null)
        continue;
      if (value.startsWith("-"))
        value = "=" + value.substring(1);
      if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\""))
        value = "\"" + value + "\"";
      result.add(value);
    }

    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * returns the options as one command line string, values with spaces or
   * empty ones in double quotes.
   *
   * @return  the command line
   */
  public String getParameters() {
    String[] args = toArray();
    StringBuffer result = new StringBuffer();

    for (int i = 0; i < args.length; i++) {
      if (i > 0)
        result.append(" ");
      if ((args[i].length() == 0) || (args[i].indexOf(' ') > -1))
        result.append("\"" + args[i] + "\"");
      else
        result.append(args[i]);
    }

    return result.toString();
  }
}
