package proper.remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;

import proper.net.Data;
import proper.remote.messages.Message;
import proper.util.Stopwatch;

/**
 * This Thread takes care of the processing of the request
 * from a client.
 *
 * @see Server
 */
public abstract class Processor
  extends Thread {

  /** the server that started this processor. */
  protected Server server;

  /** the client connection to the server. */
  protected Socket client;

  /** the message that has been read in. */
  protected Message msg;

  /** the sender for sending messages to the clients (our server has to send files to clients). */
  protected Data sender;

  /** the connection timeout in seconds. */
  protected int timeout;

  /**
   * Initializes the Processor.
   *
   * @param server  the server of this processor
   * @param client  the client socket
   */
  public Processor(Server server, Socket client) {
    super();

    this.server  = server;
    this.client  = client;
    this.timeout = 30;
    this.msg     = readAll();
    sender       = new Data();
    
    server.addListener(sender);
  }

  /**
   * adds a string to the error log.
   *
   * @param msg		the message to add
   */
  public void addToErrorLog(String msg) {
    server.addToErrorLog(msg);
  }

  /**
   * adds a string to the access log.
   *
   * @param msg         the message to add
   */
  public void addToAccessLog(String msg) {
    server.addToAccessLog(msg);
  }

  /**
   * Waits until data is ready in the reader or the timeout is reached.
   *
   * @param reader   the reader to monitor
   * @throws Exception if the state of the reader cannot be determined
   */
  protected void waitForReader(Reader reader) 
    throws Exception {
    
    Stopwatch           watch;
    
    watch = new Stopwatch();
    
    while ( (watch.getSeconds() < timeout) && !reader.ready() ) {
    }
  }

  /**
   * reads the whole data on the client socket and turns it into a message.
   *
   * @return         the message, null in case of an error
   */
  protected Message readAll() {
    Message               result;
    BufferedReader        input;
    String                line;
    String                part;
    
    result = null;
    
    if (client == null)
      return result;
    
    try {
      // the input stream 
      input = new BufferedReader(
          new InputStreamReader(client.getInputStream()));

      // is there data?
      waitForReader(input);

      line = "";

      // the sender closes the connection after the message, which may arrive in several parts
      client.setSoTimeout(timeout * 1000);
      while ((part = input.readLine()) != null) {
        line += part + "\n";
      }
      
      result = new Message(new StringReader(line));
      
      // close the connection
      client.close();
    }
    catch (Exception e) {
      server.println(e);
      server.addToErrorLog(e.getMessage());
      result = null;
      try {
        client.close();
      }
      catch (Exception ex) {
        // already closed
      }
    }

    return result;
  }
  
  /**
   * returns the message sent by the client.
   * 
   * @return		the message sent by the client
   */
  protected Message getMessage() {
    return msg;
  }

  /** 
   * creates a message with the current address of the server.
   *  
   * @return the new message
   */
  protected Message createMessage() {
    return server.createMessage();
  }

  /**
   * creates a new message to be sent to other clients (requests only
   * with exchangable information).
   * 
   * @param request     the request to use 
   * @return            the new message
   */
  public Message createMessage(String request) {
    return server.createMessage(request);
  }

  /**
   * returns the request of this Message.
   * 
   * @return		the request of this message
   */
  protected String getRequest() {
    return msg.getType();
  }

  /**
   * Initializes some variables. Gets called before the actual processing.
   * @see #process()
   * @throws Exception if initialization fails
   */
  protected abstract void initialize()
    throws Exception;

  /**
   * Performs the actual processing of the request.
   *
   * @return 			returns true if everything was successful
   * @throws Exception	if something goes wrong
   */
  protected abstract boolean process() 
    throws Exception;

  /**
   * Processes the request.
   */
  public void run() {
    boolean      error;

    try {
      initialize();
      error = !process();
    }
    catch (Exception e) {
      server.println(e);
      error = true;
    }
  }
}
