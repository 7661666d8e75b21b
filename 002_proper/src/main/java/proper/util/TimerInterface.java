package proper.util;

/**
 * A listener of a <code>Timer</code>.
 */
public interface TimerInterface {

  /**
   * is called every time the timer ticks.
   *
   * @param t  the timer that ticked
   */
  public void timerEvent(Timer t);
}
