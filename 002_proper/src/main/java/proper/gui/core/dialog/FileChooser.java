package proper.gui.core.dialog;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that starts in a given directory.
 */
public class FileChooser
  extends JFileChooser {

  /**
   * Constructor.
   * 
   * @param dir the directory to start in
   */
  public FileChooser(File dir) {
    super(dir);
  }
}
