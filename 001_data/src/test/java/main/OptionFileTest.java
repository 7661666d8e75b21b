/*
 * Starts CARAF with -o, which reads the options from the .fct.opt file beside the data. It checks
 * regression trees, a regression forest with feature elimination, reading back a saved tree, and
 * reframing onto doubled scores. Each run rewrites the same seeded data of 40 persons with items,
 * so the runs in one test see identical input. A last test checks directly how
 * GroupedRegressionStats combines fold RMSEs.
 */
package main;

import static main.ExperimentMainsTest.lines;
import static main.ExperimentMainsTest.write;
import static main.ExperimentMainsTest.writeData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.instance.Instance;
import data.value.Value;
import eval.EvaluationStats;
import eval.GroupedRegressionStats;
import eval.RegressionStats;

/** CARAF with -o: the options come from "<fct file>.opt". */
public class OptionFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Data and options are rewritten on every call with seed 1, so repeated calls use identical
   * data. Extra arguments are appended after the fixed ones.
   */
  private String run(String options, String... extra) throws Exception {
    String base = tmp.getRoot() + "/data";
    writeData(base, 40, 1, 0, true);
    write(base + ".fct.opt", options);
    String[] args = { base, "-ta", "x", "-o", "-s", "1" };
    String[] all = new String[args.length + extra.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    CARAF.main(all);
    return tmp.getRoot() + "/caraf/";
  }

  @Test
  public void regressionTreeSplitsAndCrossValidates() throws Exception {
    // Regression on score, with 3-fold cross-validation and the rrhcca heuristic.
    String opts = "class(score,1)\nmode(regression)\nmin_leaf_size(3)\nuse_cross_validation(3)\n"
        + "aggFunction(max)\naggFunction(count)\nheuristic(rrhcca)\nseed(1)\n";
    String out = run(opts);
    // a threshold on a numeric feature or aggregate, not only the nominal label
    assertTrue(lines(out + "model").get(0).contains(" >= "));
    // The regression evaluation reports an rmse line, not accuracy.
    assertTrue(lines(out + "model_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));

    // -e cv 3 writes one eval file per fold and a combined eval file.
    out = run(opts, "-e", "cv", "3");
    assertTrue(new File(out + "model_cv3_eval").exists());
    assertTrue(lines(out + "model_cv_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));
  }

  /** In regression mode, so that each tree thread also fits its output shift. */
  @Test(timeout = 60000)
  public void featureEliminationForest() throws Exception {
    String out = run("class(score,1)\nmode(regression)\nmin_leaf_size(2)\naggFunction(max)\nforest(3,false,true)\n");
    assertTrue(new File(out + "model_main").exists());
    // Each line of model_score has the form step;error.
    assertTrue(lines(out + "model_score").get(0).matches("[0-9]+;[0-9.]+"));
    // the step kept is the one of the lowest out-of-bag RMSE
    double lowest = lines(out + "model_score").stream().mapToDouble(l -> Double.parseDouble(l.split(";")[1])).min().getAsDouble();
    assertEquals("OOB error : " + lowest, lines(out + "model").get(0));
    assertTrue(lines(out + "model_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));
  }

  private static final String REGRESSION = "class(score,1)\nmode(regression)\nmin_leaf_size(3)\naggFunction(max)\n";

  /**
   * Returns the first rmse line. substring(7) skips "rmse : ".
   */
  private static double rmse(String out) throws IOException {
    return lines(out + "model_eval").stream().filter(l -> l.startsWith("rmse : "))
        .mapToDouble(l -> Double.parseDouble(l.substring(7))).findFirst().getAsDouble();
  }

  /** A saved regression tree read back with -m predicts as it did when built. */
  @Test
  public void regressionModelReadBack() throws Exception {
    String out = run(REGRESSION);
    // The same data and seed rebuild the same tree, so the loaded copy must give this RMSE to
    // within 1e-9.
    double rmse = rmse(out);
    File xml = tmp.newFile("saved.xml");
    Files.copy(new File(out + "model.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
    out = run(REGRESSION, "-m", xml.getPath());
    assertEquals(rmse, rmse(out), 1e-9);
  }

  /**
   * Reframed to the same data with every score doubled: the alignment the reframing starts from
   * doubles each prediction, so the RMSE at most doubles.
   */
  @Test
  public void regressionReframingAlignsOutput() throws Exception {
    double rmse = rmse(run(REGRESSION));
    String base = tmp.getRoot() + "/data";
    StringBuilder doubled = new StringBuilder();
    for (String l : lines(base + ".fct")) {
      // The greedy first group stops at the last comma. For example, "score(3,12.5)" becomes
      // "score(3,25.0)", and other lines are copied unchanged.
      Matcher m = Pattern.compile("score\\((.*),(.*)\\)").matcher(l);
      doubled.append(m.matches() ? "score(" + m.group(1) + "," + 2 * Double.parseDouble(m.group(2)) + ")" : l).append("\n");
    }
    write(base + "2.fct", doubled.toString());
    for (String method : new String[] { "rrs", "rshc" }) {
      // Reframes onto the doubled file and evaluates on it as well.
      String out = run(REGRESSION, "-r", method, base + "2.fct", "-e", "test", base + "2.fct");
      // The factor 1 + 1e-12 absorbs floating-point rounding in the doubled RMSE.
      assertTrue(method + " " + rmse(out), rmse(out) <= 2 * rmse * (1 + 1e-12));
    }
  }

  /** Cross-validation groups the folds' RMSE by mean and standard deviation. */
  @Test
  public void groupedRegressionStats() {
    ArrayList<EvaluationStats> folds = new ArrayList<>();
    // Each fold has one instance with actual 0, predicted 1 in one fold and 5 in the other, so the
    // fold RMSEs are 1 and 5.
    for (double pred : new double[] { 1, 5 }) {
      HashMap<Instance, Value> predictions = new HashMap<>();
      predictions.put(new Instance(new Value("i"), new Value(0.)), new Value(pred));
      RegressionStats fold = new RegressionStats();
      fold.computeStats(predictions);
      folds.add(fold);
    }
    GroupedRegressionStats grouped = new GroupedRegressionStats();
    grouped.computeStats(folds);
    // The mean is 3. The deviation is sqrt(((1 - 3)² + (5 - 3)²) / 2) = 2, which uses division by
    // the number of folds.
    assertEquals(3., grouped.getAverageStat("rmse"));
    assertEquals(2., grouped.getStddevStat("rmse"));
  }
}
