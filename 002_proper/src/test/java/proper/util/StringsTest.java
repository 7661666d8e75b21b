/*
 * Checks how Strings.breakUp splits a line on a separator while honouring a quote character.
 */
package proper.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringsTest {

  /** separators inside quotes, wholly quoted tokens, "" and trailing separators. */
  @Test
  public void breakUpQuotes() {
    // "a b" loses its quotes because the token is wholly quoted. c"d e" keeps them, since the
    // quote begins mid-token.
    assertArrayEquals(new String[]{"App", "-x", "a b", "-v", "-f", "c\"d e\""},
        Strings.breakUp("App  -x \"a b\" -v \"\" -f c\"d e\" ", " ", "\""));
    assertArrayEquals(new String[]{"App -x \"a;b\"", "more"},
        Strings.breakUp("App -x \"a;b\";more;", ";", "\""));
    // This form is called without a quote argument.
    assertArrayEquals(new String[]{"1", "job"}, Strings.breakUp("1\tjob\t", "\t"));
  }
}
