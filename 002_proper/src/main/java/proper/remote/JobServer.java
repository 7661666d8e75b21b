package proper.remote;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Stack;
import java.util.Vector;

import proper.app.Application;
import proper.io.TextFile;
import proper.remote.messages.FileMessage;
import proper.util.ProperVector;

/**
 * A server for distributing jobs to clients.
 * 
 * @see JobClient
 * @see proper.remote.messages.Message
 */
public class JobServer 
  extends Server {

  /** the default port = <b>31415</b>. */
  public static final int PORT = 31415;

  /** the command for registering a client. */
  public static final String REQUEST_REGISTER = "register";
  /** the command for unregistering a client. */
  public static final String REQUEST_UNREGISTER = "unregister";
  /** the command for reregistering a client. */
  public static final String REQUEST_REREGISTER = "reregister";
  /** the command for killing a client. */
  public static final String REQUEST_KILL = "kill";
  /** the command for sending a job to a client. */
  public static final String REQUEST_JOB = "job";
  /** the command for returning the next job. */
  public static final String REQUEST_NEXTJOB = "next_job";
  /** the command for deleting a job. */
  public static final String REQUEST_DELETEJOB = "delete_job";
  /** the command for sending the result file back to the job server. */
  public static final String REQUEST_RESULT = "result";
  /** the command for sending the failed file back to the job server. */
  public static final String REQUEST_FAILED = "failed";
  /** the command for requesting a file (not served by the jobserver). */
  public static final String REQUEST_GETFILE = "get_file";
  /** the command for sending a file from a client to the server (eg for plotting). */
  public static final String REQUEST_FILE = "file";
  /** the command for adding jobs to the end of the todo-stack */
  public static final String REQUEST_ADDJOBS = "add_jobs";
  /** the command for adding the client to the additional list. */
  public static final String REQUEST_ADDITIONALADD = "add_additional";
  /** the command for removing the client from the additional list due to successfully
   * finished job. */
  public static final String REQUEST_ADDITIONALREMOVE = "remove_additional";
  /** the command for removing the client from the additional list due to failed job. */
  public static final String REQUEST_ADDITIONALFAILED = "remove_failed";
  /** the command for getting a list of all jobs on the todo-stack. */
  public static final String REQUEST_JOBSTODO = "jobs_todo";
  /** the command for getting a list of all jobs that finished. */
  public static final String REQUEST_JOBSDONE = "jobs_done";
  /** the command for getting a list of all jobs that failed. */
  public static final String REQUEST_JOBSFAILED = "jobs_failed";
  /** the command for getting a list of all connected clients. */
  public static final String REQUEST_CLIENTS = "clients";
  /** the command for getting a list of all pending clients (ie clients with running jobs). */
  public static final String REQUEST_PENDING = "pending";
  /** the command for getting a list of all clients in the additional pool (ie clients running
   * additional jobs). */
  public static final String REQUEST_ADDITIONAL = "additional";
  /** the command for shutting down the jobserver. */
  public static final String REQUEST_SHUTDOWN = "shutdown";

  /** the list of available clients. */
  public static final int LIST_AVAILABLE = 1;

  /** the list of pending clients (ie clients running jobs). */
  public static final int LIST_PENDING = 2;

  /** the list of clients running additional jobs. */
  public static final int LIST_ADDITIONAL = 3;

  /** the initial job list. */
  public static final int JOBLIST = 0;

  /** the job list for jobs NOT completed yet. */
  public static final int JOBLIST_TODO = 1;

  /** the job list for completed jobs. */
  public static final int JOBLIST_DONE = 2;

  /** the job list for failed jobs. */
  public static final int JOBLIST_FAILED = 3;

  /** the job for synchronizing all clients (ie waiting for all clients to finish their
   * job before processing the next one). */
  public static final String JOB_SYNCHRONIZE = "synchronize";

  /** the job for distributing all the received files (for plotting) to all clients. */
  public final static String JOB_DISTRIBUTE = "distribute";

  /** the (currently available) clients. */
  private ClientList available = new ClientList();

  /** the jobs stack. */
  private Stack jobs;

  /** the filename of the todo-joblist. */
  private String jobsTodoFilename;

  /** the filename of the done-joblist. */
  private String jobsDoneFilename;

  /** the filename of the failed-joblist. */
  private String jobsFailedFilename;

  /** the filename of the pending-joblist. */
  private String jobsPendingFilename;

  /** the jobs to-do stack. */
  private Stack jobsTodo;

  /** the completed jobs. */
  private Vector jobsDone;

  /** the failed jobs. */
  private Vector jobsFailed;

  /** the clients running a job. */
  private ClientList pending = new ClientList();

  /** the clients running additional jobs. */
  private ClientList additional = new ClientList();

  /** for processing the received files for distribution. */
  private Vector received;

  /** the distributor thread. */
  private JobDistributor distributor;

  /**
   * initializes the server.
   */
  public JobServer() {
    super();
    jobs        = new Stack();
    jobsTodo    = new Stack();
    jobsDone    = new ProperVector();
    jobsFailed  = new ProperVector();
    received    = new ProperVector();
    distributor = new JobDistributor( this, null );
  }

  /**
   * sets the default parameters.
   */
  protected void defaultParameters() {
    super.defaultParameters();
    defaultPort = PORT;
  }

  /**
   * defines the command-line option
   */
  protected void defineParameters() {
    super.defineParameters();
    addDefinition("jobs", "the file where the jobs are stored", true, "<filename>", false);
    addDefinition("results", "where to store the results from the clients", true, "<filename>", false);
    addDefinition("append_results", "this option appends the results to the file, otherwise it is emptied first", false, "", true);
    addDefinition("output", "where to store files received from clients", true, "<directory>", false);
  }

  /**
   * prints a short description of what the server does.
   */
  public void printDescription() {
    System.out.println("A Multi-Threaded Server for distributing Jobs"
        + " to JobClients.");
    System.out.println();
  }

  /**
   * adds all lines to the joblist (comments and empty lines get ignored).
   *
   * @param lines       the lines to add
   */
  public void addJobs(Vector lines) {
    int 	    i;
    String      line;

    for (i = 0; i < lines.size(); i++) {
      line = (String) lines.get(i);
      if (line.trim().startsWith("#"))
        continue;

      // ignore empty lines
      if (line.trim().equals(""))
        continue;

      jobs.add(0, line);
    }    
  }

  /**
   * loads the jobs from the given file.
   *
   * @return          false if an error occurred
   * @see             #getJobsFilename()
   */
  private boolean loadJobs() {
    addJobs(TextFile.load(getJobsFilename()));
    boolean result = (jobs.size() > 0);
    jobsTodo.clear();
    jobsTodo.addAll(jobs);
    jobsDone.clear();
    jobsFailed.clear();

    String msg = jobs.size() + " jobs loaded from " + getJobsFilename();
    addToAccessLog(msg);
    println(msg);

    return result;
  }

  /**
   * returns the filename of the joblist.
   *
   * @return the filename of the joblist
   * @see #JOBLIST
   */
  public String getJobsFilename() {
    return getJobsFilename(JOBLIST);
  }

  /**
   * returns the filename of the specified joblist.
   *
   * @param list 		the joblist (eg JOBLIST) to return the filename
   *            		for
   * @return 			the filename of the specified joblist
   * @see 	 		#JOBLIST
   * @see    			#JOBLIST_TODO
   * @see    			#JOBLIST_DONE
   * @see    			#JOBLIST_FAILED
   */
  public String getJobsFilename(int list) {
    String      result;

    result = "";

    switch (list) {
      case JOBLIST_TODO:
        result = jobsTodoFilename;
        break;

      case JOBLIST_DONE:
        result = jobsDoneFilename;
        break;

      case JOBLIST_FAILED:
        result = jobsFailedFilename;
        break;

      default:
        result = cl.getValue("jobs");
        break;
    }

    return result;
  }

  /**
   * returns the list of jobs.
   *
   * @return     	the jobs list
   * @see        	#JOBLIST
   */
  public Stack getJobs() {
    return (Stack) getJobs(JOBLIST);
  }

  /**
   * returns the jobs for the given type.
   *
   * @param type   	the type of jobs (eg JOBLIST) to return
   * @return       	the requested type of joblist
   * @see          	#JOBLIST
   * @see          	#JOBLIST_TODO
   * @see          	#JOBLIST_DONE
   * @see          	#JOBLIST_FAILED
   */
  public Vector getJobs(int type) {
    Vector result;

    result = null;

    switch (type) {
      case JOBLIST_TODO:
        result = jobsTodo;
        break;

      case JOBLIST_DONE:
        result = jobsDone;
        break;

      case JOBLIST_FAILED:
        result = jobsFailed;
        break;

      default:
        result = jobs;
        break;
    }

    return result;
  }

  /**
   * checks whether we are currently in synchronising mode or not.
   * 
   * @return		true if in synchonization mode
   */
  public boolean isSynchronizing() {
    boolean   result;
    String    job;
    
    result = false;

    if (jobs.size() > 0)
      job = (String) jobs.peek();
    else
      job = "";

    if (job.equals(JOB_SYNCHRONIZE)) {
      if ( (pending.size() > 0) || (additional.size() > 0) )
        result = true;
      else
        jobs.pop();
    }
    
    return result;
  }

  /**
   * returns whether we have still some jobs to go or not.
   * 
   * @return		true if jobs can be sent 
   */
  protected boolean canSendJob() {
    boolean   result;
    
    result = true;

    // clients available?
    if ( (available.size() == 0) || (jobs.size() == 0) )
      result = false;

    if (isSynchronizing())
      result = false;

    // a distribution waits until the running jobs are done (see doDistributing)
    if ( (jobs.size() > 0) && jobs.peek().equals(JOB_DISTRIBUTE) )
      result = false;
    
    return result;
  }

  /**
   * checks whether a distribution job is on top of the stack
   * and if so, sends the received files to all connected clients.
   */
  public void doDistributing() 
    throws Exception {

    String   	job;
    String      filename;
    FileMessage message;
    int		n;
    int		i;

    if (jobs.size() > 0)
      job = (String) jobs.peek();
    else
      job = "";

    if (job.equals(JOB_DISTRIBUTE)) {
      if ( (pending.size() > 0) || (additional.size() > 0) )
        return;

      jobs.pop();
            
      // distribute all the received files 
      for (n = 0; n < received.size(); n++) {
        filename = (String) received.get(n);
        
        message = new FileMessage(createMessage(REQUEST_FILE));
        message.setLines(new File(cl.getValue("output"), filename).getPath());
        message.setFilename(filename);

        // send to all clients
        for (i = 0; i < clients.size(); i++) {
          if ( sender.send(clients.get(i), message.toString()) ) {
            String msg = "File '" + message.getFilename() + "' sent to "
                          + clients.get(i);
            addToAccessLog(msg);
            println(msg);
          }
          else {
            String msg = "File '" + message.getFilename() + "' could not be sent to "
                          + clients.get(i);
            addToErrorLog(msg);
            println(msg);
          }
        }
            
      }
      received.clear();
    }
  }

  /**
   * returns the list of received files from the clients.
   *
   * @return 			the list with the received filenames
   */
  public Vector getReceived() {
    return received;
  }

  /**
   * Returns the client list of the indicated type.
   *
   * @param type 		the type of client list to return
   *                           	(eg LIST_AVAILABLE)
   * @return     		the requested client list
   * @see        		#LIST_AVAILABLE
   * @see        		#LIST_PENDING
   * @see        		#LIST_ADDITIONAL
   * @see        		Server#getClientList(int)
   */
  public ClientList getClientList(int type) {
    ClientList    result;

    result = super.getClientList(type);

    if (type == LIST_AVAILABLE)
      result = available;
    else if (type == LIST_PENDING)
      result = pending;
    if (type == LIST_ADDITIONAL)
      result = additional;

    return result;
  }

  /**
   * removes all clients that aren't main clients anymore (not in the clients list).
   * @param name       the name of the list
   * @param list       the list to check
   */
  private void checkForZombies(String name, ClientList list) {
    int         i;
    String      msg;

    i = 0;

    while (i < list.size()) {
      if (!clients.contains(list.get(i))) {
        beforeRemoveClient(list.get(i), list);
        msg = list.get(i) + " removed from " + name;
        println(msg);
        addToErrorLog(msg + ": " + list.getJob(i));
        list.remove(i);
      }
      else {
        i++;
      }
    }
  }

  /**
   * adds the job of the client that is about to get removed
   * to the failed jobs.
   * 
   * @param client 		the client to check 
   * @param list    		the list with the clients
   */
  protected void beforeRemoveClient(InetSocketAddress client, ClientList list) {
    String	job;

    job = list.getJob(list.indexOf(client));

    if (!job.equals(""))
      jobsFailed.add(job);
  }

  /**
   * Removes them from the pending, available and additional list.
   */
  protected void afterCheckClients() {
    super.afterCheckClients();

    checkForZombies("Pending", pending);
    checkForZombies("Available", available);
    checkForZombies("Additional", additional);

    // save all job lists regularly (in case of a crash of the JobServer)
    saveJobLists();
  }

  /**
   * saves the job lists (todo, done, failed, pending) to the appropriate files
   * on the hard drive.
   */
  protected void saveJobLists() {
    int		i;
    Vector	list;

    TextFile.save(getJobsFilename(JOBLIST_TODO), jobs);
    TextFile.save(getJobsFilename(JOBLIST_DONE), jobsDone);
    TextFile.save(getJobsFilename(JOBLIST_FAILED), jobsFailed);

    list = new ProperVector();
    for (i = 0; i < pending.size(); i++)
      list.add(pending.getJob(i));

    TextFile.save(jobsPendingFilename, list);
  }

  /**
   * starts up the server.
   *
   * @return        false if an error occurred
   */
  protected boolean startup() {
    boolean       result;

    println("Starting Server...");

    result = super.startup();

    // load jobs from file
    if (result)
      result = loadJobs();

    // result file
    if (result) {

      // todo-stack
      jobsTodoFilename = getJobsFilename() + ".todo";

      // done-stack
      jobsDoneFilename = getJobsFilename() + ".done";

      // failed-stack
      jobsFailedFilename = getJobsFilename() + ".failed";

      // pending-list
      jobsPendingFilename = getJobsFilename() + ".pending";

      // clear existing results-file
      if (!cl.exists("append_results")) {
        try {
          File file = new File(cl.getValue("results"));

          if (file.exists()) {
            file.delete();
          }
        }
        catch (Exception e) {
        }
      }

      // start distributor
      distributor.start();
    }

    return result;
  }

  /**
   * sends the REQUEST_SHUTDOWN message to all clients.
   * 
   * @see        	#REQUEST_SHUTDOWN
   */
  public void sendShutdown() {
    int     i;
    String  msg;
    InetSocketAddress addr;

    for (i = 0; i < clients.size(); i++) {
      addr = clients.get(i);

      if (sender.send(addr, createMessage(REQUEST_SHUTDOWN).toString())) {
        msg = "Sent SHUTDOWN to " + addr;
        addToAccessLog(msg);
        println("\n" + msg);
      }
    }
  }

  /**
   * sends the REQUEST_KILL message to all clients.
   * 
   * @see        	#REQUEST_KILL
   */
  public void sendKill() {
    int      i;
    String   msg;
    InetSocketAddress addr;

    for (i = 0; i < clients.size(); i++) {
      addr = clients.get(i);

      if (sender.send(addr, createMessage(REQUEST_KILL).toString())) {
        msg = "Sent KILL to " + addr;
        addToAccessLog(msg);
        println("\n" + msg);
      }
    }
  }

  /**
   * returns whether the server still has work, i.e., pending or additional
   * clients or jobs left.
   *
   * @return      true if there is still something to do
   */
  public boolean isOperational() {
    if ( (pending.size() <= 0) && (additional.size() <= 0) && (jobs.size() <= 0) )
      return false;

    return true;
  }

  /**
   * is called in the main loop before the accept() method call.
   */
  protected void beforeAccept() {
    // print info
    println("\nJobs/Clients/Pending/Additional: " + jobs.size() + "/"
        + clients.size() + "/" + pending.size() + "/" + additional.size());
  }

  /**
   * Gets called when the server is about to shut down.
   * Tells all clients to shut down.
   */
  protected void shutdown() {
    sendShutdown();
  }

  /**
   * creates a new processor for the client and returns it.
   *
   * @param client    the connection to the client (the socket)
   * @return          the processor handling the client connection
   */
  protected Processor createProcessor(Socket client) {
    JobServerProcessor   proc;

    proc = new JobServerProcessor(this, client);
    proc.setResults(cl.getValue("results"));
    proc.setOutput(cl.getValue("output"));

    return proc;
  }

  /**
   * starts a JobServer.
   *
   * @param args        the command-line arguments
   * @throws Exception  if an error occurs within the server
   */
  public static void main(String[] args)
  throws Exception {
    Application server = new JobServer();
    
    server.run(args);
  }
}
