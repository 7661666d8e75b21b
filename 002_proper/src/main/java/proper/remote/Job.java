/*
 * Splits a job line into its command part and any trailing extra commands, and derives the class
 * name, arguments and log file from the command part. For example, 'Foo -log out.txt;get_file a b'
 * gives class 'Foo', arguments '-log out.txt' and one additional command 'get_file a b'.
 */
package proper.remote;

import proper.io.CommandLine;
import proper.util.Strings;

/**
 * A little helper class for storing a Job + the additional JobServer/JobClient
 * commands.
 */
public class Job {

  public static final String SEPARATOR = ";";

  private String data;
  private String additional;

  /**
   * Everything after the first separator is rejoined into additional, so 'A;B;C' keeps data 'A'
   * and additional 'B;C'.
   */
  public Job(String data){
    String[] parts = Strings.breakUp(data, SEPARATOR, "\"");
    this.data       = parts[0];
    this.additional = "";

    for (int i = 1; i < parts.length; i++){
      if (i > 1)
        additional += SEPARATOR;
      additional += parts[i];
    }
  }

  public String getClassName(){
    String[] parts;

    parts = Strings.breakUp(data, " ", "\"");

    return parts[0];
  }

  public String[] getParameter(){
    String[] parts;
    String params;

    if (!data.equals("")){
      params = data.substring(getClassName().length(), data.length());

      parts = Strings.breakUp(params, " ", "\"");

      // enclose in quotes if necessary
      for (int i = 0; i < parts.length; i++){
        // A piece that contains a space after its first character and neither starts nor ends with
        // a quote is wrapped in quotes, so a b becomes "a b".
        if ((parts[i].indexOf(" ") > 0) && (! parts[i].startsWith("\"")) && (! parts[i].endsWith("\""))){
          parts[i] = "\"" + parts[i] + "\"";
        }
      }

      return parts;
    }
    else
      return null;
  }

  public String[] getAdditional(){
    String[] parts;

    if (!additional.equals(""))
      parts = Strings.breakUp(additional, SEPARATOR, "\"");
    else
      parts = null;

    return parts;
  }

  /**
   * returns the contents of the log-parameter
   * @return            the filename of the log
   */
  public String getLogFilename(){
    CommandLine cl = new CommandLine(getParameter());

    return cl.getValue("log");
  }

  public String toString(){
    String result = data;

    if (! additional.equals(""))
      result = result + SEPARATOR + additional;

    return result;
  }

}
