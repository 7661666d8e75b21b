package proper.app;

import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

import proper.io.CommandLine;

/**
 * The base of the Proper applications. <code>run(String[])</code> calls
 * <code>defaultParameters()</code> and <code>defineParameters()</code>,
 * parses the arguments, prints description and usage on <code>-help</code>,
 * refuses a missing required option with its usage and otherwise returns
 * <code>process()</code>. It never calls System.exit.
 * <p>
 * Every application accepts <code>-verbose [value]</code> (on as a switch or
 * with any value but "", "no" or "false"), <code>-log &lt;file&gt;</code>
 * (what <code>println</code> prints also goes to that file, which is
 * overwritten unless <code>-append_log</code> is given; "no" or "false" as
 * its value count as not given) and <code>-help</code>.
 * <p>
 * Everything <code>println</code> prints goes to one output stream,
 * System.out unless changed with <code>setOutput</code>.
 */
public abstract class Application {

  /** the parsed command line. */
  protected CommandLine cl;

  /** the option definitions (Definition). */
  private Vector definitions;

  /** where println prints to. */
  private PrintStream output;

  /** the log file, null without -log. */
  private PrintWriter log;

  /** a defined option. */
  private static class Definition {
    String name;
    String description;
    boolean hasValue;
    String valueDescription;
    boolean optional;
  }

  /**
   * initializes the application.
   */
  public Application() {
    cl          = new CommandLine(null);
    definitions = new Vector();
    output      = System.out;
  }

  /**
   * sets the default values of the parameters; called at the start of
   * <code>run</code>.
   */
  protected void defaultParameters() {
  }

  /**
   * defines the options with <code>addDefinition</code>; called at the start
   * of <code>run</code>. Subclasses call super first.
   */
  protected void defineParameters() {
    addDefinition("verbose", "prints more information (off for '', 'no', 'false')", true, "[<value>]", true);
    addDefinition("log", "what is printed also goes to this file", true, "<file>", true);
    addDefinition("append_log", "appends to the log file instead of overwriting it", false, "", true);
    addDefinition("help", "prints this help", false, "", true);
  }

  /**
   * defines an option.
   *
   * @param name              the name without "-"
   * @param description       what the option does
   * @param hasValue          whether the option takes a value
   * @param valueDescription  the value as shown in the usage, e.g. "&lt;file&gt;"
   * @param optional          false if the option is required
   */
  protected void addDefinition(String name, String description, boolean hasValue, String valueDescription, boolean optional) {
    Definition def = new Definition();
    def.name             = name;
    def.description      = description;
    def.hasValue         = hasValue;
    def.valueDescription = valueDescription;
    def.optional         = optional;
    definitions.add(def);
  }

  /**
   * prints a short description of the application to stdout.
   */
  public void printDescription() {
  }

  /**
   * prints the options to stdout: " -name &lt;value&gt;", then "  description".
   */
  public void printUsage() {
    for (int i = 0; i < definitions.size(); i++) {
      Definition def = (Definition) definitions.get(i);
      if (def.hasValue)
        System.out.println(" -" + def.name + " " + def.valueDescription);
      else
        System.out.println(" -" + def.name);
      System.out.println("  " + def.description + (def.optional ? "" : " (required)"));
    }
  }

  /**
   * whether the option is given and its value is not "", "no" or "false".
   */
  private boolean isOn(String name) {
    if (!cl.exists(name))
      return false;
    String value = cl.getValue(name);
    return (value == null)
      || !(value.equals("") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false"));
  }

  /**
   * whether -verbose is on.
   *
   * @return  true if verbose
   */
  public boolean getVerbose() {
    return isOn("verbose");
  }

  /**
   * sets where println prints to.
   *
   * @param output  the stream, null for System.out
   */
  public void setOutput(PrintStream output) {
    this.output = (output == null) ? System.out : output;
  }

  /**
   * prints the object to the output and, with -log, to the log file.
   *
   * @param o  the object to print
   */
  public synchronized void println(Object o) {
    output.println(o);
    if (log != null) {
      log.println(o);
      log.flush();
    }
  }

  /**
   * does the work of the application.
   *
   * @return            true if successful
   * @throws Exception  if something goes wrong
   */
  protected abstract boolean process() throws Exception;

  /**
   * runs the application with the arguments.
   *
   * @param args  the arguments
   * @return      the result of process(), false if an option is missing or
   *              process throws
   */
  public boolean run(String[] args) {
    definitions.clear();
    defaultParameters();
    defineParameters();
    cl = new CommandLine(args);

    if (cl.exists("help")) {
      printDescription();
      printUsage();
      return true;
    }

    try {
      String file = cl.getValue("log");
      if ((file != null) && (file.length() > 0))
        log = new PrintWriter(new FileWriter(file, isOn("append_log")));

      for (int i = 0; i < definitions.size(); i++) {
        Definition def = (Definition) definitions.get(i);
        if (!def.optional && (!cl.exists(def.name) || (def.hasValue && cl.getValue(def.name) == null))) {
          println("Missing option -" + def.name + "!");
          printUsage();
          return false;
        }
      }
      return process();
    }
    catch (Exception e) {
      println(e);
      return false;
    }
    finally {
      synchronized (this) {
        if (log != null)
          log.close();
        log = null;
      }
    }
  }

  /**
   * creates an application by its class name.
   *
   * @param classname   the full class name
   * @return            the new instance
   * @throws Exception  if the class cannot be found, is no Application or
   *                    cannot be instantiated
   */
  public static Application createInstance(String classname) throws Exception {
    Class cls = Class.forName(classname, false, Application.class.getClassLoader());

    // only an Application is constructed
    if (!Application.class.isAssignableFrom(cls))
      throw new ClassCastException(classname + " is no " + Application.class.getName());
    return (Application) cls.getDeclaredConstructor().newInstance();
  }
}
