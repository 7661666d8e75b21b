/*
 * Checks that a CommandLine rebuilt from its own toArray output keeps every kind of option.
 */
package proper.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandLineTest {

  /** empty values, switches, quotes and "=" values survive toArray and reparsing. */
  @Test
  public void roundTrip() {
    String[] args = {"-verbose", "", "-name", "\"a b\"", "-depth", "=1",
                     "-filter", "=R first,last -V -A", "-order", "-any_index"};
    CommandLine cl = new CommandLine(new CommandLine(args).toArray());

    assertEquals("", cl.getValue("verbose"));
    assertEquals("a b", cl.getValue("name"));
    // A value starting with = stands for one starting with -, so =1 reads back as -1 and =R
    // first,last -V -A as -R first,last -V -A.
    assertEquals("-1", cl.getValue("depth"));
    assertEquals("-R first,last -V -A", cl.getValue("filter"));
    assertTrue(cl.exists("order"));
    assertNull(cl.getValue("order"));
    assertTrue(cl.hasValue("any_index"));
    assertFalse(cl.exists("log"));
    assertNull(cl.getValue("log"));
    assertArrayEquals(new CommandLine(args).toArray(), cl.toArray());
  }
}
