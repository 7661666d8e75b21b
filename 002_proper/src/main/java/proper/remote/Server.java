package proper.remote;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import proper.app.Application;
import proper.io.TextFile;
import proper.net.Data;
import proper.remote.messages.Message;
import proper.util.ProperVector;
import proper.util.Timer;
import proper.util.TimerInterface;
import proper.util.Timestamp;

/**
 * A multi-threaded server: it accepts a connection after the other while
 * it is operational and hands each to its own Processor thread. Once
 * started it checks its clients periodically.
 *
 * @see Processor
 * @see JobServer
 * @see JobClient
 */
public abstract class Server 
  extends Application
  implements TimerInterface {

  /** the interval in milliseconds for checking the clients. */
  public static final int CHECK_INTERVAL = 1000;

  /** the port to listen on, if none is given. */
  protected int defaultPort;

  /** the clients of this server. */
  protected ClientList clients;

  /** the sender for messages to other servers. */
  protected Data sender;

  /** the socket the server listens on. */
  private ServerSocket socket;

  /**
   * initializes the server.
   */
  public Server() {
    super();

    clients = new ClientList();
    sender  = new Data();
    addListener(sender);
  }

  /**
   * defines the command-line options.
   */
  protected void defineParameters() {
    super.defineParameters();

    addDefinition("port",       "the port to listen on, default is " + defaultPort, true, "<int>", true);
    addDefinition("host",       "the host name/IP to listen on (e.g. localhost), default is all interfaces of this host", true, "<hostname/IP>", true);
    addDefinition("access_log", "the file to add the requests to", true, "<filename>", true);
    addDefinition("error_log",  "the file to add the errors to", true, "<filename>", true);
  }

  /**
   * returns the port the server listens on.
   *
   * @return    the port
   */
  public int getPort() {
    if (cl.exists("port"))
      return Integer.parseInt(cl.getValue("port"));
    else
      return defaultPort;
  }

  /**
   * returns the name of the host the server listens on.
   *
   * @return    the host name
   */
  public String getHostName() {
    if (cl.exists("host"))
      return cl.getValue("host");

    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e) {
      return "localhost";
    }
  }

  /**
   * returns the IP of the host the server listens on.
   *
   * @return    the IP, null if unknown
   */
  private String getIP() {
    try {
      return InetAddress.getByName(getHostName()).getHostAddress();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * creates a message carrying the IP and port of this server.
   *
   * @return    the new message
   */
  public Message createMessage() {
    return createMessage("");
  }

  /**
   * creates a message of the given type carrying the IP and port of this
   * server.
   *
   * @param request   the type of the message
   * @return          the new message
   */
  public Message createMessage(String request) {
    return new Message(request, getIP(), getPort());
  }

  /**
   * returns the client list of the given type, 0 are the clients.
   *
   * @param type    the type of list
   * @return        the list, null if unknown
   */
  public ClientList getClientList(int type) {
    if (type == 0)
      return clients;
    else
      return null;
  }

  /**
   * lets the sender print through this server.
   *
   * @param sender    the sender
   */
  public void addListener(Data sender) {
    sender.addListener(this);
  }

  /**
   * is called before the client is removed from the list.
   *
   * @param client  the client to remove
   * @param list    the list it is removed from
   */
  protected void beforeRemoveClient(InetSocketAddress client, ClientList list) {
  }

  /**
   * is called after the clients were checked.
   */
  protected void afterCheckClients() {
  }

  /**
   * sends an "is_alive" message to every client and removes the ones that
   * cannot be reached.
   */
  public synchronized void checkClients() {
    InetSocketAddress   addr;
    String              msg;
    int                 i;

    i = 0;
    while (i < clients.size()) {
      addr = clients.get(i);
      if (sender.send(addr, createMessage("is_alive").toString())) {
        i++;
      }
      else {
        beforeRemoveClient(addr, clients);
        clients.remove(i);
        msg = addr + " unreachable, removed.";
        addToErrorLog(msg);
        println(msg);
      }
    }

    afterCheckClients();
  }

  /**
   * checks the clients periodically.
   *
   * @param t   the timer
   */
  public void timerEvent(Timer t) {
    checkClients();
  }

  /**
   * adds the line with a time stamp to the given file.
   *
   * @param file  the file, nothing is written if null
   * @param msg   the line
   */
  private synchronized void addToLog(String file, String msg) {
    Vector  lines;

    if (file == null)
      return;

    lines = new ProperVector();
    lines.add(new Timestamp(getHostName() + ":" + getPort()).toString() + msg);
    TextFile.save(file, lines, true);
  }

  /**
   * adds the line to the access log.
   *
   * @param msg   the line
   */
  public void addToAccessLog(String msg) {
    addToLog(cl.getValue("access_log"), msg);
  }

  /**
   * adds the line to the error log.
   *
   * @param msg   the line
   */
  public void addToErrorLog(String msg) {
    addToLog(cl.getValue("error_log"), msg);
  }

  /**
   * binds the socket.
   *
   * @return    false if the socket cannot be bound
   */
  protected boolean startup() {
    try {
      if (cl.exists("host"))
        socket = new ServerSocket(getPort(), 50, InetAddress.getByName(getHostName()));
      else
        socket = new ServerSocket(getPort());
      return true;
    }
    catch (Exception e) {
      println("Cannot listen on port " + getPort() + ": " + e);
      addToErrorLog(e.toString());
      return false;
    }
  }

  /**
   * returns whether the server still accepts connections.
   *
   * @return    true while the socket is open
   */
  public boolean isOperational() {
    return (socket != null) && !socket.isClosed();
  }

  /**
   * is called in the main loop before the accept() method call.
   */
  protected void beforeAccept() {
  }

  /**
   * is called when the server is about to shut down, before its socket is
   * closed.
   */
  protected void shutdown() {
  }

  /**
   * creates the processor for the connection.
   *
   * @param client    the connection
   * @return          the processor
   */
  protected abstract Processor createProcessor(Socket client);

  /**
   * the listen loop: starts up, accepts the connections while operational
   * (each is handled by its own processor thread) and shuts down.
   *
   * @return    false if the server could not start up
   */
  protected boolean process() throws Exception {
    Timer   timer;
    Socket  client;

    if (!startup()) {
      if (socket != null)
        socket.close();
      return false;
    }

    timer = new Timer(CHECK_INTERVAL);
    timer.addListener(this);

    // the loop re-checks after each connection (a client wakes itself with "nop")
    while (isOperational()) {
      beforeAccept();
      try {
        client = socket.accept();
        createProcessor(client).start();
      }
      catch (Exception e) {
        println(e);
        addToErrorLog(e.toString());
      }
    }

    timer.stop();
    shutdown();
    socket.close();

    return true;
  }
}
