/*
 * Trains a model on the instances whose ids appear in selected rows of a fixed CSV file and
 * evaluates it on every other instance of the catalog. The seed is fixed at 0, and settings come
 * from the option file next to the data base path.
 */
package main;

import data.catalog.CatalogFile;
import data.instance.Instance;
import data.instance.Instances;

import eval.Evaluation;
import eval.SimpleEvaluation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import model.Model;
import model.ModelOptions;
import model.tree.DecisionTree;
import model.tree.FeatureEliminationRandomForest;
import model.tree.RandomForest;

import util.FileWrite;
import util.GlobalRandom;

public class FlowLaunch {
  public static void main(String[] args) throws Exception {
    GlobalRandom.init(0L);

    // get current working directory
    String sourceDirectory = new File(".").getAbsolutePath() + "/";
    String fileName = new String();

    if(args[0].charAt(0) == '/'){
      fileName = args[0];
    } else {
      fileName = sourceDirectory + args[0];
    }
    
    FileWrite.setFileWrite(fileName);

    FileWrite.clearLog();

    // init options
    ModelOptions opt = ModelOptions.getOptions(fileName);
    opt.name = "model";

    // read data
    CatalogFile cat = new CatalogFile();
    // The argument is a base path without extension; '.prd' and '.fct' are appended here.
    cat.fillCatalog(fileName + ".prd", fileName + ".fct");
    cat.setClassInstances(opt.classPredicate);
    cat.setFunctions(opt.aggFunctions);

    // construct model
    Model mod = null;
    if(opt.treesInForest > 1) {
      mod = opt.featureElimination ? new FeatureEliminationRandomForest(opt) : new RandomForest(opt);
    } else {
      mod = new DecisionTree(opt);
    }

    Instances train = new Instances();
    Instances test = new Instances();

    BufferedReader brMain = new BufferedReader(new FileReader("/Users/jdoe/Documents/these/aggregates/flowcap/HVTNTraining.csv"));
    // skip header line
    String line = brMain.readLine();
    while((line=brMain.readLine())!=null) {
      String[] tokens = line.split(",");
      // Only rows whose first column is one of the two listed labels select training ids.
      if(tokens[0].equals("ENV-1-PTEG") || tokens[0].equals("GAG-1-PTEG")) {
        // The id is the integer part of the sixth column, e.g. '12.3' gives 12; a non-numeric
        // value throws.
        int mainId = Integer.parseInt(tokens[5].split("\\.")[0]);
        // Each selected row scans all instances; an id listed in several rows adds the same
        // instance once per row.
        for(Instance inst : cat.getClassInstances()) {
          if(inst.getId().getStringValue().equals(String.valueOf(mainId))) {
            train.add(inst);
          }
        }
      }
    }

    // The test set is the complement of the training set, found by contains on the training list.
    for(Instance inst : cat.getClassInstances()) {
      if(!train.contains(inst)) {
        test.add(inst);
      }
    }

    brMain.close();

    Evaluation eval1 = new SimpleEvaluation("classification");
    mod.build(train, cat);
    eval1.evaluateModel(mod, test, cat, true);

  }
  
}
