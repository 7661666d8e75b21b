/*
 * Starts FlowLaunch, Reframing, ReframingTest and RepeatCrossValidations through their main
 * methods and checks the CSV and model files they write. Input data comes from writeData: seeded
 * random persons whose label follows age, or the highest item price when items are on. Some mains
 * read or write under the fixed ROOT folder instead of the temporary one. Each folder requested
 * there is wrapped in a FixedDir that records what already existed, and the @After method deletes
 * only what the test added. Result rows are checked for header, row count, and accuracies that are
 * whole multiples of 1/n for the evaluated set size n. One test reframes directly with RSHC and
 * then RRS.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.catalog.CatalogFile;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import model.ModelOptions;
import model.reframe.RRS;
import model.reframe.RSHC;
import model.tree.DecisionTree;
import util.GlobalRandom;

/**
 * Runs FlowLaunch, Reframing, ReframingTest and RepeatCrossValidations through their main methods
 * on small generated data, in the folders written in those classes.
 */
public class ExperimentMainsTest {

  /**
   * Fixed folder prefix used by the mains. It lies outside the temporary folder, so FixedDir
   * cleans it instead of JUnit.
   */
  static final String ROOT = "/Users/jdoe/Documents/these/aggregates/";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every FixedDir opened during a test is cleaned after that test.
   */
  private final List<FixedDir> fixedDirs = new ArrayList<>();

  /**
   * Writes base.prd and base.fct: persons with ids 0..n-1, an age and a label "hi" when the age
   * reaches 40 + shift. With items, each person also has 1-4 priced items, the label is "hi" when
   * the highest price exceeds 6, and "score" is twice that price plus noise.
   */
  static void writeData(String base, int n, long seed, int shift, boolean items) throws IOException {
    // One seed per call, so the same arguments always write the same files.
    Random r = new Random(seed);
    String prd = "-TYPES\nperson 0\nitem 0\nprice 1\nage 1\nlab 0\nscore 1\n"
        + (items ? "-STRUCTURAL\nhas x a:person b:item\n" : "")
        + "-PROPERTIES\nage x person #age\nlabel x person #lab\n"
        + (items ? "price x item #price\nscore x person #score\n" : "");
    StringBuilder fct = new StringBuilder();
    int it = 0;
    for (int p = 0; p < n; p++) {
      // Ages run from 20 + shift to 59 + shift, with hi from 40 + shift. For example, shift 15
      // gives ages 35 to 74, with hi from 55.
      int age = 20 + r.nextInt(40) + shift;
      boolean hi = age >= 40 + shift;
      if (items) {
        double max = 0;
        // k starts at 0 to 3 and counts down to 0, giving 1 to 4 items. it keeps counting across
        // persons, so item ids stay unique within the file.
        for (int k = r.nextInt(4); k >= 0; k--, it++) {
          // Prices run from 0.00 to 9.99 in steps of 0.01.
          double price = r.nextInt(1000) / 100.0;
          max = Math.max(max, price);
          fct.append("has(" + p + ",i" + it + ")\nprice(i" + it + "," + price + ")\n");
        }
        // When items are on, this overrides the age rule for the label. Age is still written.
        hi = max > 6;
        // Score is twice the highest price plus 0.00 to 0.49.
        fct.append("score(" + p + "," + (2 * max + r.nextInt(50) / 100.0) + ")\n");
      }
      fct.append("age(" + p + "," + age + ")\nlabel(" + p + "," + (hi ? "hi" : "lo") + ")\n");
    }
    write(base + ".prd", prd);
    write(base + ".fct", fct.toString());
  }

  static void write(String file, String text) throws IOException {
    Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  static List<String> lines(String file) throws IOException {
    return Files.readAllLines(new File(file).toPath());
  }

  /**
   * Creates a folder written in a main; clean() removes what the test added: the topmost folder it
   * created, or, if the folder was there already, only the new files in it.
   */
  static class FixedDir {
    /**
     * Folder the main writes into. It always exists once the constructor returns.
     */
    final File dir;
    /**
     * Topmost folder this test created, or null when dir already existed.
     */
    File top;
    /**
     * Paths present before the test. The set is empty when top is set.
     */
    Set<Path> before = new HashSet<>();

    FixedDir(String path) throws IOException {
      dir = new File(path);
      if (dir.exists()) {
        before = walk(dir);
      } else {
        // Climbs up to the highest missing ancestor. For example, if ROOT exists but not
        // ROOT/flowcap, top is flowcap.
        top = dir;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        // mkdirs creates the whole missing chain, and the assertion fails if it does not.
        assertTrue(dir.mkdirs());
      }
    }

    static Set<Path> walk(File f) throws IOException {
      // Files.walk includes the start folder itself, and try-with-resources closes the stream.
      try (Stream<Path> s = Files.walk(f.toPath())) {
        return s.collect(Collectors.toSet());
      }
    }

    void clean() throws IOException {
      // If this test created the folder chain, nothing was recorded before, so everything under
      // top is deleted, top included.
      List<Path> added = new ArrayList<>(walk(top != null ? top : dir));
      added.removeAll(before);
      // A path sorts after its own prefix, so reverse order deletes children before their parents
      // and each folder is empty when it is deleted.
      Collections.sort(added, Collections.reverseOrder());
      for (Path p : added) Files.delete(p);
    }
  }

  private String fixed(String dir) throws IOException {
    FixedDir fd = new FixedDir(ROOT + dir);
    fixedDirs.add(fd);
    // A trailing slash lets callers append file names directly.
    return fd.dir.getPath() + "/";
  }

  @After
  public void cleanFixedDirs() throws IOException {
    for (FixedDir fd : fixedDirs) fd.clean();
  }

  /** Accuracies in the CSV's columns from first on, each a share of a set of size n. */
  private static void assertAccuracies(String[] row, int first, int n) {
    // acc * n must be within 1e-6 of a whole number. For n = 7, 0.428571... * 7 gives 3.
    for (int c = first; c < row.length; c++) {
      double acc = Double.parseDouble(row[c]);
      assertEquals(row[c], Math.round(acc * n), acc * n, 1e-6);
      assertTrue(row[c], acc >= 0 && acc <= 1);
    }
  }

  @Test
  public void flowLaunchTrainsOnListedIdsAndTestsOnTheRest() throws Exception {
    // FlowLaunch reads HVTNTraining.csv from this fixed folder.
    String csvDir = fixed("flowcap");
    StringBuilder csv = new StringBuilder("Stim,a,b,c,d,ID\n");
    for (int id = 0; id < 14; id++) {
      csv.append((id % 2 == 0 ? "ENV-1-PTEG" : "GAG-1-PTEG") + ",x,x,x,x," + id + ".0\n");
    }
    csv.append("OTHER,x,x,x,x,14.0\n");
    write(csvDir + "HVTNTraining.csv", csv.toString());
    String base = tmp.getRoot() + "/flow";
    // 20 persons with items. The CSV lists ids 0 to 13 under two stimuli and id 14 under another.
    writeData(base, 20, 4, 0, true);
    write(base + ".opt", "class(label,1)\nmin_leaf_size(2)\naggFunction(max)\naggFunction(count)\nforest(3,false,true)\n");

    FlowLaunch.main(new String[] { base });

    // Output goes to a folder named after the base with caraf appended, next to the data.
    String out = base + "caraf/";
    // Total 6.0 means ids 14 to 19 are evaluated, so the row with the other stimulus does not put
    // id 14 into training.
    assertTrue(lines(out + "model_eval").contains("total : 6.0"));
    assertTrue(new File(out + "model_main").exists());
    assertTrue(lines(out + "model_score").size() > 0);
  }

  @Test
  public void reframingWritesBaseRetrainRshcRrsAccuracies() throws Exception {
    String csv = fixed("reframe") + "results.csv";
    String dir = tmp.getRoot() + "/";
    // 10 training persons at shift 0, then 48 reframing persons and 7 deployment persons, both at
    // shift 15.
    writeData(dir + "train", 10, 5, 0, false);
    write(dir + "train.opt", "class(label,1)\nseed(5)\n");
    writeData(dir + "refr", 48, 6, 15, false);
    writeData(dir + "deploy", 7, 7, 15, false);

    Reframing.main(new String[] { dir + "train", dir + "refr", dir + "deploy" });

    List<String> rows = lines(csv);
    assertEquals("Dataset;Deploy;ID;Base;Retrain;RSHC;RRS", rows.get(0));
    // One header plus 23 times 30 rows. The first row has size 4 and ID 0, and row 690, the last,
    // has size 48 and ID 29.
    assertEquals(1 + 23 * 30, rows.size());
    assertTrue(rows.get(1).startsWith("city2;4;0;"));
    assertTrue(rows.get(690).startsWith("city2;48;29;"));
    for (String row : rows.subList(1, rows.size())) {
      // the deploy set (third argument) has 7 instances
      assertAccuracies(row.split(";"), 3, 7);
    }
  }

  private static CatalogFile catalog(String base, ModelOptions opt) throws Exception {
    CatalogFile cat = new CatalogFile();
    cat.fillCatalog(base + ".prd", base + ".fct");
    cat.setClassInstances(opt.classPredicate);
    cat.setFunctions(opt.aggFunctions);
    return cat;
  }

  /** {lowest, highest} age in a data set of writeData. */
  private static double[] ageRange(String base) throws IOException {
    // The regex removes everything up to the last comma and the closing parenthesis. For example,
    // "age(3,47)" becomes 47.
    double[] ages = lines(base + ".fct").stream().filter(l -> l.startsWith("age("))
        .mapToDouble(l -> Double.parseDouble(l.replaceAll(".*,|\\)", ""))).toArray();
    return new double[] { Arrays.stream(ages).min().getAsDouble(), Arrays.stream(ages).max().getAsDouble() };
  }

  /**
   * As Reframing and ReframingTest do between reframings: after rebootShifts the next reframing
   * starts from the trained model, keeping its ranges and taking its own sample's range.
   */
  @Test
  public void reframingsStartFromTheTrainedModel() throws Exception {
    String dir = tmp.getRoot() + "/";
    writeData(dir + "train", 10, 5, 0, false);
    writeData(dir + "refr", 48, 6, 15, false);
    write(dir + "train.opt", "class(label,1)\n");
    ModelOptions opt = ModelOptions.getOptions(dir + "train");
    GlobalRandom.init(opt.seed);
    CatalogFile cat = catalog(dir + "train", opt);
    CatalogFile refr = catalog(dir + "refr", opt);
    DecisionTree mod = new DecisionTree(opt);
    // The model is trained on the unshifted data and then reframed twice on the shifted sample.
    mod.build(cat.getClassInstances(), cat);
    Instances all = new Instances(refr.getClassInstances());

    // RSHC sees only the first 4 instances. After rebootShifts, RRS uses all 48.
    new RSHC(mod, opt).reframe(new Instances(all.subList(0, 4)), refr);
    mod.rebootShifts();
    new RRS(mod, opt).reframe(all, refr);
    assertTrue(mod.toString(), mod.toString().startsWith("age >= "));
    for (NumericShiftFunction sh : mod.getShifts()) {
      // Each shift keeps the training age range as its original range and takes the whole
      // reframing sample's range for deployment.
      assertArrayEquals(ageRange(dir + "train"), sh.getParamsOrig(), 0);
      assertArrayEquals(ageRange(dir + "refr"), sh.getParamsDeploy(), 0);
    }
  }

  @Test
  public void reframingTestCoversEveryOrderedPairOfContexts() throws Exception {
    String dir = fixed("reframe");
    for (int i = 1; i <= 4; i++) {
      // Four cities, each shifted by 5 times its number, with 8 training persons and 30 reframing
      // persons.
      writeData(dir + "city" + i, 8, i, 5 * i, false);
      write(dir + "city" + i + ".opt", "class(label,1)\nseed(" + i + ")\n");
      writeData(dir + "city" + i + "-reframe", 30, 10 + i, 5 * i, false);
    }

    ReframingTest.main(new String[0]);

    List<String> rows = lines(dir + "results-contexts.csv");
    assertEquals("Train;Deploy;Examples;ID;Base;Retrain;RSHC;RRS", rows.get(0));
    // 12 ordered pairs of distinct cities (4 times 3), each with 14 sample sizes times 30 IDs.
    assertEquals(1 + 12 * 14 * 30, rows.size());
    Set<String> pairs = new HashSet<>();
    for (String row : rows.subList(1, rows.size())) {
      String[] cols = row.split(";");
      pairs.add(cols[0] + ">" + cols[1]);
      // Accuracies are shares of the deploy city's 8 persons.
      assertAccuracies(cols, 4, 8);
    }
    assertEquals(12, pairs.size());
    // The last row is for pair city4 to city3, with 30 examples and ID 29.
    assertTrue(rows.get(rows.size() - 1).startsWith("city4;city3;30;29;"));
  }

  @Test
  public void repeatCrossValidationsWritesOneRowPerRun() throws Exception {
    String csv = fixed("robot") + "resLp5.csv";
    String base = tmp.getRoot() + "/robot";
    // 20 persons with items, seeded from the options file.
    writeData(base, 20, 8, 0, true);
    write(base + ".opt", "class(label,1)\nmin_leaf_size(2)\naggFunction(max)\nseed(2)\n");

    RepeatCrossValidations.main(new String[] { base });
    List<String> rows = lines(csv);
    // seeded from the option file, so a second run gives the same folds
    RepeatCrossValidations.main(new String[] { base });
    assertEquals(rows, lines(csv));

    assertEquals("Run;Accuracy", rows.get(0));
    // One header and ten runs numbered 0 to 9, each accuracy a share of the 20 persons.
    assertEquals(11, rows.size());
    for (int i = 0; i < 10; i++) {
      String[] cols = rows.get(i + 1).split(";");
      assertEquals(String.valueOf(i), cols[0]);
      assertAccuracies(cols, 1, 20);
    }
  }
}
