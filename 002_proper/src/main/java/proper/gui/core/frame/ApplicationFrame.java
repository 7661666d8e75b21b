package proper.gui.core.frame;

import javax.swing.JFrame;

/**
 * The main window a ChildFrame may belong to. A child frame without one (a null parent) runs as a
 * standalone application.
 */
public class ApplicationFrame
  extends JFrame {
}
