/*
 * Repeats 2-fold cross-validation of a fresh decision tree ten times on one data set and writes
 * one accuracy per run to a CSV file. All runs share GlobalRandom seeded from the option file, so
 * folds differ between runs but the whole series repeats for the same seed.
 */
package main;

import data.catalog.CatalogFile;

import eval.CrossValidation;

import java.io.File;
import java.io.FileWriter;

import model.ModelOptions;
import model.tree.DecisionTree;

import util.FileWrite;
import util.GlobalRandom;

public class RepeatCrossValidations {
  public static void main(String[] args) throws Exception {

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

    String resultFile = "/Users/jdoe/Documents/these/aggregates/robot/resLp5.csv";
    // Truncates the result file and writes its header; each run appends one row below.
    FileWriter fw = new FileWriter(resultFile, false);
    fw.write("Run;Accuracy\n");
    fw.close();

    // init options
    ModelOptions opt = ModelOptions.getOptions(fileName);
    GlobalRandom.init(opt.seed);

    // read data
    CatalogFile cat = new CatalogFile();
    cat.fillCatalog(fileName + ".prd", fileName + ".fct");
    cat.setClassInstances(opt.classPredicate);
    cat.setFunctions(opt.aggFunctions);

    // Number of repetitions; the run index 0 to 9 becomes the first CSV column.
    int n = 10;
    for(int i = 0; i < n; i++) {
      DecisionTree dt = new DecisionTree(opt);
      // Mode is fixed to classification and folds to 2, regardless of the option file.
      CrossValidation eval = new CrossValidation("classification", 2, GlobalRandom.instance());
      eval.evaluateModel(dt, cat.getClassInstances(), cat, true);
      FileWriter fw2 = new FileWriter(resultFile, true);
      fw2.write(i + ";" + eval.getStatistics().getStat("accuracy") + "\n");
      fw2.close();
    }

  }
  
}
