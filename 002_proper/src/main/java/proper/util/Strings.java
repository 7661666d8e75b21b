package proper.util;

/**
 * Static helpers for strings.
 */
public class Strings {

  /**
   * splits the string on every character of <code>separators</code>; empty
   * tokens are dropped.
   *
   * @param s           the string to split
   * @param separators  the characters that separate tokens
   * @return            the tokens
   */
  public static String[] breakUp(String s, String separators) {
    return breakUp(s, separators, "");
  }

  /**
   * splits the string on every character of <code>separators</code> that is
   * not inside quotes (any character of <code>quotes</code> opens a quote that
   * the same character closes). Empty tokens are dropped, so a trailing
   * separator gives no empty token. A token that is wholly quoted loses its
   * quotes (<code>""</code> therefore gives no token), other quotes stay.
   *
   * @param s           the string to split
   * @param separators  the characters that separate tokens
   * @param quotes      the quote characters
   * @return            the tokens
   */
  public static String[] breakUp(String s, String separators, String quotes) {
    ProperVector  result = new ProperVector();
    StringBuffer  token = new StringBuffer();
    char          quote = 0;
    int           wholeEnd = -1;   // length of the token when a quote opened at its start closed
    String        tmp;

    if (s == null)
      return new String[0];

    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || (quote == 0 && separators.indexOf(s.charAt(i)) > -1)) {
        tmp = token.toString();
        if (tmp.length() > 1 && wholeEnd == tmp.length())
          tmp = tmp.substring(1, tmp.length() - 1);
        if (tmp.length() > 0)
          result.add(tmp);
        token.setLength(0);
        wholeEnd = -1;
        continue;
      }

      char c = s.charAt(i);
      if (quote != 0) {
        token.append(c);
        if (c == quote) {
          quote = 0;
          if (token.charAt(0) == c && wholeEnd == 0)
            wholeEnd = token.length();
        }
      }
      else {
        if (quotes.indexOf(c) > -1) {
          quote = c;
          if (token.length() == 0)
            wholeEnd = 0;
        }
        token.append(c);
      }
    }

    return (String[]) result.toArray(new String[result.size()]);
  }

  /**
   * splits a comma separated list, e.g. "a.xml,b.xml"; the items are trimmed
   * and empty items dropped.
   *
   * @param list  the comma separated list
   * @return      the items
   */
  public static String[] fromCommalist(String list) {
    String[] result = breakUp(list, ",");
    ProperVector items = new ProperVector();

    for (int i = 0; i < result.length; i++) {
      if (result[i].trim().length() > 0)
        items.add(result[i].trim());
    }

    return (String[]) items.toArray(new String[items.size()]);
  }

  /**
   * escapes the string for use inside a Java string literal (backslash,
   * double quote, newline, carriage return, tab).
   *
   * @param s  the string to escape
   * @return   the escaped string
   */
  public static String escape(String s) {
    StringBuffer result = new StringBuffer();

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': result.append("\\\\"); break;
        case '"':  result.append("\\\""); break;
        case '\n': result.append("\\n");  break;
        case '\r': result.append("\\r");  break;
        case '\t': result.append("\\t");  break;
        default:   result.append(c);
      }
    }

    return result.toString();
  }
}
