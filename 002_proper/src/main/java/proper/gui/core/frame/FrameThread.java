package proper.gui.core.frame;

import javax.swing.SwingUtilities;

/**
 * A worker thread of a ChildFrame. Subclasses bracket their work with beforeRun and afterRun, which
 * set the running flag and disable/enable the owner's components on the event thread; the work
 * checks isRunning to honour stopRunning.
 */
public class FrameThread
  extends Thread {

  /** the frame this thread works for. */
  protected ChildFrame owner;

  /** whether the thread is still running (cleared by stopRunning). */
  private volatile boolean running;

  /**
   * Constructor.
   * 
   * @param owner the frame this thread works for
   */
  public FrameThread(ChildFrame owner) {
    super();

    this.owner   = owner;
    this.running = false;
  }

  /**
   * sets the owner's enabled state on the event thread.
   * 
   * @param enabled whether the components are enabled
   */
  private void setOwnerEnabled(final boolean enabled) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        owner.setEnabledState(enabled);
      }
    });
  }

  /**
   * marks the thread as running and disables the owner's components.
   */
  protected void beforeRun() {
    running = true;
    setOwnerEnabled(false);
  }

  /**
   * marks the thread as finished and enables the owner's components again.
   */
  protected void afterRun() {
    running = false;
    setOwnerEnabled(true);
  }

  /**
   * returns whether the thread is still running, i.e. not finished and not stopped.
   * 
   * @return true if still running
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * asks the thread to stop at its next check of isRunning.
   */
  public void stopRunning() {
    running = false;
  }
}
