/*
 * Runs on the JobServer as a long-lived processor that hands queued jobs to idle clients. process
 * loops while the server is operational, calling isSynchronizing and doDistributing on each pass.
 * A Timer registered in initialize calls timerEvent, which checks the clients and sends jobs for
 * as long as canSendJob allows. Its state is the JobServer's job stack and client lists, fetched
 * in the constructor.
 */
package proper.remote;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Stack;

import proper.remote.messages.JobMessage;
import proper.util.Timer;
import proper.util.TimerInterface;

/**
 * This class distributes the Jobs to their clients
 */

public class JobDistributor extends Processor implements TimerInterface {

  public static final int INTERVAL = 1000;

  private ClientList clients;
  private ClientList available;
  private ClientList pending;
  private ClientList additional;
  private Stack      jobs;
  private Timer      timer;

  public JobDistributor(Server server, Socket client){
    super(server, client);

    clients    = getServer().getClientList(0);
    available  = getServer().getClientList(JobServer.LIST_AVAILABLE);
    pending    = getServer().getClientList(JobServer.LIST_PENDING);
    additional = getServer().getClientList(JobServer.LIST_ADDITIONAL);
    jobs       = getServer().getJobs();

    timer      = null;
  }

  private JobServer getServer(){
    return (JobServer) server;
  }

  /**
   * Pairs the top job with the client on top of available, records the pair in pending, then pops
   * the job. An empty job string still moves the client to pending but sends nothing.
   */
  private void sendJob() throws Exception{
    InetSocketAddress jobAddr;
    String   msg;
    JobMessage message;
    String job;

    // get job
    job = (String) jobs.peek();

    // get client
    jobAddr = available.pop();

    // client pending
    pending.add(jobAddr, job);

    // remove job from stack
    jobs.pop();

    // no job available? -> remove entry from stack
    if (job.equals(""))
      return;

    // job
    message = new JobMessage(createMessage("job"));
    message.setJobData(job);
    sender.send(jobAddr, message.toString());

    msg = "Sent job to " + jobAddr;
    addToAccessLog(msg);
    server.println(msg);
    if (server.getVerbose())
      server.println(job);
  }

  protected void initialize() throws Exception {
    timer = new Timer(INTERVAL);
    timer.addListener(this);
  }

  protected boolean process() throws Exception{
    // initialize is called lazily here, so the timer starts only when process first runs.
    if (timer == null)
      initialize();

    synchronized (this){
      while (getServer().isOperational()){
        getServer().isSynchronizing();
        getServer().doDistributing();
        // wait(INTERVAL) paces the loop at roughly one pass per second, and isOperational is
        // checked again after each pass.
        wait(INTERVAL);
      }
    }

    // shutdown/kill
    getServer().checkClients();

    // wake up the server loop (waiting for a connection) so it can terminate
    sender.send(new InetSocketAddress(server.getHostName(), server.getPort()), createMessage("nop").toString());

    timer.stop();

    return true;
  }

  public void timerEvent(Timer t){
    getServer().checkClients();

    // An exception from one send is printed and the loop continues, asking canSendJob again.
    while (getServer().canSendJob()){
      try{
        sendJob();
      }
      catch (Exception e){
        server.println(e);
      }
    }
  }

}
