/*
 * Runs the engine's entry point, relation discovery and labeling against a PostgreSQL database on
 * localhost, and runs CommandLineRunner on shell commands and on a missing program. DatabaseEngine
 * and Labeler are reached through getInstance, so their state carries from one test to the next,
 * and each test ends with a disconnect.
 */
package proper.tester.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import proper.tester.database.Table;

/**
 * DatabaseEngine.main connects to the database "sample" and works on train and load1; the
 * engine's discovery and labeling on sample, and CommandLineRunner on small commands.
 */
public class DatabaseEngineTest {

  @After
  public void tearDown() {
    // Disconnecting after every test means each connect call starts a new database session.
    DatabaseEngine.getInstance().disconnect();
  }

  @Test
  public void mainEndsNormally() {
    DatabaseEngine.main(new String[0]);
    // After main returns, the Labeler holds the column that main chose for labeling.
    assertEquals("direction", Labeler.getInstance().getLabeledColumn().getName());
  }

  @Test(timeout = 20000)
  public void runnerReadsOutputPastLargeErrorOutput() throws Exception {
    File script = File.createTempFile("stderr", ".sh");
    script.deleteOnExit();
    // The script sends 100000 bytes to stderr before it writes "done" to stdout. If the runner
    // left stderr undrained, the full pipe would block the child, and the 20-second timeout would
    // fail the test.
    Files.write(script.toPath(), "head -c 100000 /dev/zero | tr '\\0' . >&2\necho done\n".getBytes("UTF-8"));
    CommandLineRunner runner = new CommandLineRunner("sh " + script.getAbsolutePath());
    runner.run();
    // The output must be stdout only, with none of the stderr dots.
    assertEquals("done\n", runner.getOutput());
    assertEquals(0, runner.getExitValue());
  }

  @Test
  public void runnerReportsProgramThatCannotStart() {
    // A name that cannot start must give a nonzero exit value from run rather than an exception.
    CommandLineRunner runner = new CommandLineRunner("no-such-program-of-the-tester");
    runner.run();
    assertNotEquals(0, runner.getExitValue());
  }

  @Test
  public void labelFailsWhenConditionTableIsRootOrAbsent() {
    DatabaseEngine engine = DatabaseEngine.getInstance();
    assertTrue(engine.connect("postgresql", "localhost", "sample", "sample", "PASSWORD"));
    Table ilot = engine.discoverRelations("ilot");
    Labeler.getInstance().setLabeledColumn(ilot.getColumnAt(2));
    Labeler.getInstance().setTableCondition("ilot");
    // Naming the root table itself as the condition table must make label return false, and so
    // must a table that does not exist.
    assertFalse(engine.label(ilot));
    Labeler.getInstance().setTableCondition("no_such_table");
    assertFalse(engine.label(ilot));
  }

  @Test
  public void discoveryEndsOnForeignKeyCycle() throws Exception {
    DatabaseEngine engine = DatabaseEngine.getInstance();
    assertTrue(engine.connect("postgresql", "localhost", "sample", "sample", "PASSWORD"));
    // temporary tables, dropped when tearDown disconnects: cyc_a -> cyc_b -> cyc_c -> cyc_a
    Statement st = engine.getConnection().createStatement();
    st.execute("CREATE TEMP TABLE cyc_a (id integer PRIMARY KEY, b_id integer);"
      + "CREATE TEMP TABLE cyc_b (id integer PRIMARY KEY, c_id integer);"
      + "CREATE TEMP TABLE cyc_c (id integer PRIMARY KEY, a_id integer REFERENCES cyc_a (id));"
      + "ALTER TABLE cyc_a ADD FOREIGN KEY (b_id) REFERENCES cyc_b (id);"
      + "ALTER TABLE cyc_b ADD FOREIGN KEY (c_id) REFERENCES cyc_c (id)");
    st.close();
    Table root = engine.discoverRelations("cyc_a");
    // cyc_a references cyc_b and is referenced by cyc_c, so two children show that keys are
    // followed both ways. A childless grandchild shows the walk stops rather than looping back to
    // cyc_a.
    assertEquals(2, root.getChildCount());
    assertEquals(0, root.getChildAt(0).getChildAt(0).getChildCount());
  }
}
