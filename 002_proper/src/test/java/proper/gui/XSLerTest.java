/*
 * Drives the XSLer window on the Swing event thread through its four tabs. XML and XSL files are
 * loaded by typing a path and clicking Reload, and Generate transforms them into the output tab.
 * Save writes the output and clears the asterisk in its tab title, and the fourth tab turns the
 * chosen text into a Java string statement. find locates components depth first, optionally by
 * button label, and load combines setting the path field with clicking Reload.
 */
package proper.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.gui.util.XSLer;

/**
 * XSLer driven through its components on the event thread (needs a display, e.g. xvfb-run).
 * Files are set the way XSLer sets them after its chooser returns, then Reload/Save run without
 * a dialog.
 */
public class XSLerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private JTabbedPane tabs;

  /** the first component of the class in the tab (depth first). */
  private static <T> T find(Container c, Class<T> cls, String text) {
    for (Component child : c.getComponents()) {
      // The text check casts to AbstractButton, so a non-null text only works when cls is a button
      // type. A child is tested before its descendants, and its descendants before later siblings.
      if (cls.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
        return cls.cast(child);
      if (child instanceof Container) {
        T result = find((Container) child, cls, text);
        if (result != null)
          return result;
      }
    }
    return null;
  }

  private Container tab(int i) {
    return (Container) tabs.getComponentAt(i);
  }

  private void load(int i, File file) {
    find(tab(i), JTextField.class, null).setText(file.getAbsolutePath());
    find(tab(i), AbstractButton.class, "Reload").doClick();
  }

  @Test
  public void generateSaveAndJava() throws Exception {
    final File xml = tmp.newFile("a.xml");
    final File xsl = tmp.newFile("a.xsl");
    final File out = new File(tmp.getRoot(), "out.txt");
    Files.write(xml.toPath(), "<a><b>x</b><b>say \"hi\"</b></a>\n".getBytes("UTF-8"));
    Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
        + "<xsl:output method=\"text\"/>\n"
        + "<xsl:template match=\"/\"><xsl:for-each select=\"a/b\"><xsl:value-of select=\".\"/><xsl:text>&#10;</xsl:text></xsl:for-each></xsl:template>\n"
        + "</xsl:stylesheet>\n").getBytes("UTF-8"));
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final XSLer frame = new XSLer(null);

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.run(new String[0]);
        // Anything printed to this stream, such as a reported exception, makes the final check on
        // printed fail.
        frame.setOutput(new PrintStream(printed, true));
        tabs = find(frame.getContentPane(), JTabbedPane.class, null);
        assertEquals(4, tabs.getTabCount());
        JTextArea output = find(tab(2), JTextArea.class, null);

        // XML loaded, XSL still empty: Generate gives nothing and reports no exception
        load(0, xml);
        assertEquals("XML", tabs.getTitleAt(0));
        // saved unchanged, the file stays as it was
        find(tab(0), AbstractButton.class, "Save").doClick();
        find(tab(2), AbstractButton.class, "Generate").doClick();
        assertEquals("", output.getText());

        load(1, xsl);
        find(tab(2), AbstractButton.class, "Generate").doClick();
        // The stylesheet writes the text of each b element followed by a newline, so two b
        // elements give two lines. The quotes stay unescaped because the output method is text.
        assertEquals("x\nsay \"hi\"\n", output.getText());
        // The asterisk marks output that has not been saved yet; saving to out.txt removes it.
        assertEquals("Output *", tabs.getTitleAt(2));

        find(tab(2), JTextField.class, null).setText(out.getAbsolutePath());
        find(tab(2), AbstractButton.class, "Save").doClick();
        assertEquals("Output", tabs.getTitleAt(2));

        find(tab(3), JTextField.class, null).setText("s");
        find(tab(3), JComboBox.class, null).setSelectedItem("Output");
        find(tab(3), AbstractButton.class, "Generate").doClick();
        // With variable name s and source Output, the lines are joined with + and the inner quotes
        // are escaped with backslashes. No part appears for the trailing empty line.
        assertEquals("s = \"x\"\n + \"say \\\"hi\\\"\";\n", find(tab(3), JTextArea.class, null).getText());
        frame.dispose();
      }
    });
    assertEquals("", printed.toString());
    // The XML file still holds exactly the bytes written at the start, even after Save on the
    // unchanged tab.
    assertEquals("<a><b>x</b><b>say \"hi\"</b></a>\n", new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
    // Only the start of out.txt is compared, so anything after the generated text goes unchecked.
    assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").startsWith("x\nsay \"hi\"\n"));
  }
}
