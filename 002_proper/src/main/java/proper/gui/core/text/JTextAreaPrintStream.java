package proper.gui.core.text;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A PrintStream that appends what is printed to a text area. It may be written from any thread: the
 * text is appended on the event thread.
 */
public class JTextAreaPrintStream
  extends PrintStream {

  /**
   * the stream behind the PrintStream that turns the bytes back into text (in the same default
   * charset the PrintStream encodes with) and appends it to the area.
   */
  private static class AreaOutputStream
    extends OutputStream {

    /** the area to append to. */
    private JTextArea area;

    public AreaOutputStream(JTextArea area) {
      this.area = area;
    }

    public void write(int b) {
      write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
      final String text = new String(b, off, len);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          area.append(text);
          area.setCaretPosition(area.getDocument().getLength());
        }
      });
    }
  }

  /**
   * Constructor.
   * 
   * @param area the text area to append to
   */
  public JTextAreaPrintStream(JTextArea area) {
    super(new AreaOutputStream(area), true);
  }
}
