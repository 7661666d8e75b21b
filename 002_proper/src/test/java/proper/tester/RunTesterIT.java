package proper.tester;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Tester as its own process in a working folder with tester.sh and the built dist/ and jar/,
 * answers piped in: 20 ilots, batiment's instance count varying from 6 to 10 by 4 (two steps);
 * without a varying setting, Tester stops before the first step.
 */
public class RunTesterIT {

  private Path work;
  private int status;

  @After
  public void tearDown() throws Exception {
    if (work != null) {
      try (Stream<Path> files = Files.walk(work)) {
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sample", "sample", "PASSWORD");
    conn.createStatement().executeUpdate("DELETE FROM batiment; DELETE FROM ilot; DROP TABLE IF EXISTS _cardinalized");
    conn.close();
  }

  /** Runs Tester in a new working folder with the given answers; returns its output, sets status. */
  private String runTester(String answers) throws Exception {
    work = Files.createTempDirectory("tester");
    Files.copy(new File("tester.sh").toPath(), work.resolve("tester.sh"), StandardCopyOption.REPLACE_EXISTING);
    Files.createSymbolicLink(work.resolve("dist"), new File("dist").getAbsoluteFile().toPath());
    Files.createSymbolicLink(work.resolve("jar"), new File("jar").getAbsoluteFile().toPath());

    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "dist/*", "proper.tester.Tester")
      .directory(work.toFile()).redirectErrorStream(true).start();
    try (OutputStream in = p.getOutputStream()) {
      in.write(answers.getBytes(StandardCharsets.UTF_8));
    }
    String output = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    status = p.waitFor();
    return output;
  }

  @Test
  public void stepsWriteCsvAndArff() throws Exception {
    // batiment: 6 instances, varies up to 10 by 4, aire up to 60; ilot: 20 instances, surface up to 50, classe 1
    String output = runTester("6 1 10 4 60\n20 50 1\n");
    assertEquals(output, 0, status);

    Path project = work.resolve("tmp/testproject");
    List<String> csv = Files.readAllLines(project.resolve("testproject.csv"));
    assertEquals(output, 3, csv.size());
    assertEquals("Nb instances of batiment,Percent", csv.get(0));
    assertTrue(csv.get(1), csv.get(1).matches("6,\\d+(\\.\\d+)?"));
    assertTrue(csv.get(2), csv.get(2).matches("10,\\d+(\\.\\d+)?"));

    List<String> arff = Files.readAllLines(project.resolve("testproject-cardtest.arff"));
    int data = arff.indexOf("@data");
    assertTrue(arff.get(data - 2).startsWith("@attribute classe {"));
    assertEquals(20, arff.size() - data - 1);
    Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sample", "sample", "PASSWORD");
    ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ilot");
    rs.next();
    assertEquals(20, rs.getInt(1));
    conn.close();
  }

  @Test
  public void noVaryingSettingStopsBeforeSteps() throws Exception {
    // the same settings, each answered "0" to the question whether it varies
    String output = runTester("6 0 60 0\n20 0 50 0 1 0\n");
    assertEquals(output, 1, status);
    assertFalse(output, output.contains("Exception"));
  }
}
