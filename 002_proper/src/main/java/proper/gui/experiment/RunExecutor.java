package proper.gui.experiment;

import java.util.Vector;

import javax.swing.DefaultListModel;

import org.apache.tools.ant.Task;

import proper.app.Application;
import proper.gui.core.frame.FrameThread;
import proper.io.Ant;
import proper.io.AntTarget;
import proper.io.CommandLine;
import proper.util.ProperVector;

/**
 * Worker thread that runs the Java tasks of the chosen targets. beforeRun and afterRun bracket the
 * work, e.g. for disabling controls through setEnabledState.
 */
class RunExecutor 
  extends FrameThread {

  /** the owner of this thread. */
  private Run owner;
  
  /**
   * initializes the thread.
   */
  public RunExecutor(Run owner) {
    super(owner);
    
    this.owner = owner;
  }

  /**
   * runs the selected targets.
   * 
   * @see #beforeRun()
   * @see #afterRun()
   * @see #isRunning()
   * @see #owner
   */
  public void run() {
    beforeRun();

    // hide, if autorun is set
    if (owner.getParameters().hasValue("autorun"))
      owner.setVisible(false);
    
    owner.errorList.clear();
    
    // get the targets to run
    DefaultListModel model   = (DefaultListModel) owner.listTargets.getModel();
    Vector           targets = new ProperVector();
    // With no selection every target runs in list order, otherwise only the selected ones.
    if (owner.listTargets.getSelectedIndex() == -1) {
      for (int j = 0; j < model.size(); j++)
        targets.add(model.getElementAt(j));
    }
    else {
      for (int j = 0; j < owner.listTargets.getSelectedIndices().length; j++)
        targets.add(model.getElementAt(owner.listTargets.getSelectedIndices()[j]));
    }
    for (int i = 0; i < targets.size(); i++) {
      // Shows progress as a count of all targets, e.g. "2/5", including those skipped below.
      owner.showStatus((i+1) + "/" + targets.size());
      
      // each experiment can have several Java tasks !
      AntTarget target = (AntTarget) targets.get(i);
      Vector    tasks  = target.getJavaTasks();
      Ant       ant    = target.getAnt();
      if ((tasks == null) || (tasks.size() == 0))
        continue;
      
      // execute tasks
      for (int k = 0; k < tasks.size(); k++) {
        try {
          Task task           = (Task) tasks.get(k);
          Application app     = Application.createInstance(ant.getClassname(task));
          owner.addListener(app);
          CommandLine cl = new CommandLine(ant.getArguments(task));
          // The frame's verbose setting overrides whatever the ANT arguments gave.
          cl.setValue("verbose", owner.getVerboseString());
          // Only a false return is recorded as an error. Exceptions are printed but not added to
          // errorList.
          if (!app.run(cl.toArray()))
            owner.errorList.add(task);
          owner.removeListener(app);
        }
        catch (Exception e) {
          owner.println(e);
        }
        
        owner.println("\n---\n");
        
        // stop running experiment
        if (!isRunning())
          break;
      }
      
      // stop running experiment
      if (!isRunning())
        break;
    }
    
    afterRun();
    
    // kill app, if autorun is set
    if (owner.getParameters().hasValue("autorun"))
      owner.close();
    
    // errors
    if (owner.errorList.size() > 0)
      owner.displayErrors();
  }
}
