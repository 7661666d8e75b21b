package proper.gui.experiment;

import proper.gui.core.frame.ApplicationFrame;
import proper.gui.core.frame.ChildFrame;

/**
 * Frame titled "Setup". All behaviour beyond the description comes from ExperimentFrame.
 */
public class Setup
  extends ExperimentFrame {

  /**
   * Constructor.
   * 
   * @param parent the parent of the frame
   */
  public Setup(ApplicationFrame parent) {
    super(parent, "Setup");
  }
  
  /**
   * Prints a brief description of the application to stdout.
   */
  public void printDescription() {
    System.out.println("A frontend for setting up the environment for the experiments.");
    System.out.println();
  }
  
  /**
   * Starts the application.
   * 
   * @param args the commandline arguments
   */
  public static void main(String[] args) throws Exception {
    // A null parent runs the frame as a standalone application.
    ChildFrame frame = new Setup(null);
    frame.run(args);
  }
}
