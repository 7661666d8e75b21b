package proper.util;

import java.util.Vector;

/**
 * Ticks every given number of milliseconds on its own (daemon) thread, from
 * construction until <code>stop()</code>, and notifies its listeners on
 * every tick.
 */
public class Timer implements Runnable {

  private int               interval;
  private volatile boolean  running;
  private Vector            listeners;
  private Thread            thread;

  /**
   * creates the timer and starts ticking.
   *
   * @param interval  the milliseconds between two ticks
   */
  public Timer(int interval) {
    this.interval  = interval;
    this.listeners = new Vector();
    this.running   = true;
    this.thread    = new Thread(this, "Timer");
    this.thread.setDaemon(true);
    this.thread.start();
  }

  /**
   * adds a listener that is notified on every tick.
   *
   * @param l  the listener
   */
  public void addListener(TimerInterface l) {
    listeners.add(l);
  }

  /**
   * stops ticking.
   */
  public void stop() {
    running = false;
    thread.interrupt();
  }

  /**
   * the tick loop.
   */
  public void run() {
    while (running) {
      try {
        Thread.sleep(interval);
      }
      catch (InterruptedException e) {
        break;
      }
      if (!running)
        break;
      Object[] list = listeners.toArray();
      for (int i = 0; i < list.length; i++)
        ((TimerInterface) list[i]).timerEvent(this);
    }
  }
}
