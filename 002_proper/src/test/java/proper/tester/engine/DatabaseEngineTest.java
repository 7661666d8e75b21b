package proper.tester.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** P10: DatabaseEngine.main connects to the database "sample" and works on train and load1. */
public class DatabaseEngineTest {

  @Test
  public void mainEndsNormally() {
    DatabaseEngine.main(new String[0]);
    assertEquals("direction", Labeler.getInstance().getLabeledColumn().getName());
  }
}
