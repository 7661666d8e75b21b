/*
 * Command-line entry point that resolves a data file and a predicate file, reads them into a
 * catalog, then loads a saved model or builds a tree or forest and evaluates it. The first
 * argument is the data file path; all later arguments are parsed as options defined in
 * setupOptions. If validation fails, the run only logs the reason and ends without an exception.
 * With '-e cv', cross-validation replaces the build, reframe and evaluation steps. Otherwise the
 * model is built when none is loaded, reframed if '-r' is given, and then evaluated on a separate
 * test set or on the training set.
 */
package main;

import data.catalog.CatalogFile;
import data.instance.Instances;

import eval.CrossValidation;
import eval.Evaluation;
import eval.SimpleEvaluation;

import java.io.File;
import java.util.Arrays;

import model.Model;
import model.ModelOptions;
import model.reframe.RRS;
import model.reframe.RSHC;
import model.reframe.Reframer;
import model.tree.DecisionTree;
import model.tree.RandomForest;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import util.FileWrite;
import util.GlobalRandom;
import util.Logging;

public class CARAF {
  public static void main(String[] args) throws Exception {
    Options gopts = setupOptions();

    // get current working directory
    String sourceDirectory = new File(".").getAbsolutePath() + "/";
    String fileName = new String();
    String baseDirectory = new String();

    // args[0] must exist and be non-empty, or this throws before logging is set up; it is not
    // passed to the option parser.
    String ifname = args[0];
    // A leading '/' marks an absolute path; anything else is resolved against the working
    // directory.
    if(ifname.charAt(0) == '/'){
      fileName = ifname;
    } else {
      fileName = sourceDirectory + ifname;
    }

    // Logs and FileWrite output go to the directory holding the data file, not to the working
    // directory.
    baseDirectory = new File(fileName).getParent() + "/";
    Logging.setupLogging(baseDirectory, "info");
    FileWrite.setFileWrite(baseDirectory);

    String[] targs = Arrays.copyOfRange(args, 1, args.length);
    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = parser.parse(gopts, targs);

    Logging.main.info("CARAF starts with args: " + Arrays.toString(args));

    // set prd/fct files & check if exist
    String fileNameFct = fileName;
    String fileNamePrd = fileName;
    if(cmd.hasOption("p")) {
      String ifnamePrd = cmd.getOptionValue("p");
      if(ifnamePrd.charAt(0) == '/'){
        fileNamePrd = ifnamePrd;
      } else {
        fileNamePrd = sourceDirectory + ifnamePrd;
      }
    } else if(fileNameFct.endsWith(".fct")) {
      fileNamePrd = fileNamePrd.substring(0, fileNamePrd.length() - 4) + ".prd"; 
    } else {
      fileNameFct += ".fct";
      fileNamePrd += ".prd";
    }
    // The checks run in this order and stop at the first failure, so only one reason is logged per
    // run.
    if(!new File(fileNameFct).exists()){
      Logging.main.info("CARAF fails! Fct file not found!");
      Logging.main.info("Tried to load Fct " + fileNameFct);
      Logging.main.info("Tried to load Prd " + fileNamePrd);
    } else if(!new File(fileNamePrd).exists()){
      Logging.main.info("CARAF fails! Prd file not found!");
      Logging.main.info("Tried to load Prd " + fileNamePrd);
    } else if(!cmd.hasOption("ta")) {
      Logging.main.info("CARAF fails! No target predicate defined! Please use option 'ta'!");
      Logging.main.info("Tried to load Prd " + fileNamePrd);
    } else if(cmd.hasOption("r") && !Arrays.asList("rrs", "rshc").contains(cmd.getOptionValues("r")[0])) {
      Logging.main.info("CARAF fails! Unknown reframing method " + cmd.getOptionValues("r")[0] + "! Please use 'rrs' or 'rshc'!");
    } else {
      ModelOptions opts = null;

      // init random number generator
      if(cmd.hasOption("s")) {
        // With '-s' the run is reproducible; the seed must parse as a long or this throws.
        GlobalRandom.init(new Long(cmd.getOptionValue("s")));
      } else {
        GlobalRandom.init();
      }

      // init options
      if(cmd.hasOption("o")) {
        opts = ModelOptions.getOptions(fileNameFct);
        opts.name = cmd.getOptionValue("n", opts.name);
      } else {
        opts = new ModelOptions(cmd);
      }

      // read data
      CatalogFile cat = new CatalogFile();
      // The predicate file is read before the data file; the class predicate and aggregation
      // functions must be set before getClassInstances is used below.
      cat.fillCatalog(fileNamePrd, fileNameFct);
      cat.setClassInstances(opts.classPredicate);
      cat.setFunctions(opts.aggFunctions);

      // construct or read model
      Model mod = null;
      // A model read from XML is not rebuilt later; the check at the build step tests '-m' again
      // for this reason.
      if(cmd.hasOption("m")) {
        mod = Model.fromXML(new File(cmd.getOptionValue("m")), opts, cat);
      } else {
        // More than one tree selects a forest, and the featureElimination flag picks the forest
        // variant; both branches give the default name 'model' unless '-n' was set.
        if(opts.treesInForest > 1) {
          if(!cmd.hasOption("n")) {
            opts.name = "model";
          }
          mod = opts.featureElimination ? new model.tree.FeatureEliminationRandomForest(opts) : new RandomForest(opts);
        } else {
          if(!cmd.hasOption("n")) {
            opts.name = "model";
          }
          mod = new DecisionTree(opts);
        }
      }

      // evaluate?
      if(cmd.hasOption("e") && cmd.getOptionValues("e")[0].equals("cv")) {
        Logging.main.info(String.valueOf(opts.crossValidation) + "-fold cross-validation starts.");

        // The fold count comes from opts.crossValidation, and the shared GlobalRandom is passed so
        // the fold split follows the seed.
        Evaluation eval = new CrossValidation(opts.mode, opts.crossValidation, GlobalRandom.instance());
        eval.evaluateModel(mod, cat.getClassInstances(), cat, true);

        Logging.main.info(String.valueOf(opts.crossValidation) + "-fold cross-validation finishes.");

      } else {
        // build if no model
        if(!cmd.hasOption("m")) {
          Logging.main.info("Model learning starts.");
          
          long t1 = System.currentTimeMillis();
          mod.build(cat.getClassInstances(), cat);
          long t2 = System.currentTimeMillis();
          
          // Training time is recorded in milliseconds under a name derived from the model name, so
          // models with the same name write to the same target.
          FileWrite.writeToFile(mod.name() + "_runtime",mod.name() + " training : " + (t2 - t1) + "\n");
          
          Logging.main.info("Model learning finishes.");
        }

        // reframe?
        if(cmd.hasOption("r")) {
          String fileNameReframe = new String();
          // The reframing set uses the main predicate file with its own data file, so it must
          // share the training schema.
          String fnr = cmd.getOptionValues("r")[1];
          if(fnr.charAt(0) == '/') {
            fileNameReframe = fnr;
          } else {
            fileNameReframe = sourceDirectory + fnr;
          }
          CatalogFile catReframe = new CatalogFile();
          catReframe.fillCatalog(fileNamePrd, fileNameReframe);
          catReframe.setClassInstances(opts.classPredicate);
          catReframe.setFunctions(opts.aggFunctions);
          Instances reframe = catReframe.getClassInstances();
          
          // The method name was validated earlier, so one of these branches always assigns refr.
          Reframer refr = null;
          if(cmd.getOptionValues("r")[0].equals("rrs")) {
            refr = new RRS(mod, opts);
          } else if (cmd.getOptionValues("r")[0].equals("rshc")) {
            refr = new RSHC(mod, opts);
          }

          Logging.main.info("Model reframing starts.");
          
          long t1 = System.currentTimeMillis();
          // reframe is applied to mod itself, so the evaluation below measures the reframed model.
          refr.reframe(reframe, catReframe);
          long t2 = System.currentTimeMillis();
          
          FileWrite.writeToFile(mod.name() + "_runtime",mod.name() + " reframing : " + (t2 - t1) + "\n");
          
          Logging.main.info("Model reframing finishes.");
        }

        // evaluate?
        if(cmd.hasOption("e") && cmd.getOptionValues("e")[0].equals("test")) {
          // resolve test-set path
          String fileNameTest = new String();
          String fname = cmd.getOptionValues("e")[1];
          if(fname.charAt(0) == '/') {
            fileNameTest = fname;
          } else {
            fileNameTest = sourceDirectory + fname;
          }

          Logging.main.info("Model evaluation on test set starts.");

          // evaluate on separate testset
          CatalogFile catTest = new CatalogFile();
          catTest.fillCatalog(fileNamePrd, fileNameTest);
          catTest.setClassInstances(opts.classPredicate);
          catTest.setFunctions(opts.aggFunctions);

          Evaluation eval = new SimpleEvaluation(opts.mode);
          eval.evaluateModel(mod, catTest.getClassInstances(), catTest, true);

          Logging.main.info("Model evaluation on test set finishes.");

        } else {
          // evaluate on training set
          Logging.main.info("Model evaluation on training set starts.");

          Evaluation eval = new SimpleEvaluation(opts.mode);
          eval.evaluateModel(mod, cat.getClassInstances(), cat, true);

          Logging.main.info("Model evaluation on training set finishes.");
        }
      }
      

      Logging.main.info("CARAF finishes successfully!");
    }
  }



  /**
   * Declares every recognised option; model options such as forest size, leaf size, heuristic and
   * aggregation functions are not read in main and reach the model only through the ModelOptions
   * constructor. Options taking two values ('-r', '-e') are read by index, so main expects both
   * values to be present.
   */
  public static Options setupOptions() {
    Options opts = new Options();

    // general options
    Option prd       = new Option("p", "prd",       true,  "path to prd file");
    Option seed      = new Option("s", "seed",      true,  "seed to use to initialize random number generator");

    // Registered but not checked in main, unlike '-ta', whose absence stops the run.
    Option tObj = Option.builder("to").longOpt("target-object")
      .desc("object to perform prediction on").hasArg().build();
    Option tAttr = Option.builder("ta").longOpt("target-attr")
      .desc("attribute of target object to perform prediction on").hasArg().build();

    // model options
    Option name      = new Option("n", "name",      true,  "name of the model (default \"tree\"");
    Option forest    = new Option("f", "forest",    true,  "use random forest with <f> trees instead of a single decision tree (default 1, use decision tree)");
    Option leaf      = new Option("l", "leaf",      true,  "minimum number of instances in a leaf of a tree (default 1)");
    Option heur      = new Option("h", "heuristic", true, "heuristic to use to generate complex aggregates (rrhcca, random, or global)");
    Option reframe = Option.builder("r").longOpt("reframe")
      .desc("reframing method used to adapt the model (rrs or rshc), and examples set to use for reframing")
      .numberOfArgs(2).build();

    // evaluation options
    Option eval      = Option.builder("e").longOpt("eval")
      .desc("evaluation method (cv or test), and, if cv, number of folds, if test, path to the separate test set")
      .numberOfArgs(2).build();

    // agg functions
    Option aggFuncs  = Option.builder("a").longOpt("agg")
      .desc("aggregation functions to use, among (count, min, max, sum, mean, std, ratio, median, quartile1, quartile3, interquartile, decile1, decile9)")
      .hasArgs().valueSeparator(',').build();

    // use option file
    Option opt       = new Option("o", "opt",       false, "is there an option file?");

    // use saved model file
    Option mod       = new Option("m", "model",     true,  "xml file describing the model to use");


    // general options
    opts.addOption(prd);
    opts.addOption(seed);
    opts.addOption(tObj);
    opts.addOption(tAttr);

    // evaluation options
    opts.addOption(eval);

    // model options
    opts.addOption(name);
    opts.addOption(forest);
    opts.addOption(leaf);
    opts.addOption(heur);
    opts.addOption(aggFuncs);

    // model adaptation
    opts.addOption(reframe);

    // use option file
    opts.addOption(opt);

    // use saved model file
    opts.addOption(mod);

    return opts;
  }
  
}
