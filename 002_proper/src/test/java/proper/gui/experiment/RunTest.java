/*
 * Checks the Run window against Ant experiment files: it lists their targets, Start runs the java
 * tasks in process, and failures land in errorList and in a ListDialog. A loopback ServerSocket
 * gives the send target a port that accepts connections. The second file holds unclosed XML, so
 * loading it yields no targets.
 */
package proper.gui.experiment;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.tools.ant.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.gui.core.dialog.ListDialog;

public class RunTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** the first component of the class in the container (depth first). */
  static <T> T find(Container c, Class<T> cls) {
    for (Component child : c.getComponents()) {
      if (cls.isInstance(child))
        return cls.cast(child);
      if (child instanceof Container) {
        T result = find((Container) child, cls);
        if (result != null)
          return result;
      }
    }
    return null;
  }

  /** Start runs the Java tasks of an ANT file in process: output, separators and errors. */
  @Test
  public void startRunsTheJavaTasks() throws Exception {
    ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    File jobs = tmp.newFile("jobs.txt");
    File xml = tmp.newFile("exp.xml");
    String adder = "<java classname=\"proper.remote.JobAdder\" fork=\"yes\"><arg value=\"-jobs\"/><arg value=\"${jobs}\"/>";
    // There are three targets. init has no java task, send gives JobAdder a server and port, and
    // broken leaves out -server, so JobAdder reports a missing option.
    Files.write(xml.toPath(), ("<project name=\"p\" default=\"send\">\n"
        + "<property name=\"jobs\" value=\"" + jobs.getPath() + "\"/>\n"
        + "<target name=\"init\"><mkdir dir=\"x\"/></target>\n"
        + "<target name=\"send\">" + adder + "<arg value=\"-server\"/><arg value=\"localhost\"/>"
        + "<arg value=\"-server_port\"/><arg value=\"" + server.getLocalPort() + "\"/></java></target>\n"
        + "<target name=\"broken\">" + adder + "</java></target>\n</project>\n").getBytes("UTF-8"));
    File refused = tmp.newFile("refused.xml");
    Files.write(refused.toPath(), "<project><target name=\"x\">".getBytes("UTF-8"));

    final Run run = new Run(null);
    run.run(new String[]{"-filename", xml.getPath() + "," + refused.getPath()});
    ListDialog dialog = null;
    try {
      // a file Ant refuses lists nothing; the targets show newest first
      assertEquals(3, run.listTargets.getModel().getSize());
      assertEquals("broken", run.listTargets.getModel().getElementAt(0).toString());

      SwingUtilities.invokeAndWait(() -> run.actionPerformed(new ActionEvent(run, 0, "start")));
      // the executor shows the errors at its end
      for (int i = 0; (i < 200) && (dialog == null); i++) {
        Thread.sleep(100);
        for (Window w : Window.getWindows())
          if ((w instanceof ListDialog) && w.isShowing())
            dialog = (ListDialog) w;
      }
      assertNotNull("no error list shown", dialog);
      // An empty task on the event thread returns only after the events queued before it have run,
      // such as output appended to the text area.
      SwingUtilities.invokeAndWait(() -> { });

      String output = find(run.getContentPane(), JTextArea.class).getText();
      assertTrue(output, output.contains("Missing option -server!"));
      assertTrue(output, output.contains("Jobs from '" + jobs.getPath() + "' sent to localhost:" + server.getLocalPort() + "."));
      // Splitting on the separator line gives one more piece than there are separators, so this
      // expects exactly two separators.
      assertEquals(output, 2, output.split("\n---\n", -1).length - 1);
      assertEquals(1, run.errorList.size());
      assertEquals("broken", ((Task) run.errorList.get(0)).getOwningTarget().getName());
      // The dialog names each failed task as its target name, a colon and the task name.
      assertEquals("broken: java", find(dialog.getContentPane(), JList.class).getModel().getElementAt(0));
    }
    finally {
      if (dialog != null)
        dialog.dispose();
      run.dispose();
      server.close();
    }
  }
}
