/*
 * Runs the reframing comparison for every ordered pair of distinct contexts, training on one
 * context and deploying on another. With four contexts this gives 12 pairs, each with 14 reframing
 * sizes (4 to 30 step 2) and 30 trials, so 5040 result rows. For each pair, the reframing set
 * comes from '<deploy>-reframe' and the test set from '<deploy>', both read with the training
 * context's options. Each trial compares retraining, RSHC and RRS against the unchanged tree's
 * accuracy.
 */
package main;

import data.catalog.CatalogFile;
import data.instance.Instances;

import eval.SimpleEvaluation;

import java.io.FileWriter;
import java.util.Collections;

import model.ModelOptions;
import model.reframe.RRS;
import model.reframe.RSHC;
import model.tree.DecisionTree;

import util.FileWrite;
import util.GlobalRandom;

public class ReframingTest {
  public static void main(String[] args) throws Exception {
    String baseDir = "/Users/jdoe/Documents/these/aggregates/reframe/";
    String[] contexts = { "city1", "city2", "city3", "city4" };


    // Truncates the combined results file once, before all train contexts; every trial appends.
    FileWriter fw = new FileWriter(baseDir + "results-contexts.csv", false);
    fw.write("Train;Deploy;Examples;ID;Base;Retrain;RSHC;RRS\n");
    fw.close();


    // for each train-set
    for(int i = 0; i < contexts.length; i++) {

      // train file path
      String train = baseDir + contexts[i];
      
      FileWrite.setFileWrite(train);

      FileWrite.clearLog();

      // init options
      ModelOptions optTrain = ModelOptions.getOptions(train);
      // Reseeding per training context makes its results repeat regardless of how many trials ran
      // before it.
      GlobalRandom.init(optTrain.seed);

      // read data
      //// train set
      CatalogFile cat = new CatalogFile();
      cat.fillCatalog(train + ".prd", train + ".fct");
      cat.setClassInstances(optTrain.classPredicate);
      cat.setFunctions(optTrain.aggFunctions);

      // construct model
      optTrain.name = "tree";
      DecisionTree mod = new DecisionTree(optTrain);
      // One tree per training context is shared by all deploy contexts; the reframers change it in
      // place and rebootShifts resets it afterwards.
      mod.build(cat.getClassInstances(), cat);

      // for each deploy-set
      for(int d = 0; d < contexts.length; d++) {
        // Pairs with the same context are skipped because reframing toward the training context is
        // not measured.
        if(i != d) {
          // reframe file path
          String reframefile = baseDir + contexts[d] + "-reframe";

          //// reframe set
          CatalogFile catRefr = new CatalogFile();
          catRefr.fillCatalog(reframefile + ".prd", reframefile + ".fct");
          catRefr.setClassInstances(optTrain.classPredicate);
          catRefr.setFunctions(optTrain.aggFunctions);

          Instances reframeAll = new Instances(catRefr.getClassInstances());

          //// test set
          String testfile = baseDir + contexts[d];

          CatalogFile catTest = new CatalogFile();
          catTest.fillCatalog(testfile + ".prd", testfile + ".fct");
          catTest.setClassInstances(optTrain.classPredicate);
          catTest.setFunctions(optTrain.aggFunctions);

          Instances test = new Instances(catTest.getClassInstances());

          // base test set
          SimpleEvaluation evalBase = new SimpleEvaluation(optTrain.mode);
          // Baseline accuracy is measured per deploy context before that context's trials, so it
          // does not reflect any reframing.
          evalBase.evaluateModel(mod, test, catTest, true);
          double accBase = (Double) evalBase.getStatistics().getStat("accuracy");

          for(int nr = 4; nr <= 30; nr+=2) {
            for(int k = 0; k < 30; k++) {
              // reframe set
              Collections.shuffle(reframeAll, GlobalRandom.instance());
              Instances reframe = new Instances(reframeAll.subList(0, nr));

              // check for re-training
              DecisionTree retrain = new DecisionTree(optTrain);
              retrain.build(reframe, catRefr);
              SimpleEvaluation evalRetrain = new SimpleEvaluation(optTrain.mode);
              evalRetrain.evaluateModel(retrain, test, catTest, true);
              double accRetrain = (Double) evalRetrain.getStatistics().getStat("accuracy");

              // check deploy accuracy
              RSHC rshc = new RSHC(mod, optTrain);
              rshc.reframe(reframe, catRefr);

              SimpleEvaluation evalRshc = new SimpleEvaluation(optTrain.mode);
              evalRshc.evaluateModel(mod, test, catTest, false);
              double accRshc = (Double) evalRshc.getStatistics().getStat("accuracy");

              // Called after each reframer so RRS and the next trial do not build on the previous
              // reframer's changes to the shared tree.
              mod.rebootShifts();

              RRS rrs = new RRS(mod, optTrain);
              rrs.reframe(reframe, catRefr);

              // check deploy accuracy
              SimpleEvaluation evalRrs = new SimpleEvaluation(optTrain.mode);
              evalRrs.evaluateModel(mod, test, catTest, false);
              double accRrs = (Double) evalRrs.getStatistics().getStat("accuracy");

              mod.rebootShifts();

              // write results
              FileWriter fw2 = new FileWriter(baseDir + "results-contexts.csv", true);
              fw2.write(contexts[i] + ";" + contexts[d] + ";" + nr + ";" + k + ";" + accBase + ";" + accRetrain + ";" + accRshc + ";" + accRrs + "\n");
              fw2.close();
            }
          }
        }
      }
    }

  }
  
}
