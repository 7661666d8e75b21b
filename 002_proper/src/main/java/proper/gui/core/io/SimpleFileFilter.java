package proper.gui.core.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for file choosers that accepts files by extension (ignoring case). Directories are
 * always shown, so the user can still navigate.
 */
public class SimpleFileFilter
  extends FileFilter {

  /** the accepted extensions, without dot and in lower case. */
  private Vector extensions;

  /** the description shown in the file chooser. */
  private String description;

  /**
   * Constructor for a filter without extensions, to be added with addExtension.
   */
  public SimpleFileFilter() {
    extensions  = new Vector();
    description = "";
  }

  /**
   * Constructor for a filter of one extension.
   * 
   * @param ext the extension without dot, e.g. "xml"
   * @param description the description shown in the file chooser
   */
  public SimpleFileFilter(String ext, String description) {
    this();
    addExtension(ext);
    setDescription(description);
  }

  /**
   * adds an extension to accept.
   * 
   * @param ext the extension without dot, e.g. "xml"
   */
  public void addExtension(String ext) {
    extensions.add(ext.toLowerCase());
  }

  /**
   * sets the description shown in the file chooser.
   * 
   * @param description the description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * returns the description shown in the file chooser.
   * 
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * accepts directories and files with one of the extensions.
   * 
   * @param f the file to check
   * @return true if accepted
   */
  public boolean accept(File f) {
    if (f.isDirectory())
      return true;

    String name = f.getName().toLowerCase();
    for (int i = 0; i < extensions.size(); i++) {
      if (name.endsWith("." + extensions.get(i)))
        return true;
    }

    return false;
  }
}
