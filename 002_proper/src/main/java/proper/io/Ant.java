package proper.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

import proper.util.ProperVector;

/**
 * An ANT file read with the Apache Ant library, which also sets the values of its
 * <code>&lt;property&gt;</code> elements. It gives the named targets in file order, the classname
 * and the <code>&lt;arg&gt;</code> values of <code>&lt;java&gt;</code> tasks with
 * <code>${...}</code> expanded, and the properties the file defines with
 * <code>&lt;property name="..." value="..."/&gt;</code>. A changed property value is used by the
 * following expansions (like <code>ant -Dname=value</code>, so the properties defined after it
 * follow it) and <code>save()</code> writes it back into the file.
 */
public class Ant {
  
  /** the tag of a property definition in the file. */
  private final static Pattern PROPERTY = Pattern.compile("<property\\b[^>]*>");
  
  /** the name of the ANT file, as given to the constructor. */
  private String filename;
  
  /** the project the file was read into, null if Ant refused the file. */
  private Project project;
  
  /** the names of the properties the file defines, in file order. */
  private Vector names;
  
  /** the current values of the properties, as written in the file (name - value). */
  private Hashtable values;
  
  /** the values of the properties as they are in the file (name - value). */
  private Hashtable fileValues;
  
  /** the changed properties with their expanded values, handed to Ant as user properties. */
  private Hashtable overrides;
  
  /**
   * reads the given ANT file. A file Ant refuses gives no targets and a message.
   * 
   * @param filename the ANT file to read
   */
  public Ant(String filename) {
    this.filename = filename;
    names         = new ProperVector();
    values        = new Hashtable();
    fileValues    = new Hashtable();
    overrides     = new Hashtable();
    
    read();
    
    // the properties are the top-level tasks, in the implicit target ""
    if (project == null)
      return;
    Target implicit = (Target) project.getTargets().get("");
    if (implicit == null)
      return;
    Task[] tasks = implicit.getTasks();
    for (int i = 0; i < tasks.length; i++) {
      if (!"property".equals(tasks[i].getTaskName()))
        continue;
      Hashtable attr = tasks[i].getRuntimeConfigurableWrapper().getAttributeMap();
      if (!attr.containsKey("name") || !attr.containsKey("value") || names.contains(attr.get("name")))
        continue;
      names.add(attr.get("name").toString());
      values.put(attr.get("name").toString(), attr.get("value").toString());
    }
    fileValues.putAll(values);
  }
  
  /**
   * (re-)reads the file into a new project, with the changed properties set beforehand.
   */
  private void read() {
    project = new Project();
    try {
      project.init();
      Iterator iter = overrides.keySet().iterator();
      while (iter.hasNext()) {
        String name = iter.next().toString();
        project.setUserProperty(name, overrides.get(name).toString());
      }
      ProjectHelper.configureProject(project, new File(filename));
    }
    catch (BuildException e) {
      System.out.println("Cannot read ANT file '" + filename + "': " + e.getMessage());
      project = null;
    }
  }
  
  /**
   * returns the filename, exactly as given to the constructor.
   * 
   * @return the filename
   */
  public String getFilename() {
    return filename;
  }
  
  /**
   * returns one AntTarget for each named target of the file, in file order.
   * 
   * @return the targets
   */
  public Vector getAntTargets() {
    Vector result  = new ProperVector();
    Vector targets = new ProperVector();
    
    if (project == null)
      return result;
    
    Enumeration enm = project.getTargets().elements();
    while (enm.hasMoreElements()) {
      Target target = (Target) enm.nextElement();
      if (target.getName().length() > 0)
        targets.add(target);
    }
    Collections.sort(targets, (a, b) -> ((Target) a).getLocation().getLineNumber() - ((Target) b).getLocation().getLineNumber());
    
    for (int i = 0; i < targets.size(); i++)
      result.add(new AntTarget(this, (Target) targets.get(i)));
    
    return result;
  }
  
  /**
   * expands the <code>${...}</code> in the given string with the current properties.
   * 
   * @param s the string to expand
   * @return the expanded string
   */
  protected String expand(String s) {
    if ((s == null) || (project == null))
      return s;
    else
      return project.replaceProperties(s);
  }
  
  /**
   * returns the classname of the given java task.
   * 
   * @param task the java task
   * @return the classname, expanded
   */
  public String getClassname(Task task) {
    Object classname = task.getRuntimeConfigurableWrapper().getAttributeMap().get("classname");
    return expand((classname == null) ? null : classname.toString());
  }
  
  /**
   * returns the values of the <code>&lt;arg&gt;</code> elements of the given java task.
   * 
   * @param task the java task
   * @return the arguments, expanded
   */
  public String[] getArguments(Task task) {
    Vector      result = new ProperVector();
    Enumeration enm    = task.getRuntimeConfigurableWrapper().getChildren();
    
    while (enm.hasMoreElements()) {
      RuntimeConfigurable child = (RuntimeConfigurable) enm.nextElement();
      if ("arg".equals(child.getElementTag()) && child.getAttributeMap().containsKey("value"))
        result.add(expand(child.getAttributeMap().get("value").toString()));
    }
    
    return (String[]) result.toArray(new String[result.size()]);
  }
  
  /**
   * returns the names of the properties the file defines, in file order.
   * 
   * @return the names
   */
  public Vector getPropertyNames() {
    Vector result = new ProperVector();
    result.addAll(names);
    return result;
  }
  
  /**
   * returns the value of a property as written in the file (<code>${...}</code> not expanded).
   * 
   * @param name the property
   * @return the value, null if the file doesn't define it
   */
  public String getPropertyValue(String name) {
    return (String) values.get(name);
  }
  
  /**
   * changes the value of a property; the following expansions use it.
   * 
   * @param name the property
   * @param value the new value, as it would be written in the file
   */
  public void setPropertyValue(String name, String value) {
    if (!names.contains(name) || value.equals(values.get(name)))
      return;
    values.put(name, value);
    overrides.put(name, expand(value));
    read();
  }
  
  /**
   * escapes the value for an XML attribute.
   * 
   * @param value the value to escape
   * @return the escaped value
   */
  private static String toXML(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&apos;");
  }
  
  /**
   * writes the changed property values back into the file, leaving the rest of it as it is.
   * 
   * @return true if the file was written
   */
  public boolean save() {
    try {
      String       content = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
      StringBuffer result  = new StringBuffer();
      Matcher      matcher = PROPERTY.matcher(content);
      while (matcher.find()) {
        String  tag  = matcher.group();
        Matcher name = Pattern.compile("\\bname\\s*=\\s*([\"'])(.*?)\\1").matcher(tag);
        if (name.find() && values.containsKey(name.group(2)) && !values.get(name.group(2)).equals(fileValues.get(name.group(2))))
          tag = Pattern.compile("\\bvalue\\s*=\\s*([\"'])(.*?)\\1").matcher(tag)
            .replaceFirst(Matcher.quoteReplacement("value=\"" + toXML(values.get(name.group(2)).toString()) + "\""));
        matcher.appendReplacement(result, Matcher.quoteReplacement(tag));
      }
      matcher.appendTail(result);
      Files.write(Paths.get(filename), result.toString().getBytes(StandardCharsets.UTF_8));
      fileValues.putAll(values);
      return true;
    }
    catch (Exception e) {
      System.out.println("Cannot save ANT file '" + filename + "': " + e);
      return false;
    }
  }
}
