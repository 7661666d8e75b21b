package proper.gui.core.frame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import proper.app.Application;
import proper.gui.core.dialog.MessageBox;
import proper.io.CommandLine;

/**
 * The base of the tool windows. <code>run(String[])</code> parses the command line, prints
 * description and usage on <code>-help</code> (and opens nothing), otherwise calls
 * <code>initialize()</code> and <code>createFrame()</code>, shows the window and calls
 * <code>afterCreate()</code>. The frame is the listener the subclasses register with
 * <code>this</code>; the listener methods do nothing unless overridden. Without a parent
 * (standalone), closing the frame ends the program.
 * <p>
 * Options: <code>-verbose [value]</code> (passed on to the applications run from the frame) and
 * <code>-help</code>.
 */
public class ChildFrame
  extends JFrame
  implements ActionListener, MouseListener, WindowListener, DocumentListener {

  /** the parent frame, null for a standalone application. */
  protected ApplicationFrame parent;

  /** the parsed command line. */
  protected CommandLine cl;

  /** the status label; created by createFrame, placed by the subclasses that show it. */
  protected JLabel labelStatus;

  /** the font of the text components, as a Font.decode string. */
  protected String font;

  /** whether closing asks for confirmation first. */
  private boolean confirmExit;

  /** where println prints to. */
  private PrintStream output;

  /**
   * Constructor.
   * 
   * @param parent the parent frame, null for a standalone application
   * @param title the title of the frame
   */
  public ChildFrame(ApplicationFrame parent, String title) {
    super(title);

    this.parent = parent;
    cl          = new CommandLine(null);
    font        = "Monospaced-PLAIN-12";
    confirmExit = false;
    output      = System.out;
  }

  /**
   * initializes the variables before the frame is created.
   */
  protected void initialize() {
  }

  /**
   * creates the components of the frame; subclasses call super first.
   */
  protected void createFrame() {
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);

    labelStatus = new JLabel(" ");
  }

  /**
   * is called after the frame is shown.
   * 
   * @return false if the frame is to be closed again
   */
  protected boolean afterCreate() {
    return true;
  }

  /**
   * runs the frame with the arguments.
   * 
   * @param args the command line arguments
   */
  public void run(String[] args) {
    cl = new CommandLine(args);

    if (cl.exists("help")) {
      printDescription();
      printUsage();
      return;
    }

    initialize();
    createFrame();
    setSize(800, 600);
    setLocationRelativeTo(null);
    setVisible(true);

    if (!afterCreate())
      windowClosing(null);
  }

  /**
   * enables or disables the components, e.g. while a FrameThread runs.
   * 
   * @param enabled whether the components are enabled
   */
  protected void setEnabledState(boolean enabled) {
  }

  /**
   * returns the font of the text components.
   * 
   * @return the font as a Font.decode string
   */
  protected String getCustomFont() {
    return font;
  }

  /**
   * sets whether closing asks for confirmation first.
   * 
   * @param confirmExit true to ask
   */
  protected void setConfirmExit(boolean confirmExit) {
    this.confirmExit = confirmExit;
  }

  /**
   * lays out and repaints the frame.
   */
  protected void refresh() {
    validate();
    repaint();
  }

  /**
   * sets where println prints to.
   * 
   * @param output the stream, null for System.out
   */
  public void setOutput(PrintStream output) {
    this.output = (output == null) ? System.out : output;
  }

  /**
   * prints the object to the output.
   * 
   * @param o the object to print
   */
  public void println(Object o) {
    output.println(o);
  }

  /**
   * displays the text in the status label (from any thread).
   * 
   * @param text the text to display
   */
  public void showStatus(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        labelStatus.setText(text);
      }
    });
  }

  /**
   * sends what the application prints to the frame's output, until removeListener.
   * 
   * @param app the application
   */
  public void addListener(Application app) {
    app.setOutput(output);
  }

  /**
   * sends what the application prints to System.out again.
   * 
   * @param app the application
   */
  public void removeListener(Application app) {
    app.setOutput(null);
  }

  /**
   * returns the frame's -verbose as a value for an application's -verbose: the value given, "true"
   * for the bare switch, "false" without it.
   * 
   * @return the verbose value
   */
  public String getVerboseString() {
    if (!cl.exists("verbose"))
      return "false";
    else if (cl.getValue("verbose") == null)
      return "true";
    else
      return cl.getValue("verbose");
  }

  /**
   * shows a modal message box centered on the frame.
   * 
   * @param title the title of the box
   * @param message the message
   * @param buttons e.g. MessageBox.BUTTONS_OK
   * @param iconFile the icon from the ImageLoader's folder, null for none
   * @return the button pressed, e.g. MessageBox.RESULT_YES
   */
  public int showMessageBox(String title, String message, int buttons, String iconFile) {
    return MessageBox.show(this, title, message, buttons, iconFile);
  }

  /**
   * prints a short description of the frame to stdout.
   */
  public void printDescription() {
  }

  /**
   * prints the options to stdout: " -name &lt;value&gt;", then "  description".
   */
  public void printUsage() {
    System.out.println(" -verbose [<value>]");
    System.out.println("  the applications run from the frame print more information");
    System.out.println(" -help");
    System.out.println("  prints this help");
  }

  /**
   * closes the frame, after a confirmation if set; a standalone frame ends the program. Also
   * called with null to close the frame from code.
   * 
   * @param e the event, can be null
   */
  public void windowClosing(WindowEvent e) {
    if (confirmExit) {
      if (showMessageBox("Exit", "There are unsaved changes. Exit anyway?", MessageBox.BUTTONS_YESNO, "question.gif") != MessageBox.RESULT_YES)
        return;
    }

    dispose();

    if (parent == null)
      System.exit(0);
  }

  public void actionPerformed(ActionEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void insertUpdate(DocumentEvent e) {
  }

  public void removeUpdate(DocumentEvent e) {
  }

  public void changedUpdate(DocumentEvent e) {
  }
}
