package proper.remote;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Stack;
import java.util.Vector;

import proper.io.TextFile;
import proper.net.Address;
import proper.remote.messages.DataMessage;
import proper.remote.messages.FileMessage;
import proper.remote.messages.JobMessage;
import proper.remote.messages.Message;
import proper.util.ProperVector;
import proper.util.Strings;
import proper.util.Timestamp;

/**
 * Processes everything that comes in via the network
 * that the jobserver wants to get processed.
 * 
 * @see JobServer
 */
public class JobServerProcessor 
  extends Processor {
	
  /** the list of all known clients. */
  private ClientList clients = getServer().getClientList(0); 
	
  /** the list of available clients. */
  private ClientList available = getServer().getClientList(JobServer.LIST_AVAILABLE); 

  /** the list of pending clients (ie that run a current job). */
  private ClientList pending = getServer().getClientList(JobServer.LIST_PENDING);

  /** the list of clients running additional jobs. */
  private ClientList additional = getServer().getClientList(JobServer.LIST_ADDITIONAL);

  /** the list of jobs. */
  private Stack jobs = getServer().getJobs();

  /** the list of jobs that finished. */
  private Vector jobsDone = getServer().getJobs(JobServer.JOBLIST_DONE);

  /** the list of jobs that failed. */
  private Vector jobsFailed = getServer().getJobs(JobServer.JOBLIST_FAILED);

  /** the results file. */
  private String results = "";
  
  /** the output directory. */
  private String output = "";

  /** the list of received files from clients. */
  private Vector received = getServer().getReceived();

  /**
   * Initializes the processor.
   *
   * @param server  the server this processor belongs to
   * @param client  the client socket to the process to process
   */
  public JobServerProcessor(Server server, Socket client) {
    super(server, client);
  }

  /**
   * returns the server for this processor.
   *
   * @return the associated server
   */
  private JobServer getServer() {
    return (JobServer) server;
  }

  /**
   * returns the output string for files.
   *
   * @return 			the output for the files
   */
  public String getOutput() {
    return output;
  }

  /**
   * sets the output string for files.
   *
   * @param output 		the output for the files
   */
  public void setOutput(String output) {
    this.output = output;
    
    if ( (!output.endsWith("/")) && (!output.endsWith("\\")) )
      this.output += "/";
  }

  /**
   * returns the filename where to store the results from the clients.
   *
   * @return        	the filename for the results
   */
  public String getResults() {
    return results;
  }

  /**
   * sets the filename where to store the results from the clients.
   *
   * @param results 	the filename for the results
   */
  public void setResults(String results) {
    this.results = results;
  }

  /**
   * returns the port of the client (this differs from the port of the
   * actual connection to the server).
   * 
   * @return 		the port the client tries to contact
   */
  private int getPort() {
    return getMessage().getPort();
  }

  /**
   * returns the address from the client.
   * 
   * @return 		the address of the client
   * @see 		#getPort()
   */
  private InetSocketAddress getClientAddress() {
    return new InetSocketAddress(client.getInetAddress().getCanonicalHostName(), getPort());
  }

  /** 
   * add the client to the list of clients if it isn't already part
   * of it, otherwise do nothing.<br>
   * Upon first registering the <i>Client</i> is added
   * to the list of clients. If it does not react the <i>Client</i>
   * is removed by the background thread in the next run.
   */
  private void addClient() {
    InetSocketAddress        addr;
    String        msg;

    // get the address
    addr = getClientAddress();

    // check connection
    server.checkClients();

    // client already known?
    if (!clients.contains(addr)) {
      clients.add(addr);
      available.add(addr);

      msg = addr + " registered.";
      addToAccessLog(msg);
      server.println("\n" + msg + "\n");

      // check connection
      server.checkClients();
    }
  }

  /** 
   * remove a client from the list of clients.
   */
  private void removeClient() {
    InetSocketAddress        addr;
    String        msg;

    // get the address
    addr = getClientAddress();

    // client known or not?
    if (clients.contains(addr)) {
      clients.remove(addr);
      available.remove(addr);

      msg = addr + " removed.\n";
      addToAccessLog(msg);
      server.println("\n" + msg);
    }
  }

  /** 
   * re-registers all clients on the host list of the message.<br>
   * This is done by sending a REQUEST_REREGISTER to each of them.
   */
  private void reregisterClients() {
    DataMessage    datamsg;
    Vector         lines;
    int            i;
    String         host;
    Address        address;
    InetSocketAddress         addr;
    Message        message;
    
    // what hosts?
    datamsg = new DataMessage(getMessage());
    lines   = datamsg.getLines();
    
    // create message we are going to send to all clients
    message = createMessage(JobServer.REQUEST_REREGISTER);
    
    // re-register all clients on the hostlist
    for (i = 0; i < lines.size(); i++) {
      host = lines.get(i).toString();
      
      // does port exist?
      if (host.indexOf(":") == -1) {
        host += ":31416";
      }
      
      // does host exist?
      if (host.indexOf("/") == -1) {
      	// starts with a number?
      	if ((host.charAt(0) >= '1') && (host.charAt(0) <= '9'))
          host = "/" + host;
        else
          host = host.replaceAll(":", "/:");
      }
      
      address = new Address(host);
      addr    = null;
      try {
        if (!address.getHost().equals("")) {
          addr = new InetSocketAddress(address.getHost(), address.getPort());
        }
        else {
          addr = new InetSocketAddress(address.getIPStr(), address.getPort());
        }
      }
      catch (Exception e) {
        server.println(e);
      }

      // send message
      if (addr != null) {
        message = createMessage(JobServer.REQUEST_REREGISTER);
        sender.send(addr, message.toString());
      }

      // print info
      String msg = "Sent re-register to " + addr;
      addToAccessLog(msg);
      server.println(msg);
    }
  }

  /**
   * saves a result message to the results file.
   *
   * @param failed  if true then the result represents a failed job
   * @throws Exception if saving fails
   */
  private void saveResult(boolean failed) 
    throws Exception {
    
    FileMessage message;
    Vector      lines;
    String      stamp;
    String      line;
    InetSocketAddress        addr;
    String      msg;
    int		i;
    
    message = new FileMessage(getMessage());
    lines   = message.getLines();

    // create time stamp for result file
    stamp = new Timestamp(message.getIP() + ":" + message.getPort()).toString();

    for (i = 0; i < lines.size(); i++) {
      line  = (String) lines.get(i);
      line = stamp.toString() + line;
      lines.set(i, line);
    }

    // save results
    TextFile.save(getResults(), lines, true);
    
    // save results to the file named in the message, unless it lies outside the working directory
    if ( (message.getFilename() != null)
         && !new File(message.getFilename()).getCanonicalFile().toPath().startsWith(new File(".").getCanonicalFile().toPath()) ) {
      msg = "File '" + message.getFilename() + "' is outside the working directory";
      addToErrorLog(msg);
      server.println(msg);
    }
    else
      TextFile.save(message.getFilename(), lines, false);

    // make clients available again
    addr = getClientAddress();
    available.add(addr);
    pending.remove(addr);

    // list of finished jobs
    if (!failed)
      jobsDone.add(lines.get(0));
    else
      jobsFailed.add(lines.get(0));

    // make sure that we always have everything that is final saved
    getServer().saveJobLists();
    
    if (!failed)
      msg = "Job finished by " + addr;
    else
      msg = "Job of " + addr + " failed";
    addToAccessLog(msg);
    server.println(msg);
  }

  /**
   * adds jobs to the stack.
   * 
   * @throws Exception 		in case the jobs cannot be added
   */
  private void addJobs() 
    throws Exception {
    
    DataMessage		msg;
    
    msg = new DataMessage(getMessage());
    getServer().addJobs(msg.getLines());
  }

  /**
   * tries to perform the specified job to delete.
   * each line consists of the following parts (separated by tabs):
   * 1. backwards index (0 = last job in list)
   * 2. job
   * if job fits the specified job it gets deleted.
   * @throws Exception if deletion fails
   */
  private void deleteJob() 
    throws Exception {

    DataMessage	msg;
    Vector	lines;
    int[]	indexes;
    int		i;
    int		n;
    String[]	line;
    int		index;
    String	job;
    String	entry;
    
    msg     = new DataMessage(getMessage());
    lines   = msg.getLines();
    indexes = new int[lines.size()];

    // check what jobs are to delete
    for (i = 0; i < lines.size(); i++) {
      line = Strings.breakUp((String) lines.get(i), "\t");
      
      // get index
      if (line.length > 0)
        index = jobs.size() - Integer.parseInt(line[0]) - 1;
      else
        index = 0;

      // get job
      if (line.length > 1)
        job = line[1];
      else
        job = "";

      if ( jobs.get(index).equals(job) ) {
        indexes[i] = index;
      }
      else {
        indexes[i] = -1;
      }

      if (server.getVerbose())
        server.println(lines.get(i) + " = " + indexes[i]);
    }
    
    // delete
    for (i = 0; i < indexes.length; i++) {
      if (indexes[i] > -1) {
      	entry = "Remove: " + lines.get(i);
      	addToAccessLog(entry);
      	if (server.getVerbose())
      	  server.println(entry);
      	
        jobs.remove(indexes[i]);

        // the jobs after the removed one moved down by one
        for (n = i + 1; n < indexes.length; n++) {
          if (indexes[n] > indexes[i])
            indexes[n]--;
        }
      }
    }
  }

  /**
   * saves a file message.
   *
   * @throws Exception if file cannot be saved
   */
  private void saveFile() 
    throws Exception {
    
    FileMessage       message;
    InetSocketAddress addr;
    String            msg;

    message = new FileMessage(getMessage());

    if (!isInOutput(message.getFilename())) {
      msg = "File '" + message.getFilename() + "' is outside the output directory";
      addToErrorLog(msg);
      server.println(msg);
      return;
    }

    TextFile.save(getOutput() + message.getFilename(), message.getLines());

    received.add(message.getFilename());

    addr = getClientAddress();
    msg = "File '" + message.getFilename() + "' received from " + addr;
    addToAccessLog(msg);
    server.println(msg);
  }

  /**
   * checks whether the given filename resolves to a location within the
   * output directory.
   *
   * @param filename	the filename relative to the output directory
   * @return		true if the file lies within the output directory
   * @throws IOException if the paths cannot be resolved
   */
  private boolean isInOutput(String filename) 
    throws IOException {
    
    File base;
    File parent;

    if (filename == null)
      return false;

    base   = new File(getOutput()).getCanonicalFile();
    parent = new File(getOutput() + filename).getCanonicalFile().getParentFile();
    while (parent != null) {
      if (parent.equals(base))
        return true;
      parent = parent.getParentFile();
    }

    return false;
  }

  /**
   * sends the specific joblist (depending on the request), wrapped in a
   * DataMessage.
   */
  private void sendJobList() {
    Vector            lines;
    DataMessage       message;
    InetSocketAddress      addr;
    int		i;

    lines = new ProperVector();

    if (getRequest().equals(JobServer.REQUEST_JOBSTODO)) {
      for (i = 0; i < jobs.size(); i++)
        lines.add(0, jobs.get(i));
    }
    else if (getRequest().equals(JobServer.REQUEST_JOBSDONE)) {
      lines.addAll(jobsDone);
    }
    else if (getRequest().equals(JobServer.REQUEST_JOBSFAILED)) {
      lines.addAll(jobsFailed);
    }

    message = new DataMessage(createMessage());
    message.setType(getMessage().getType());
    message.setLines(lines);

    // send back
    addr = new InetSocketAddress(client.getInetAddress().getCanonicalHostName(),
                        getMessage().getPort());
    sender.send(addr, message.toString());

    String msg = "JobList (" + getRequest() + ") sent to " + addr;
    server.addToAccessLog(msg);
    server.println(msg);
  }

  /**
   * returns in a DataMessage the specified client list that was requested.
   */
  private void sendClients() {
    Vector            lines;
    DataMessage       message;
    InetSocketAddress addr;
    int		i;
    
    lines = new ProperVector();

    if (getRequest().equals(JobServer.REQUEST_CLIENTS)) {
      for (i = 0; i < clients.size(); i++)
        lines.add(0, clients.get(i).toString());
    }
    else if (getRequest().equals(JobServer.REQUEST_PENDING)) {
      for (i = 0; i < pending.size(); i++)
        lines.add(0, pending.get(i).toString() + ": " + pending.getJob(i));
    }
    else if (getRequest().equals(JobServer.REQUEST_ADDITIONAL)) {
      for (i = 0; i < additional.size(); i++)
        lines.add(0, additional.get(i).toString() + ": " + additional.getJob(i));
    }

    message = new DataMessage(createMessage());
    message.setType(getMessage().getType());
    message.setLines(lines);

    // send back
    addr = new InetSocketAddress(client.getInetAddress().getCanonicalHostName(),
                        getMessage().getPort());
    sender.send(addr, message.toString());

    String msg = "ClientList (" + getRequest() + ") sent to " + addr;
    server.addToAccessLog(msg);
    server.println(msg);
  }

  /**
   * Initializes some variables.
   * Gets called before the actual processing.
   * @see #process()
   */
  protected void initialize() 
    throws Exception {
    
    String msg = "Request: " + getRequest();
    addToAccessLog(msg);
    if (server.getVerbose())
      server.println(msg);
    
    // verbose output
    if (server.getVerbose()) {
      msg = "Client-Port: " + getPort();
      server.println(msg);
    }
  }

  /**
   * Processes the data from the client socket.
   * @return 		true if everything was successful
   * @see   		#initialize()
   * @see   		#readAll()
   */
  protected boolean process() 
    throws Exception {
    
    String  msg;
    String  request;
    boolean result;
      
    result = false;
    request = getRequest();
    
    // what to do?
    if (request.equals("nop")) {
      // do nothing (no operation)
      result = true;
    }
    else if (request.equals("is_alive")) {
      // do nothing 
      result = true;
    }
    // register with JobServer
    else if (request.equals(JobServer.REQUEST_REGISTER)) {
      addClient();
      result = true;
    }
    // unregister with JobServer
    else if (request.equals(JobServer.REQUEST_UNREGISTER)) {
      removeClient();
      result = true;
    }
    // re-register all Clients
    else if (request.equals(JobServer.REQUEST_REREGISTER)) {
      reregisterClients();
      result = true;
    }
    // shutdown
    else if (request.equals(JobServer.REQUEST_SHUTDOWN)) {
      // clear jobs
      jobs.clear();
      
      // by sending a kill message to all clients!
      getServer().sendKill();
      
      result = true;
    }
    else if (request.equals(JobServer.REQUEST_ADDJOBS)) {
      addJobs();
      result = true;
    }
    else if (request.equals(JobServer.REQUEST_JOB)) {
      msg = "The server does not perform any Jobs!";
      addToErrorLog(msg);
      server.println(msg);
      result = false;
    }
    else if (request.equals(JobServer.REQUEST_NEXTJOB)) {
      // nothing to do here
      result = true;
    }
    else if (request.equals(JobServer.REQUEST_DELETEJOB)) {
      deleteJob();
      result = true;
    }
    else if ( (request.equals(JobServer.REQUEST_RESULT)) 
    	      || (request.equals(JobServer.REQUEST_FAILED)) ) {
      saveResult( request.equals(JobServer.REQUEST_FAILED) );
      result = true;
    }
    else if ( (request.equals(JobServer.REQUEST_JOBSTODO)) 
    	      || (request.equals(JobServer.REQUEST_JOBSDONE)) 
    	      || (request.equals(JobServer.REQUEST_JOBSFAILED)) ) {
      sendJobList();
      result = true;
    }
    else if ( (request.equals(JobServer.REQUEST_CLIENTS)) 
    	      || (request.equals(JobServer.REQUEST_PENDING)) 
    	      || (request.equals(JobServer.REQUEST_ADDITIONAL)) ) {
      sendClients();
      result = true;
    }
    else if (request.equals(JobServer.REQUEST_GETFILE)) {
      msg = "The server does not send any files!";
      addToErrorLog(msg);
      server.println(msg);
      result = false;
    }
    else if (request.equals(JobServer.REQUEST_FILE)) {
      saveFile();
      result = true;
    }
    else if (request.equals(JobServer.REQUEST_ADDITIONALADD)) {
      additional.add(getClientAddress(), new JobMessage(getMessage()).getRun());
      result = true;
    }
    else if ( (request.equals(JobServer.REQUEST_ADDITIONALREMOVE)) 
	      || (request.equals(JobServer.REQUEST_ADDITIONALFAILED)) ) {
      additional.remove(getClientAddress());
      result = true;
    }
    else {
      msg = "The request '" + request + "' is unknown!";
      addToErrorLog(msg);
      server.println(msg);
      result = false;
    }

    return result;
  }
}
