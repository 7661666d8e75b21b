package proper.gui.core.io;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the icons of the GUI from one folder on the classpath.
 */
public class ImageLoader {

  /** the folder on the classpath the images are read from. */
  public final static String IMAGE_DIR = "/proper/gui/core/images/";

  /**
   * returns the icon with the given name from the image folder.
   * 
   * @param name the file name of the image, e.g. "open.gif"
   * @return the icon, or null if there is no such image (or no name)
   */
  public static ImageIcon getImageIcon(String name) {
    if (name == null)
      return null;

    URL url = ImageLoader.class.getResource(IMAGE_DIR + name);
    if (url == null)
      return null;

    return new ImageIcon(url);
  }
}
