package proper.util;

/**
 * Measures the time since its construction.
 */
public class Stopwatch {

  private long start;

  /**
   * starts the watch.
   */
  public Stopwatch() {
    start = System.currentTimeMillis();
  }

  /**
   * returns the seconds since construction.
   *
   * @return  the elapsed seconds
   */
  public double getSeconds() {
    return (System.currentTimeMillis() - start) / 1000.0;
  }
}
