/*
 * Compares a tree trained on one data set with retraining and with two reframing methods, all
 * scored as accuracy on a deployment set. The three arguments are base paths (without extension)
 * for the training, reframing and deployment data, and all three catalogs use the training
 * options. One CSV row is appended per trial, for reframing sizes 4 to 48 in steps of 2 with 30
 * trials each.
 */
package main;

import data.catalog.CatalogFile;
import data.instance.Instances;

import eval.SimpleEvaluation;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import model.ModelOptions;
import model.reframe.RRS;
import model.reframe.RSHC;
import model.tree.DecisionTree;

import util.FileWrite;
import util.GlobalRandom;

public class Reframing {
  public static void main(String[] args) throws Exception {

    // get current working directory
    String sourceDirectory = new File(".").getAbsolutePath() + "/";
    String train = new String();

    if(args[0].charAt(0) == '/'){
      train = args[0];
    } else {
      train = sourceDirectory + args[0];
    }
    
    FileWrite.setFileWrite(train);

    FileWrite.clearLog();

    // init options
    ModelOptions optTrain = ModelOptions.getOptions(train);
    // Seeding from the option file makes the shuffle and any random model choices repeat across
    // runs.
    GlobalRandom.init(optTrain.seed);

    // read data
    //// train set
    CatalogFile cat = new CatalogFile();
    cat.fillCatalog(train + ".prd", train + ".fct");
    cat.setClassInstances(optTrain.classPredicate);
    cat.setFunctions(optTrain.aggFunctions);

    //// reframe set
    String refr = new String();
    if(args[1].charAt(0) == '/'){
      refr = args[1];
    } else {
      refr = sourceDirectory + args[1];
    }

    CatalogFile catRefr = new CatalogFile();
    catRefr.fillCatalog(refr + ".prd", refr + ".fct");
    catRefr.setClassInstances(optTrain.classPredicate);
    catRefr.setFunctions(optTrain.aggFunctions);

    //// test set
    String deploy = new String();
    if(args[2].charAt(0) == '/'){
      deploy = args[2];
    } else {
      deploy = sourceDirectory + args[2];
    }

    CatalogFile catTest = new CatalogFile();
    catTest.fillCatalog(deploy + ".prd", deploy + ".fct");
    catTest.setClassInstances(optTrain.classPredicate);
    catTest.setFunctions(optTrain.aggFunctions);

    Instances reframeAll = new Instances(catRefr.getClassInstances());
    // The shuffle happens once, so every trial of a given size uses the same prefix of this list.
    Collections.shuffle(reframeAll, GlobalRandom.instance());

    Instances test = new Instances(catTest.getClassInstances());

    // construct model
    optTrain.name = "tree";
    DecisionTree mod = new DecisionTree(optTrain);
    mod.build(cat.getClassInstances(), cat);

    // base test set
    SimpleEvaluation evalBase = new SimpleEvaluation(optTrain.mode);
    // Baseline accuracy is computed once before any reframing and is repeated on every row.
    evalBase.evaluateModel(mod, test, catTest, false);
    double accBase = (Double) evalBase.getStatistics().getStat("accuracy");

    // Truncates the results file and writes the header; each trial reopens it in append mode.
    FileWriter fw = new FileWriter("/Users/jdoe/Documents/these/aggregates/reframe/results.csv", false);
    fw.write("Dataset;Deploy;ID;Base;Retrain;RSHC;RRS\n");
    fw.close();

    for(int nr = 4; nr < 50; nr+=2) {
      for(int k = 0; k < 30; k++) {
        // reframe set
        Instances reframe = new Instances(reframeAll.subList(0, nr));

        // check for re-training
        DecisionTree retrain = new DecisionTree(optTrain);
        // Retraining builds a fresh tree from the small reframing sample only, as a comparison
        // against reframing.
        retrain.build(reframe, catRefr);
        SimpleEvaluation evalRetrain = new SimpleEvaluation(optTrain.mode);
        evalRetrain.evaluateModel(retrain, test, catTest, false);
        double accRetrain = (Double) evalRetrain.getStatistics().getStat("accuracy");

        // check deploy accuracy
        RSHC rshc = new RSHC(mod, optTrain);
        // RSHC changes the base model in place, so the accuracy below is for the reframed tree.
        rshc.reframe(reframe, catRefr);

        SimpleEvaluation evalRshc = new SimpleEvaluation(optTrain.mode);
        evalRshc.evaluateModel(mod, test, catTest, true);
        double accRshc = (Double) evalRshc.getStatistics().getStat("accuracy");

        // rebootShifts runs between the reframers so RRS starts from the model after that reset,
        // not from RSHC's changes; the second call does the same for the next trial.
        mod.rebootShifts();

        RRS rrs = new RRS(mod, optTrain);
        rrs.reframe(reframe, catRefr);

        // check deploy accuracy
        SimpleEvaluation evalRrs = new SimpleEvaluation(optTrain.mode);
        evalRrs.evaluateModel(mod, test, catTest, true);
        double accRrs = (Double) evalRrs.getStatistics().getStat("accuracy");

        mod.rebootShifts();

        // write results
        FileWriter fw2 = new FileWriter("/Users/jdoe/Documents/these/aggregates/reframe/results.csv", true);
        // The dataset column is the constant 'city2' whatever files were given.
        fw2.write("city2;" + nr + ";" + k + ";" + accBase + ";" + accRetrain + ";" + accRshc + ";" + accRrs + "\n");
        fw2.close();
      }
    }


  }
  
}
