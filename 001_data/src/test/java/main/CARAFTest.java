/*
 * Drives CARAF end to end through its main method and checks the files it writes, then checks a
 * few inner parts directly: nominal split scoring, numeric splits with missing values, the
 * first-level beam, values, interval moves and clones. Before each test, the example .prd, .fct
 * and .fct.opt files are copied to a fresh temporary folder and other.fct is written beside them.
 * The run helpers add fixed arguments in front of each test's options, and the results are read
 * back as UTF-8 text from the caraf folder inside that data folder. Every start adds appenders to
 * the static loggers, so tests that start CARAF more than once call closeLogs between starts, and
 * the @After method calls it once more.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import data.Type;
import data.aggregate.AggregateFunction;
import data.aggregate.Count;
import data.aggregate.Exists;
import data.aggregate.Max;
import data.aggregate.selection.SelectionWithFilters;
import data.catalog.Catalog;
import data.catalog.CatalogFile;
import data.condition.FilterInterval;
import data.feature.AggregateFeature;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.kind.Nominal;
import data.parameter.AffineShift;
import data.value.Value;
import model.ModelOptions;
import model.NodeSplit;
import model.inference.InferenceFirstLevelBeam;
import model.inference.InferenceRF;
import model.inference.SplitFinder;
import util.AggregatesRanking;
import util.Couple;
import util.Logging;

/**
 * CARAF through main.CARAF.main on the example data copied to a temporary folder.
 */
public class CARAFTest {
  /**
   * JUnit creates a new folder for each test and deletes it afterwards, so no test sees files left
   * by another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds this test's copies of the example files. Tests that edit example.fct change only this
   * copy.
   */
  private File dir;
  /**
   * Output folder where every helper here looks for model, model.xml, model_eval,
   * model_predictions, model_runtime and log/log.out.
   */
  private File caraf;

  // other customers, with amounts doubled: the test set and the shifted context
  private static final String OTHER = "label(t1,yes)\norders(t1,q1)\namount(q1,150)\nchannel(q1,web)\n"
      + "orders(t1,q2)\namount(q2,40)\nchannel(q2,shop)\nlabel(t2,no)\norders(t2,q3)\namount(q3,170)\nchannel(q3,shop)\n"
      + "orders(t2,q4)\namount(q4,30)\nchannel(q4,web)\nlabel(t3,yes)\norders(t3,q5)\namount(q5,120)\nchannel(q5,web)\n";

  @Before
  public void copyExample() throws IOException {
    // Copying per test lets orderWithoutChannel rewrite example.fct without affecting any other
    // test.
    dir = tmp.newFolder("data");
    caraf = new File(dir, "caraf");
    for (String f : new String[] {"example.prd", "example.fct", "example.fct.opt"})
      Files.copy(new File("example", f).toPath(), new File(dir, f).toPath());
    // other.fct, taken from OTHER, holds three labelled customers t1 to t3. It serves as the test
    // set and as the reframing context.
    Files.write(new File(dir, "other.fct").toPath(), OTHER.getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void closeLogs() {
    // each start adds its appenders to the static loggers: drop them so the next start logs only to its own folder
    Logging.main.removeAllAppenders();
    Logging.model.removeAllAppenders();
    Logging.hc.removeAllAppenders();
  }

  /**
   * Default aggregate functions for tests that do not choose their own.
   */
  private void run(String... opts) throws Exception {
    runWith("count,mean,max", opts);
  }

  private void runWith(String functions, String... opts) throws Exception {
    // Fixed arguments come first: the fact file, target predicate label, the function list and -s
    // 1. The caller's options follow them.
    String[] base = {path("example.fct"), "-ta", "label", "-a", functions, "-s", "1"};
    // copyOf makes an array of the final length whose tail is null, and arraycopy then fills that
    // tail. For example, 7 base arguments and 2 options give 9 arguments.
    String[] args = Arrays.copyOf(base, base.length + opts.length);
    System.arraycopy(opts, 0, args, base.length, opts.length);
    CARAF.main(args);
  }

  private String path(String f) {
    return new File(dir, f).getAbsolutePath();
  }

  private String out(String f) throws IOException {
    // Throws NoSuchFileException when CARAF did not write the file, which fails the test.
    return new String(Files.readAllBytes(new File(caraf, f).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void treeOnAggregates() throws Exception {
    run();
    // matches needs the whole text to fit. (?s) lets . cross lines, so the model must begin with
    // one of the three functions followed by "(", and "orders(" must appear somewhere later.
    assertTrue(out("model"), out("model").matches("(?s)(count|mean|max)\\(.*orders\\(.*"));
    assertTrue(out("model.xml").contains("<tree name=\"model\">"));
    // Every full run on the copied example.fct reports a total of 8.0 in these tests.
    assertTrue(out("model_eval").contains("total : 8.0"));
    assertTrue(out("model_predictions").startsWith("Id;Weight;Actual;Predicted"));
    assertTrue(out("model_runtime").startsWith("model training : "));
    assertTrue(out("log/log.out").contains("CARAF finishes successfully!"));
  }

  @Test
  public void orderWithoutChannel() throws Exception {
    String fct = new String(Files.readAllBytes(new File(path("example.fct")).toPath()), StandardCharsets.UTF_8);
    // Removes the channel fact of order o1, so one order has no value for that feature. The run
    // must still evaluate all 8.
    Files.write(new File(path("example.fct")).toPath(), fct.replace("channel(o1,web)\n", "").getBytes(StandardCharsets.UTF_8));
    run();
    assertTrue(out("model_eval").contains("total : 8.0"));
  }

  @Test
  public void randomForest() throws Exception {
    // -f 3 asks for a forest of three trees. The text model then names model_submodel_3, and the
    // XML root becomes forest.
    run("-f", "3");
    assertTrue(out("model").contains("model_submodel_3"));
    assertTrue(out("model.xml").contains("<forest name=\"model\">"));
    assertTrue(out("model_eval").contains("total : 8.0"));
  }

  @Test
  public void crossValidation() throws Exception {
    // With two folds, each fold writes its own eval file, and the combined eval still totals 8.
    run("-e", "cv", "2");
    assertTrue(new File(caraf, "model_cv1_eval").exists());
    assertTrue(new File(caraf, "model_cv2_eval").exists());
    assertTrue(out("model_cv_eval").contains("total : 8.0"));
    assertTrue(out("model_cv_runtime").contains("model_cv2 training : "));
    // the standard error of the accuracy is sqrt(p(1-p)/n)
    double acc = stat("model_cv_eval", "accuracy");
    // A standard error of 0 would hide a faulty formula, so the accuracy must lie strictly between
    // 0 and 1. For example, acc 0.75 gives sqrt(0.75 * 0.25 / 8) = 0.1531.
    assertTrue(acc > 0 && acc < 1);
    assertEquals(Math.sqrt(acc * (1 - acc) / 8), stat("model_cv_eval", "stderr"), 1e-12);
  }

  private double stat(String f, String name) throws IOException {
    // Returns the first line of the form "name : value". The + 3 skips the " : " separator. A
    // missing line fails with AssertionError rather than a parse error.
    for (String l : out(f).split("\n"))
      if (l.startsWith(name + " : ")) return Double.parseDouble(l.substring(name.length() + 3));
    throw new AssertionError(name + " missing in " + f);
  }

  @Test
  public void testSet() throws Exception {
    // Evaluated on the three customers of other.fct, so the total is 3.0. t2 appears with weight
    // 1.0 and actual label no.
    run("-e", "test", path("other.fct"));
    assertTrue(out("model_eval").contains("total : 3.0"));
    assertTrue(out("model_predictions").contains("t2;1.0;no;"));
  }

  @Test
  public void reframing() throws Exception {
    // Both reframing methods take other.fct as the new context. The evaluation still covers the 8
    // example instances.
    for (String method : new String[] {"rrs", "rshc"}) {
      run("-r", method, path("other.fct"));
      assertTrue(method, out("model_runtime").contains("model reframing : "));
      assertTrue(method, out("model_eval").contains("total : 8.0"));
      // Each loop pass starts CARAF again, so the loggers are cleared here as well as by @After.
      closeLogs();
    }
  }

  @Test
  public void savedModel() throws Exception {
    // -n saved names the outputs saved, so the tree lands in saved.xml and the evaluation in
    // saved_eval.
    run("-n", "saved");
    File xml = tmp.newFile("saved.xml");
    Files.copy(new File(caraf, "saved.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
    closeLogs();
    // -m loads the saved tree. The log must not show learning, and the evaluation covers the three
    // instances of other.fct.
    run("-m", xml.getAbsolutePath(), "-e", "test", path("other.fct"));
    assertFalse(out("log/log.out").contains("Model learning starts."));
    assertTrue(out("saved_eval").contains("total : 3.0"));
  }

  /** The root splits on f with each heuristic, in a forest and in each fold; the saved tree is read back. */
  private void rootSplitsOn(String f) throws Exception {
    // Runs all three heuristics with f as the only aggregate function. The model text must begin
    // with f( each time.
    for (String h : new String[] {"rrhcca", "random", "global"}) {
      runWith(f, "-h", h);
      assertTrue(h, out("model").startsWith(f + "("));
      closeLogs();
    }
    // Keeps the tree of the last heuristic run, because the following runs write their own
    // model.xml. The final run loads it again with -m.
    File xml = tmp.newFile(f + ".xml");
    Files.copy(new File(caraf, "model.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
    runWith(f, "-f", "3");
    // split with limit -1 keeps trailing empty pieces, so the number of pieces minus 1 equals the
    // number of matches. Each of the three trees must have a weight 1.0 line directly followed by
    // an f( root.
    assertEquals(3, out("model").split("weight 1.0\n" + f + "\\(", -1).length - 1);
    closeLogs();
    runWith(f, "-e", "cv", "2");
    // Both fold models must also be rooted on f.
    assertTrue(out("model_cv1").startsWith(f + "(") && out("model_cv2").startsWith(f + "("));
    closeLogs();
    runWith(f, "-m", xml.getAbsolutePath(), "-e", "test", path("other.fct"));
    assertTrue(out("model_eval").contains("total : 3.0"));
  }

  @Test
  public void modeAggregate() throws Exception {
    rootSplitsOn("mode");
  }

  @Test
  public void proportionAggregate() throws Exception {
    rootSplitsOn("proportion");
  }

  @Test
  public void globalClimbOverProportionAndAnotherFunction() throws Exception {
    // Only requires that the global heuristic finishes with count and proportion together and
    // writes a model.
    runWith("count,proportion", "-h", "global");
    assertTrue(new File(caraf, "model.xml").exists());
  }

  @Test
  public void noTargetBuildsNothing() throws Exception {
    // Without -ta, CARAF logs the missing target and leaves only the log folder in caraf.
    CARAF.main(new String[] {path("example.fct"), "-a", "count"});
    assertTrue(out("log/log.out").contains("No target predicate defined"));
    assertEquals(Arrays.asList("log"), Arrays.asList(caraf.list()));
  }

  @Test
  public void unknownReframingMethodBuildsNothing() throws Exception {
    // An unknown reframing name stops the run before any model file is written.
    run("-r", "rhsc", path("other.fct"));
    assertTrue(out("log/log.out").contains("CARAF fails! Unknown reframing method rhsc"));
    assertEquals(Arrays.asList("log"), Arrays.asList(caraf.list()));
  }

  /**
   * Arguments alternate id, label. Each pair becomes one instance, built with the two-argument
   * Instance constructor.
   */
  private static Instances labelled(String... idsAndLabels) {
    Instances res = new Instances();
    for (int i = 0; i < idsAndLabels.length; i += 2)
      res.add(new Instance(new Value(idsAndLabels[i]), new Value(idsAndLabels[i + 1])));
    return res;
  }

  @Test
  public void nominalSplitOnNominalTarget() {
    SimpleFeature f = new SimpleFeature("f", null, null);
    // a and c are pure, b is mixed: the best split sets c (three "y") apart, score (24/7 - 1.5)/7
    HashMap<Value, Instances> groups = new HashMap<>();
    groups.put(new Value("a"), labelled("1", "x", "2", "x"));
    groups.put(new Value("b"), labelled("3", "x", "4", "y"));
    groups.put(new Value("c"), labelled("5", "y", "6", "y", "7", "y"));
    NodeSplit spl = SplitFinder.inferNominalSplitOnNominalTarget(f, groups, new Instances(), false);
    // getLeft returns the group that was set apart. It is compared with the Instances object held
    // in the map.
    assertEquals(groups.get(new Value("c")), spl.getLeft());
    assertEquals((24. / 7 - 1.5) / 7, spl.getScore(), 1e-12);

    // weighted: b holds "x" of weight 4, more than c's two "y"; setting b apart scores (30/8 - 6/4)/8
    groups.clear();
    groups.put(new Value("a"), labelled("1", "x", "2", "y"));
    groups.put(new Value("b"), new Instances(Arrays.asList(new Instance(new Value("3"), new Value("x"), 3), new Instance(new Value("4"), new Value("x"), 1))));
    groups.put(new Value("c"), labelled("5", "y", "6", "y"));
    spl = SplitFinder.inferNominalSplitOnNominalTarget(f, groups, new Instances(), false);
    assertEquals(groups.get(new Value("b")), spl.getLeft());
    assertEquals((30. / 8 - 6. / 4) / 8, spl.getScore(), 1e-12);
  }

  /**
   * fillCatalog must run before setClassInstances and setFunctions, which take the class predicate
   * and the functions from opts. The files are rewritten on every call.
   */
  private CatalogFile catalog(String prd, String fct, ModelOptions opts) throws Exception {
    Files.write(new File(dir, "t.prd").toPath(), prd.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(dir, "t.fct").toPath(), fct.getBytes(StandardCharsets.UTF_8));
    CatalogFile cat = new CatalogFile();
    cat.fillCatalog(path("t.prd"), path("t.fct"));
    cat.setClassInstances(opts.classPredicate);
    cat.setFunctions(opts.aggFunctions);
    return cat;
  }

  @Test
  public void numericSplitKeepsInstancesWithoutValue() throws Exception {
    ModelOptions opts = new ModelOptions();
    opts.classPredicate = "label";
    // p1 and p2 (ages 50 and 55) are hi, and p3 and p4 (ages 20 and 25) are lo. Any threshold
    // above 25 and up to 50 separates them, and the split reports 50.
    CatalogFile cat = catalog("-TYPES\nperson 0\nage 1\nlab 0\n-PROPERTIES\nage x person #age\nlabel x person #lab\n",
        "label(p1,hi)\nage(p1,50)\nlabel(p2,hi)\nage(p2,55)\nlabel(p3,lo)\nage(p3,20)\nlabel(p4,lo)\nage(p4,25)\nlabel(p5,hi)\nlabel(p6,lo)\n", opts);
    // the age of p5 and p6 is unknown: the feature gives no value for them
    NodeSplit spl = new InferenceRF(opts, new Random(1)).infer(cat.getClassInstances(), cat);
    assertEquals("age >= 50.0", spl.getSplitCondition().toString());
    // p5 and p6 go into the no-value set instead of being dropped, so all 6 instances stay in the
    // split.
    assertEquals(2, spl.getNoValue().size());
    assertEquals(6, spl.getAllInstances().size());
  }

  private static final String ORDERS_PRD = "-TYPES\ncustomer 0\norder 0\nlabel 0\namount 1\n-STRUCTURAL\norders 2 c:customer o:order\n"
      + "-PROPERTIES\nlabel 2 customer #label\namount 2 order #amount\n";
  // the highest amount tells the labels apart
  private static final String ORDERS_FCT = "label(c1,yes)\norders(c1,o1)\namount(o1,120)\norders(c1,o2)\namount(o2,10)\n"
      + "label(c2,yes)\norders(c2,o3)\namount(o3,150)\norders(c2,o4)\namount(o4,40)\n"
      + "label(c3,no)\norders(c3,o5)\namount(o5,50)\norders(c3,o6)\namount(o6,20)\n"
      + "label(c4,no)\norders(c4,o7)\namount(o7,30)\norders(c4,o8)\namount(o8,45)\n";

  @Test
  public void firstLevelBeam() throws Exception {
    ModelOptions opts = new ModelOptions();
    opts.classPredicate = "label";
    // mode needs a nominal feature, which orders lack: nothing to seed its beam with
    opts.aggFunctions.add(AggregateFunction.aggregateFunctionByName("mode"));
    opts.aggFunctions.add(AggregateFunction.aggregateFunctionByName("max"));
    opts.aggFunctions.add(AggregateFunction.aggregateFunctionByName("count"));
    CatalogFile cat = catalog(ORDERS_PRD, ORDERS_FCT, opts);
    NodeSplit spl = new InferenceFirstLevelBeam(opts).infer(cat.getClassInstances(), cat);
    // a threshold on max or on count separates the labels: the Gini impurity 0.5 is all gained
    assertEquals(spl.toString(), 0.5, spl.getScore(), 1e-12);

    // max(amount, orders()) cannot be improved, so it stays in the beam with the split it was scored on
    AggregateFeature agg = new AggregateFeature(opts.aggFunctions.get(1));
    SelectionWithFilters swf = new SelectionWithFilters();
    swf.setSelection(cat.getLinkFeatures(cat.getClassFeature().getTypeIn()).get(0));
    agg.addToObjectSelection(swf);
    AggregatesRanking beam = new AggregatesRanking(-Double.MAX_VALUE, 1, true);
    // refineInsideAggregate is private, so it is called by reflection with its exact parameter
    // types. Changing that signature makes this line throw NoSuchMethodException.
    Method refine = InferenceFirstLevelBeam.class.getDeclaredMethod("refineInsideAggregate", Instances.class,
        Catalog.class, ArrayList.class, AggregateFeature.class, AggregateFeature.class, AggregatesRanking.class);
    refine.setAccessible(true);
    ArrayList<Value> ids = new ArrayList<>();
    cat.getClassInstances().forEach(inst -> ids.add(inst.getId()));
    // The same aggregate is passed as both AggregateFeature arguments. The ids of all class
    // instances go in the ArrayList parameter.
    refine.invoke(new InferenceFirstLevelBeam(opts), cat.getClassInstances(), cat, ids, agg, agg, beam);
    // Each member kept in the ranking must carry a split whose condition text begins with that
    // member's own aggregate followed by a space. This shows the split was made on that member's
    // aggregate.
    for (List<Couple<AggregateFeature, NodeSplit>> members : beam.values())
      for (Couple<AggregateFeature, NodeSplit> m : members)
        assertTrue(m.getLeft() + " / " + m.getRight(), m.getRight().getSplitCondition().toString().startsWith(m.getLeft() + " "));
  }

  @Test
  public void existsOnValues() {
    // Exists used as a stream collector over one value gives the string "true".
    assertEquals("true", Stream.of(new Value("a")).collect(new Exists()).getStringValue());
  }

  @Test
  public void valuesWithoutStringAndCopies() {
    HashSet<Value> set = new HashSet<>();
    // The replacement value of Nominal must hash and compare equal to a Value built from a null
    // string, yet differ from "a".
    set.add(new Nominal().replacementValue());
    assertTrue(set.contains(new Value((String) null)));
    assertFalse(new Value((String) null).equals(new Value("a")));
    // The clone keeps both the numeric value 2.5 and the weight 3.
    Value copy = new Value(2.5, 3.).clone();
    assertEquals(2.5, copy.getNumericValue(), 0);
    assertEquals(3., copy.getWeight(), 0);
  }

  private static ArrayList<Value> values(double... ds) {
    ArrayList<Value> res = new ArrayList<>();
    for (double d : ds)
      res.add(new Value(d));
    return res;
  }

  @Test
  public void intervalBoundFoundMovesOneStep() {
    // padded to -inf, 1..5, +inf: the bound 3 is the middle value, found at once by the search
    FilterInterval up = new FilterInterval(null, new Value(1.), new Value(3.));
    // One step upward takes the high bound from 3 to the next listed value, 4. Below, the low
    // bound 3 steps down to 2.
    assertTrue(up.applyMove(values(1, 2, 3, 4, 5), 4, 1));
    assertEquals(4., up.getValueHigh().getNumericValue(), 0);
    FilterInterval low = new FilterInterval(null, new Value(3.), new Value(5.));
    assertTrue(low.applyMove(values(1, 2, 3, 4, 5), 1, 1));
    assertEquals(2., low.getValueLow().getNumericValue(), 0);
  }

  @Test
  public void intervalRandomMoveBelowSmallestValue() {
    FilterInterval fi = new FilterInterval(null, new Value(0.), new Value(0.));
    // draws case 1 (kind 1: [1; +inf[) and the first value
    fi.initialize(values(1), new Random() {
      @Override
      public int nextInt(int n) {
        return n == 4 ? 1 : 0;
      }
    });
    // After a random move over the values 1 and 2, the low bound must still be 1, the smallest
    // value.
    fi.applyRandomMove(new TreeSet<>(values(1, 2)), 1, new Random(1));
    assertEquals(1., fi.getValueLow().getNumericValue(), 0);
  }

  @Test
  public void aggregateFeaturesCompareInnerFeaturesAndType() {
    Type order = new Type("order");
    Type amount = new Type("amount");
    AggregateFeature a = new AggregateFeature(new Max());
    a.setFeature(new SimpleFeature("amount", order, amount));
    AggregateFeature same = new AggregateFeature(new Max());
    // same and other share a's object selection, so only the inner feature differs between them,
    // and only for other, which is named price.
    same.setObjectSelection(a.getObjectSelection());
    same.setFeature(new SimpleFeature("amount", order, amount));
    AggregateFeature other = new AggregateFeature(new Max());
    other.setObjectSelection(a.getObjectSelection());
    other.setFeature(new SimpleFeature("price", order, amount));
    // The (Object) casts force the calls to equals(Object).
    assertTrue(a.equals((Object) same));
    assertFalse(a.equals((Object) other));
    // A count outputs kind 1, the number the .prd files here give numeric types such as age and
    // amount.
    assertEquals(1, new AggregateFeature(new Count()).getTypeOutput().getKind());
  }

  @Test
  public void catalogCloneWithoutFunctions() throws Exception {
    CatalogFile cat = new CatalogFile();
    cat.fillCatalog(path("example.prd"), path("example.fct"));
    cat.setClassInstances("label");
    SimpleFeature amount = (SimpleFeature) cat.getFeatureByName("amount");
    // A catalog that was filled and given class instances, but no functions, still clones with
    // o1's amount of 80.
    assertEquals(80., cat.clone().getAttributeValue(amount, new Value("o1")).getNumericValue(), 0);
  }

  @Test
  public void shiftCloneTakesLaterRange() {
    AffineShift copy = new AffineShift().clone();
    // Parameters set on the clone are read back exactly, with a tolerance of 0.
    copy.setParamsOrig(new double[] {2., 5.});
    assertArrayEquals(new double[] {2., 5.}, copy.getParamsOrig(), 0);
  }
}
