/*
 * Exercises the Application base class through a small subclass, Echo. A missing required option
 * keeps run from ever calling process. println output goes to the file named by -log, and a second
 * run with -append_log adds to that file instead of replacing it.
 */
package proper.app;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.io.TextFile;

public class ApplicationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** an application with a required option that prints its value. */
  public static class Echo extends Application {
    boolean processed;

    protected void defineParameters() {
      super.defineParameters();
      addDefinition("text", "the text to print", true, "<text>", false);
    }

    protected boolean process() {
      processed = true;
      println(cl.getValue("text"));
      return true;
    }
  }

  @Test
  public void missingRequiredOptionRefusesToRun() {
    Echo app = new Echo();
    // Only -verbose is given, so the required -text option is absent. run must return false and,
    // as the next assertion checks, never reach process.
    assertFalse(app.run(new String[]{"-verbose", ""}));
    assertFalse(app.processed);
  }

  @Test
  public void logReceivesPrintln() throws Exception {
    String log = new File(tmp.getRoot(), "app.log").getPath();
    Application app = Application.createInstance(Echo.class.getName());

    assertTrue(app.run(new String[]{"-text", "first", "-log", log}));
    assertTrue(app.run(new String[]{"-text", "second", "-log", log, "-append_log"}));
    Vector lines = TextFile.load(log);
    assertEquals(2, lines.size());
    assertEquals("first", lines.get(0));
    assertEquals("second", lines.get(1));
  }
}
