/*
 * Handles one request sent to a JobClient, choosing the action by request name in process. A job
 * request runs the named Application with its arguments and sends the job log back to the
 * JobServer as a result or failed file. It also turns each additional command into a message the
 * client sends to itself. get_file reads a local file and sends it to the JobServer. file stores a
 * received file under the output directory. Both of these send remove_additional to the JobServer.
 * shutdown and kill clear the client's running flag.
 */
package proper.remote;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import proper.app.Application;
import proper.io.TextFile;
import proper.remote.messages.DataMessage;
import proper.remote.messages.FileMessage;
import proper.remote.messages.JobMessage;
import proper.util.Strings;

/**
 * The JobClientProcessor for handling the client connections, it receives the
 * Jobs from the server, executes them, sends the results back.
 */
public class JobClientProcessor extends Processor {

  public JobClientProcessor(Server server, Socket client){
    super(server, client);
  }

  private JobClient getClient(){
    return (JobClient) server;
  }

  private String getLogFilename(){
    return getClient().getOutput() + "/" + "result-" + getClient().getHostName() + "-" + getClient().getPort();
  }

  private String getJob(){
    return new JobMessage(getMessage()).getJobData();
  }

  private InetSocketAddress getServerAddress(){
    return new InetSocketAddress(getClient().getServerHostName(), getClient().getServerPort());
  }

  private void notifyAdditionalJob(String request){
    notifyAdditionalJob(request, "");
  }

  private void notifyAdditionalJob(String request, String job){
    JobMessage message;

    message = new JobMessage(createMessage(request));
    // The text is prefixed with the separator, so a Job parsed from it has an empty command part
    // and the given text as its additional part, for example ';get_file a b'.
    message.setJobData(";" + job);

    getClient().sendToJobServer(message);
  }

  private void runJob(){
    Job    job;
    Application app;
    String[] add;
    String[] parts;
    boolean   result;
    String   data;
    Vector   lines;
    int      i;
    InetSocketAddress addr;
    JobMessage jobmsg;
    FileMessage filemsg;

    job = new Job(getJob());

    try{
      // run job
      app = Application.createInstance(job.getClassName());

      if (server.getVerbose())
        server.println(job);
      else
        server.println("Processing job");

      addToAccessLog(job.toString());
      result = app.run(job.getParameter());

      server.println(" = " + result);

      // The file named by the job's own log parameter supplies the lines placed between the job
      // line and the ' = result' line.
      lines = TextFile.load(job.getLogFilename());
      data  = job.toString() + "\n";

      for (i = 0; i < lines.size(); i++){
        data += (String) lines.get(i) + "\n";
      }

      data += " = " + result + "\n\n";

      // additional jobs? -> send messages to myself
      add = job.getAdditional();
      if (add != null){
        addr = new InetSocketAddress(server.getHostName(), server.getPort());
        for (i = 0; i < add.length; i++){
          parts = new String[2];
          // Each additional command is split at its first space into request and argument. For
          // example, 'get_file /tmp/a.txt out.txt' gives request get_file and run '/tmp/a.txt
          // out.txt'. A command without a space makes substring throw, which lands in the catch
          // below as a failed result.
          parts[0] = add[i].substring(0, add[i].indexOf(" "));
          parts[1] = add[i].substring(add[i].indexOf(" ") + 1, add[i].length());
          jobmsg = new JobMessage(createMessage(parts[0]));
          jobmsg.setRun(parts[1]);
          // add to client list at JobServer
          notifyAdditionalJob("add_additional", add[i]);
          // send job to JobClient itself
          sender.send(addr, jobmsg.toString());
        }
      }

      if (result)
        filemsg = new FileMessage(createMessage("result"));
      else
        filemsg = new FileMessage(createMessage("failed"));
      filemsg.setLines(new StringReader(data));
      filemsg.setFilename(job.getLogFilename());

      sender.send(getServerAddress(), filemsg.toString());
    }
    catch (Throwable e){
      server.println(e);

      result = false;

      data = job.toString() + " = " + result + "\nbecause of:\n" +
        e.getMessage() + "\n\n";

      addToErrorLog(job.toString() + " -> " + e.getMessage());

      filemsg = new FileMessage(createMessage("failed"));
      filemsg.setLines(new StringReader(data));
      filemsg.setFilename(job.getLogFilename());

      sender.send(getServerAddress(), filemsg.toString());
    }
  }

  private void sendFile(){
    FileMessage filemsg;
    DataMessage datamsg;
    JobMessage  jobmsg;
    String    data;
    String[]   parts;
    String    filename;
    Vector    lines;
    int       i;
    String    msg;

    try{
      // read file and send back to requester
      jobmsg = new JobMessage(getMessage());

      parts = Strings.breakUp(jobmsg.getRun(), " ", "\"");
      // With two pieces, the second is the name to send under; otherwise the file's own name is
      // used, so '/tmp/a.txt' is sent as 'a.txt'.
      if (parts.length == 2)
        filename = parts[1];
      else
        filename = new File(parts[0]).getName();
      data = "";
      lines = TextFile.load(parts[0]);

      for (i = 0; i < lines.size(); i++){
        data += (String) lines.get(i) + "\n";
      }

      filemsg = new FileMessage(createMessage("file"));
      filemsg.setFilename(filename);
      filemsg.setLines(new StringReader(data));

      sender.send(getServerAddress(), filemsg.toString());

      msg = "File '" + filename + "' sent to " + getServerAddress() + "!";
      addToAccessLog(msg);
      server.println(msg);

      // remove from additional
      notifyAdditionalJob("remove_additional");
    }
    catch (Exception e){
      server.println(e);

      data = getRequest() + "\nfailed because of:\n" + e.getMessage() + "\n\n";

      addToErrorLog(getRequest() + " -> " + e.getMessage());

      datamsg = new DataMessage(createMessage("remove_failed"));
      datamsg.setLines(new StringReader(data));

      sender.send(getServerAddress(), datamsg.toString());
    }
  }

  private void saveFile() throws Exception{
    FileMessage message;
    InetSocketAddress addr;
    String   msg;
    File     file;

    // save file to local, within the output directory
    message = new FileMessage(getMessage());
    file = new File(getClient().getOutput(), message.getFilename());
    // Comparing canonical paths rejects names such as '../x' that resolve outside the output
    // directory. Such a file is logged and dropped without a remove_additional notice.
    if (!file.getCanonicalFile().toPath().startsWith(new File(getClient().getOutput()).getCanonicalFile().toPath())){
      msg = "File '" + message.getFilename() + "' is outside the output directory";
      addToErrorLog(msg);
      server.println(msg);
      return;
    }
    TextFile.save(file.getPath(), message.getLines());

    // remove from additional
    notifyAdditionalJob("remove_additional");

    addr = getServerAddress();
    msg = "File '" + message.getFilename() + "' received from " + addr;
    addToAccessLog(msg);
    server.println(msg);
  }

  private void receivedShutdown(){
    String msg = "SHUTDOWN received!";

    addToAccessLog(msg);

    server.println("\n" + msg);
    getClient().setRunning(false);
  }

  private void receivedKill(){
    String msg = "KILL received!";

    addToAccessLog(msg);

    server.println("\n" + msg);
    getClient().setRunning(false);
    getClient().unregister();

    // Ends the whole JVM right after unregistering, so this method never returns to process.
    System.exit(0);
  }

  protected void initialize() throws Exception {
  }

  protected boolean process() throws Exception{
    String   request;
    boolean result;

    request = getRequest();

    if (server.getVerbose())
      server.println("Request: " + request);

    if (request.equals("nop") || request.equals("is_alive")){
      result = true;
    }

    else if (request.equals("shutdown")){
      receivedShutdown();
      result = true;
    }

    else if (request.equals("kill")){
      receivedKill();
      result = true;
    }

    else if (request.equals("job")){
      runJob();
      result = true;
    }

    else if (request.equals("get_file")){
      sendFile();
      result = true;
    }

    else if (request.equals("file")){
      saveFile();
      result = true;
    }

    else if (request.equals("reregister")){
      getClient().register();
      result = true;
    }

    else{
      // Unknown requests are printed and return false; known ones return true once their handler
      // returns, and an exception from saveFile propagates instead.
      server.println("The request '" + request + "' is unknown!");
      result = false;
    }

    return result;
  }

}
