/*
 * Tests Setup and Ant on experiment files. Setup shows the top-level name and value properties and
 * saves an edited value back with XML escaping, leaving the rest of the file text unchanged.
 * Reload discards unsaved edits. The second test sets a property through Ant and checks that the
 * expanded class name and arguments use the new value, including a property built on it.
 */
package proper.gui.experiment;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.io.Ant;

public class SetupTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Setup shows the properties of an experiment file; a changed value is saved (nothing else) and read again. */
  @Test
  public void savesTheEnvironment() throws Exception {
    File xml = tmp.newFile("exp.xml");
    Files.write(xml.toPath(), ("<project name=\"p\" default=\"all\">\n"
        + "  <property environment=\"env\"/>\n"
        + "  <property name=\"proper-dir\" value=\"${user.dir}\"/>\n"
        + "  <!-- <property name=\"user\" value=\"old\"/> -->\n"
        + "  <property name=\"user\" value=\"alice\"/>\n"
        + "  <property name=\"output\" value=\"${proper-dir}/tmp/p\"/>\n"
        + "  <target name=\"all\"><property name=\"user\" value=\"inner\"/></target>\n</project>\n").getBytes("UTF-8"));
    String before = new String(Files.readAllBytes(xml.toPath()), "UTF-8");

    final Setup setup = new Setup(null);
    setup.run(new String[]{"-filename", xml.getPath()});
    try {
      final JTable table = RunTest.find(setup.getContentPane(), JTable.class);
      // Three rows: the environment property, the commented-out line and the property inside the
      // target are not listed. Row 1 is user, and row 2 is output with its value shown unexpanded.
      assertEquals(3, table.getRowCount());
      assertEquals("user", table.getValueAt(1, 0));
      assertEquals("${proper-dir}/tmp/p", table.getValueAt(2, 1));

      SwingUtilities.invokeAndWait(() -> {
        table.setValueAt("bob & \"eve\" >", 1, 1);
        setup.actionPerformed(new ActionEvent(setup, 0, "save"));
      });
      assertEquals("bob & \"eve\" >", new Ant(xml.getPath()).getPropertyValue("user"));
      String content = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
      // Only the value of the user attribute changes, with &, quotes and > written as entities;
      // the comment and the other lines keep their text.
      assertEquals(before.replace("\"alice\"", "\"bob &amp; &quot;eve&quot; &gt;\""), content);

      SwingUtilities.invokeAndWait(() -> {
        table.setValueAt("carol", 1, 1);
        setup.actionPerformed(new ActionEvent(setup, 0, "reload"));
      });
      // Reload reads the saved file again, so the unsaved value carol is replaced by the value
      // saved before.
      assertEquals("bob & \"eve\" >", table.getValueAt(1, 1));
    }
    finally {
      setup.dispose();
    }
  }

  /** a changed property is used by the next expansion, also by the properties built on it. */
  @Test
  public void changedPropertyReachesTheArguments() throws Exception {
    File xml = tmp.newFile("exp.xml");
    Files.write(xml.toPath(), ("<project name=\"p\">\n"
        + "  <property name=\"dir\" value=\"a\"/>\n"
        + "  <property name=\"output\" value=\"${dir}/out\"/>\n"
        + "  <target name=\"t\"><java classname=\"${dir}.App\"><arg value=\"-output\"/><arg value=\"${output}\"/></java></target>\n"
        + "</project>\n").getBytes("UTF-8"));
    Ant ant = new Ant(xml.getPath());
    ant.setPropertyValue("dir", "b");

    // Takes the first java task of the first target; its ${dir} and ${output} references are
    // expanded by getClassname and getArguments.
    org.apache.tools.ant.Task task = (org.apache.tools.ant.Task) ((proper.io.AntTarget) ant.getAntTargets().get(0)).getJavaTasks().get(0);
    assertEquals("b.App", ant.getClassname(task));
    assertArrayEquals(new String[]{"-output", "b/out"}, ant.getArguments(task));
  }
}
