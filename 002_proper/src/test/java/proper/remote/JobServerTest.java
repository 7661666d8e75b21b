package proper.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.app.Application;
import proper.io.TextFile;
import proper.net.Data;
import proper.remote.messages.DataMessage;
import proper.remote.messages.Message;
import proper.util.ProperVector;

public class JobServerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static int freePort() throws Exception {
    // Binding port 0 lets the system choose a free port. The socket is closed again so the server
    // or client started later can bind that port.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private static Vector lines(String... lines) {
    Vector v = new ProperVector();
    for (String line : lines)
      v.add(line);
    return v;
  }

  private File write(String name, String... lines) {
    Vector v = lines(lines);
    File file = new File(tmp.getRoot(), name);
    assertTrue(TextFile.save(file.getPath(), v));
    return file;
  }

  /** a job that runs until the file "go" exists in its folder. */
  public static class Wait extends Application {
    protected boolean process() throws Exception {
      // The relative path resolves against the process's working folder, which start sets to the
      // temporary folder.
      while (!new File("go").exists())
        Thread.sleep(100);
      return true;
    }
  }

  /** starts the main of the class in its own JVM (with the test classes), in the temp folder. */
  private Process start(String name, Class cls, String... args) throws Exception {
    Vector cmd = new ProperVector();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    // Joins the class location of cls with that of the test classes, so a main class from the main
    // sources can still load Wait.
    cmd.add(new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath() + File.pathSeparator
        + new File(Wait.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    cmd.add(cls.getName());
    for (String arg : args)
      cmd.add(arg);
    ProcessBuilder builder = new ProcessBuilder(cmd);
    builder.directory(tmp.getRoot());
    builder.redirectErrorStream(true);
    // Standard output and error both go to name.out. The tests read that file to see when the
    // server has loaded its jobs or registered its clients.
    builder.redirectOutput(new File(tmp.getRoot(), name + ".out"));
    return builder.start();
  }

  private String adder(int port, String jobs, String log) {
    return "proper.remote.JobAdder -server localhost -server_port " + port + " -jobs " + jobs + " -log " + log;
  }

  /** the lines of the file that end with the job (the server puts a time stamp in front). */
  private int count(String file, String job) {
    Vector lines = TextFile.load(new File(tmp.getRoot(), file).getPath());
    int result = 0;
    for (int i = 0; i < lines.size(); i++) {
      if (((String) lines.get(i)).endsWith(job))
        result++;
    }
    return result;
  }

  @Test(timeout = 90000)
  public void serverHandsJobsToTwoClientsAndAllEnd() throws Exception {
    int port = freePort();
    String added = adder(port, "none", "added.log");
    String late = adder(port, "none", "late.log");
    String broken = "proper.remote.JobAdder -server localhost -log broken.log";
    String adding = adder(port, "more", "adding.log");
    // jobs holds a comment line and two jobs. adding sends the file more, which holds the added
    // job. broken lacks -server_port and is expected to fail.
    write("jobs", "# comment", adding, broken);
    write("more", added);
    String lateJobs = write("late", late).getPath();
    Process server = null;
    Process client1 = null;
    Process client2 = null;

    try {
      server = start("server", JobServer.class, "-host", "localhost", "-port", "" + port,
          "-jobs", "jobs", "-results", "results", "-output", ".", "-access_log", "access");

      // a job added while the server runs (retried until the server listens)
      boolean sent = false;
      // Retries every 200 ms, up to 100 times, because the server process may not be listening
      // yet.
      for (int i = 0; (i < 100) && !sent; i++) {
        sent = new JobAdder().run(new String[]{"-server", "localhost", "-server_port", "" + port, "-jobs", lateJobs});
        if (!sent)
          Thread.sleep(200);
      }
      assertTrue("JobAdder could not reach the server", sent);

      client1 = start("client1", JobClient.class, "-host", "localhost", "-port", "" + freePort(),
          "-server", "localhost", "-server_port", "" + port);
      client2 = start("client2", JobClient.class, "-host", "localhost", "-port", "" + freePort(),
          "-server", "localhost", "-server_port", "" + port);

      // No shutdown request is sent, so the server is expected to end on its own; each client then
      // gets up to 20 seconds.
      assertTrue("server did not end", server.waitFor(40, TimeUnit.SECONDS));
      assertTrue("client 1 did not end", client1.waitFor(20, TimeUnit.SECONDS));
      assertTrue("client 2 did not end", client2.waitFor(20, TimeUnit.SECONDS));
    }
    finally {
      // Kills any process still alive, so a failed assertion leaves no JVM behind holding the
      // port.
      for (Process p : new Process[]{server, client1, client2}) {
        if (p != null)
          p.destroyForcibly();
      }
    }

    // results: each job with its log and result
    for (String job : new String[]{adding, added, late})
      assertEquals(job, 1, count("results", job));
    assertEquals(1, count("results", broken));
    // The three JobAdder jobs succeed and broken fails, giving four results in all.
    assertEquals(3, count("results", " = true"));
    assertEquals(1, count("results", " = false"));
    assertEquals(1, count("results", "Jobs from 'more' sent to localhost:" + port + "."));
    assertEquals(1, count("adding.log", " = true"));
    // Two register requests appear in the access log, one for each client.
    assertEquals(2, count("access", "Request: register"));

    // job lists
    assertEquals(3, TextFile.load(new File(tmp.getRoot(), "jobs.done").getPath()).size());
    for (String job : new String[]{adding, added, late})
      assertEquals(job, 1, count("jobs.done", job));
    assertEquals(1, TextFile.load(new File(tmp.getRoot(), "jobs.failed").getPath()).size());
    assertEquals(1, count("jobs.failed", broken));
    assertEquals(0, TextFile.load(new File(tmp.getRoot(), "jobs.todo").getPath()).size());
  }

  /** "distribute" waits for the running jobs, then sends the received files to every client. */
  @Test(timeout = 90000)
  public void distributeWaitsForRunningJobs() throws Exception {
    int port = freePort();
    // Four jobs: a JobAdder logging to a.txt followed by ;get_file a.txt, the Wait job,
    // distribute, and a last JobAdder.
    write("jobs", adder(port, "none", "a.txt") + ";get_file a.txt", Wait.class.getName(), "distribute", adder(port, "none", "last.log"));
    new File(tmp.getRoot(), "received").mkdir();
    Process[] processes = new Process[3];

    try {
      processes[0] = start("server", JobServer.class, "-host", "localhost", "-port", "" + port,
          "-jobs", "jobs", "-results", "results", "-output", "received");
      // Clients start only after the server reports four loaded jobs.
      while (count("server.out", "4 jobs loaded from jobs") == 0)
        Thread.sleep(100);
      for (int i = 1; i <= 2; i++)
        processes[i] = start("client" + i, JobClient.class, "-host", "localhost", "-port", "" + freePort(),
            "-server", "localhost", "-server_port", "" + port, "-output", tmp.newFolder("out" + i).getPath());
      // the waiting job ends two seconds after the other job, with both clients registered
      while ((count("server.out", " registered.") < 2) || (count("results", " = true") == 0))
        Thread.sleep(100);
      // The Wait job is released two seconds after the first success while both clients are
      // registered, so distribute has to wait for it.
      Thread.sleep(2000);
      new File(tmp.getRoot(), "go").createNewFile();
      for (Process p : processes)
        assertTrue("not ended", p.waitFor(40, TimeUnit.SECONDS));
    }
    finally {
      for (Process p : processes) {
        if (p != null)
          p.destroyForcibly();
      }
    }

    assertEquals(3, count("results", " = true"));
    assertEquals(0, TextFile.load(new File(tmp.getRoot(), "jobs.failed").getPath()).size());
    // The output folders of both clients hold a.txt, so the received file reached each client.
    assertTrue(new File(tmp.getRoot(), "out1/a.txt").exists());
    assertTrue(new File(tmp.getRoot(), "out2/a.txt").exists());
  }

  /** a class that is no Application. */
  public static class NoApplication {
    static boolean constructed;

    public NoApplication() {
      constructed = true;
    }
  }

  /** a job naming a class that is no Application fails without constructing it. */
  @Test
  public void noApplicationIsNotConstructed() throws Exception {
    try {
      // createInstance must reject the class before calling its constructor, which the constructed
      // flag records.
      Application.createInstance(NoApplication.class.getName());
      fail("no Application created");
    }
    catch (ClassCastException e) {
      // expected
    }
    assertFalse(NoApplication.constructed);
  }

  @Test
  public void peekJobReturnsTheJob() {
    ClientList list = new ClientList();
    // peekJob must return the job of the pushed entry; the address here only labels the entry.
    list.push(new InetSocketAddress("localhost", 31416), "job");
    assertEquals("job", list.peekJob());
  }

  /** the server's job list (jobs.todo, saved every second) once it equals the expected lines, or after ten seconds. */
  private Vector todo(Vector expected) throws Exception {
    Vector result = null;
    // Reads every 100 ms, up to 100 times. It returns the last list read even if it never matched,
    // so the caller's assertEquals shows the actual content.
    for (int i = 0; (i < 100) && !expected.equals(result); i++) {
      if (i > 0)
        Thread.sleep(100);
      result = TextFile.load(new File(tmp.getRoot(), "jobs.todo").getPath());
    }
    return result;
  }

  /** a message that arrives in two parts is read whole; deleting two jobs removes these two. */
  @Test(timeout = 90000)
  public void messageInPartsAndDeleteOfTwoJobs() throws Exception {
    int port = freePort();
    InetSocketAddress addr = new InetSocketAddress("localhost", port);
    write("jobs", "a", "b", "c", "d");
    Process server = null;

    try {
      server = start("server", JobServer.class, "-host", "localhost", "-port", "" + port,
          "-jobs", "jobs", "-results", "results", "-output", ".");
      while (count("server.out", "4 jobs loaded from jobs") == 0)
        Thread.sleep(100);

      // the first line, then the rest a second later
      DataMessage add = new DataMessage(new Message(JobServer.REQUEST_ADDJOBS, null, 0));
      add.setLines(lines("e"));
      String text = add.toString();
      Socket socket = new Socket("localhost", port);
      Writer writer = new OutputStreamWriter(socket.getOutputStream());
      // The first part ends after the first newline of the message text. The rest follows a second
      // later, so the server must keep reading until the message is complete.
      writer.write(text.substring(0, text.indexOf('\n') + 1));
      writer.flush();
      Thread.sleep(1000);
      writer.write(text.substring(text.indexOf('\n') + 1));
      writer.close();
      // the stack's top (the next job) is last
      assertEquals(lines("e", "d", "c", "b", "a"), todo(lines("e", "d", "c", "b", "a")));

      // by their places in the list of jobs to do (0 = the next job)
      DataMessage delete = new DataMessage(new Message(JobServer.REQUEST_DELETEJOB, null, 0));
      // Each line gives a place and the job expected there: with a at place 0, b is at 1 and c at
      // 2.
      delete.setLines(lines("2\tc", "1\tb"));
      assertTrue(new Data().send(addr, delete.toString()));
      assertEquals(lines("e", "d", "a"), todo(lines("e", "d", "a")));

      // A shutdown request makes the server end, which the next line checks within 20 seconds.
      assertTrue(new Data().send(addr, new Message(JobServer.REQUEST_SHUTDOWN, null, 0).toString()));
      assertTrue("server did not end", server.waitFor(20, TimeUnit.SECONDS));
    }
    finally {
      if (server != null)
        server.destroyForcibly();
    }
  }
}
