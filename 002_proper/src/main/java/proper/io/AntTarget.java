package proper.io;

import java.util.Vector;

import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

import proper.util.ProperVector;

/**
 * A named target of an ANT file, as listed by Run: it knows its file and its
 * <code>&lt;java&gt;</code> tasks.
 */
public class AntTarget {
  
  /** the ANT file the target belongs to. */
  private Ant ant;
  
  /** the target. */
  private Target target;
  
  /**
   * Constructor.
   * 
   * @param ant the ANT file the target belongs to
   * @param target the target
   */
  public AntTarget(Ant ant, Target target) {
    this.ant    = ant;
    this.target = target;
  }
  
  /**
   * returns the ANT file the target belongs to.
   * 
   * @return the ANT file
   */
  public Ant getAnt() {
    return ant;
  }
  
  /**
   * returns the name of the ANT file, exactly as it was given to the Ant.
   * 
   * @return the filename
   */
  public String getFilename() {
    return ant.getFilename();
  }
  
  /**
   * returns the <code>&lt;java&gt;</code> tasks of the target, in file order.
   * 
   * @return the java tasks
   */
  public Vector getJavaTasks() {
    Vector result = new ProperVector();
    Task[] tasks  = target.getTasks();
    
    for (int i = 0; i < tasks.length; i++) {
      if ("java".equals(tasks[i].getTaskName()))
        result.add(tasks[i]);
    }
    
    return result;
  }
  
  /**
   * returns the name of the target, which is what the list shows.
   * 
   * @return the name of the target
   */
  @Override
  public String toString() {
    return target.getName();
  }
}
