package proper.net;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import proper.app.Application;

/**
 * Sends text to a server: one connection per message, the whole text is
 * written at once and the connection is closed afterwards (the receiver
 * reads until the connection is closed).
 */
public class Data {

  /** the connection timeout in milliseconds. */
  public static final int TIMEOUT = 10000;

  /** the applications that print the errors of this sender. */
  private Vector listeners;

  /**
   * initializes the sender.
   */
  public Data() {
    listeners = new Vector();
  }

  /**
   * adds an application that prints the errors of this sender.
   *
   * @param listener  the application to print through
   */
  public void addListener(Application listener) {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  /**
   * sends the text to the given address.
   *
   * @param addr  the address to send to
   * @param text  the text to send
   * @return      false if the text could not be sent
   */
  public boolean send(InetSocketAddress addr, String text) {
    Socket socket;
    Writer writer;
    int    i;

    try {
      socket = new Socket();
      try {
        socket.connect(addr, TIMEOUT);
        writer = new OutputStreamWriter(socket.getOutputStream());
        writer.write(text);
        writer.flush();
      }
      finally {
        socket.close();
      }
      return true;
    }
    catch (Exception e) {
      for (i = 0; i < listeners.size(); i++)
        ((Application) listeners.get(i)).println("Could not send to " + addr + ": " + e);
      return false;
    }
  }
}
