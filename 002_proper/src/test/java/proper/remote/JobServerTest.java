package proper.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.app.Application;
import proper.io.TextFile;
import proper.util.ProperVector;

public class JobServerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private File write(String name, String... lines) {
    Vector v = new ProperVector();
    for (String line : lines)
      v.add(line);
    File file = new File(tmp.getRoot(), name);
    assertTrue(TextFile.save(file.getPath(), v));
    return file;
  }

  /** a job that runs until the file "go" exists in its folder. */
  public static class Wait extends Application {
    protected boolean process() throws Exception {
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
    cmd.add(new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath() + File.pathSeparator
        + new File(Wait.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    cmd.add(cls.getName());
    for (String arg : args)
      cmd.add(arg);
    ProcessBuilder builder = new ProcessBuilder(cmd);
    builder.directory(tmp.getRoot());
    builder.redirectErrorStream(true);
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

      assertTrue("server did not end", server.waitFor(40, TimeUnit.SECONDS));
      assertTrue("client 1 did not end", client1.waitFor(20, TimeUnit.SECONDS));
      assertTrue("client 2 did not end", client2.waitFor(20, TimeUnit.SECONDS));
    }
    finally {
      for (Process p : new Process[]{server, client1, client2}) {
        if (p != null)
          p.destroyForcibly();
      }
    }

    // results: each job with its log and result
    for (String job : new String[]{adding, added, late})
      assertEquals(job, 1, count("results", job));
    assertEquals(1, count("results", broken));
    assertEquals(3, count("results", " = true"));
    assertEquals(1, count("results", " = false"));
    assertEquals(1, count("results", "Jobs from 'more' sent to localhost:" + port + "."));
    assertEquals(1, count("adding.log", " = true"));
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
    write("jobs", adder(port, "none", "a.txt") + ";get_file a.txt", Wait.class.getName(), "distribute", adder(port, "none", "last.log"));
    new File(tmp.getRoot(), "received").mkdir();
    Process[] processes = new Process[3];

    try {
      processes[0] = start("server", JobServer.class, "-host", "localhost", "-port", "" + port,
          "-jobs", "jobs", "-results", "results", "-output", "received");
      while (count("server.out", "4 jobs loaded from jobs") == 0)
        Thread.sleep(100);
      for (int i = 1; i <= 2; i++)
        processes[i] = start("client" + i, JobClient.class, "-host", "localhost", "-port", "" + freePort(),
            "-server", "localhost", "-server_port", "" + port, "-output", tmp.newFolder("out" + i).getPath());
      // the waiting job ends two seconds after the other job, with both clients registered
      while ((count("server.out", " registered.") < 2) || (count("results", " = true") == 0))
        Thread.sleep(100);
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
    assertTrue(new File(tmp.getRoot(), "out1/a.txt").exists());
    assertTrue(new File(tmp.getRoot(), "out2/a.txt").exists());
  }
}
