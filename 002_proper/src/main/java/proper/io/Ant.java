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
import proper.xml.Transformer;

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
  
  /** the value attribute in a start tag. */
  private final static Pattern VALUE = Pattern.compile("\\svalue\\s*=\\s*([\"'])(.*?)\\1", Pattern.DOTALL);
  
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
    
    Vector tasks = getPropertyTasks();
    for (int i = 0; i < tasks.size(); i++) {
      Hashtable attr = ((Task) tasks.get(i)).getRuntimeConfigurableWrapper().getAttributeMap();
      names.add(attr.get("name").toString());
      values.put(attr.get("name").toString(), attr.get("value").toString());
    }
    fileValues.putAll(values);
  }
  
  /**
   * returns the tasks defining the properties: the first top-level (i.e., in the implicit
   * target "") <code>&lt;property name="..." value="..."/&gt;</code> of each name, in file order.
   * 
   * @return the property tasks
   */
  private Vector getPropertyTasks() {
    Vector result = new ProperVector();
    Vector seen   = new ProperVector();
    
    if (project == null)
      return result;
    Target implicit = project.getTargets().get("");
    if (implicit == null)
      return result;
    Task[] tasks = implicit.getTasks();
    for (int i = 0; i < tasks.length; i++) {
      if (!"property".equals(tasks[i].getTaskName()))
        continue;
      Hashtable attr = tasks[i].getRuntimeConfigurableWrapper().getAttributeMap();
      if (!attr.containsKey("name") || !attr.containsKey("value") || seen.contains(attr.get("name")))
        continue;
      seen.add(attr.get("name"));
      result.add(tasks[i]);
    }
    
    return result;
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
   * writes the changed property values back into the file: only the <code>value</code> of the
   * property elements that define them changes, the rest of the file stays as it is.
   * 
   * @return true if the file was written
   */
  public boolean save() {
    try {
      String       content = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
      StringBuffer result  = new StringBuffer(content);
      // the locations of the elements in the file as it is now
      read();
      Vector tasks = getPropertyTasks();
      // from the last to the first element, so the offsets before stay valid
      for (int i = tasks.size() - 1; i >= 0; i--) {
        Task   task = (Task) tasks.get(i);
        String name = task.getRuntimeConfigurableWrapper().getAttributeMap().get("name").toString();
        if (values.get(name).equals(fileValues.get(name)))
          continue;
        // the parser locates an element right after its start tag
        int end = 0;
        for (int n = 1; n < task.getLocation().getLineNumber(); n++)
          end = content.indexOf('\n', end) + 1;
        end  += task.getLocation().getColumnNumber() - 1;
        int start = content.lastIndexOf("<property", end);
        Matcher value = VALUE.matcher(content.substring(start, end));
        if (!value.find())
          continue;
        result.replace(start + value.start(2), start + value.end(2), Transformer.toXML(values.get(name).toString()));
      }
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
