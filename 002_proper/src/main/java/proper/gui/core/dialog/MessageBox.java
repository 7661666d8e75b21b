package proper.gui.core.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

import proper.gui.core.io.ImageLoader;

/**
 * A modal message box with a choice of buttons and an icon from the ImageLoader's folder.
 */
public class MessageBox {

  /** only an OK button. */
  public final static int BUTTONS_OK = JOptionPane.DEFAULT_OPTION;

  /** Yes and No buttons. */
  public final static int BUTTONS_YESNO = JOptionPane.YES_NO_OPTION;

  /** the result of Yes. */
  public final static int RESULT_YES = JOptionPane.YES_OPTION;

  /**
   * shows the message box and returns the button pressed.
   * 
   * @param parent the component the box is centered on, can be null
   * @param title the title of the box
   * @param message the message to display
   * @param buttons the buttons, BUTTONS_OK or BUTTONS_YESNO
   * @param iconFile the icon to display, null for none
   * @return the button pressed, e.g. RESULT_YES, or -1 if the box was closed
   */
  public static int show(Component parent, String title, String message, int buttons, String iconFile) {
    return JOptionPane.showConfirmDialog(
        parent, message, title, buttons, JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon(iconFile));
  }
}
