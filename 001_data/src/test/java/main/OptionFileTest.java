package main;

import static main.ExperimentMainsTest.lines;
import static main.ExperimentMainsTest.write;
import static main.ExperimentMainsTest.writeData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CARAF with -o: the options come from "<fct file>.opt". */
public class OptionFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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
    String opts = "class(score,1)\nmode(regression)\nmin_leaf_size(3)\nuse_cross_validation(3)\n"
        + "aggFunction(max)\naggFunction(count)\nheuristic(rrhcca)\nseed(1)\n";
    String out = run(opts);
    // a threshold on a numeric feature or aggregate, not only the nominal label
    assertTrue(lines(out + "model").get(0).contains(" >= "));
    assertTrue(lines(out + "model_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));

    out = run(opts, "-e", "cv", "3");
    assertTrue(new File(out + "model_cv3_eval").exists());
    assertTrue(lines(out + "model_cv_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));
  }

  /** In regression mode, so that each tree thread also fits its output shift. */
  @Test(timeout = 60000)
  public void featureEliminationForest() throws Exception {
    String out = run("class(score,1)\nmode(regression)\nmin_leaf_size(2)\naggFunction(max)\nforest(3,false,true)\n");
    assertTrue(new File(out + "model_main").exists());
    assertTrue(lines(out + "model_score").get(0).matches("[0-9]+;[0-9.]+"));
    // the step kept is the one of the lowest out-of-bag RMSE
    double lowest = lines(out + "model_score").stream().mapToDouble(l -> Double.parseDouble(l.split(";")[1])).min().getAsDouble();
    assertEquals("OOB error : " + lowest, lines(out + "model").get(0));
    assertTrue(lines(out + "model_eval").stream().anyMatch(l -> l.matches("rmse : [0-9.E-]+")));
  }
}
