/*
 * Drives an experiment from a file prefix. Each method resolves the prefix against the working
 * directory unless it starts with '/', reads prefix.opt into ModelOptions, fills a catalog from
 * prefix.prd and prefix.fct, and selects class instances and aggregate functions. build must run
 * before test or toString, since both use the tree stored in dt. test reloads options and data
 * from its own path, so the tree can be evaluated on a different data set than it was built on.
 */
package model;

import data.catalog.CatalogFile;

import eval.Evaluation;
import eval.SimpleEvaluation;

import java.io.File;
import java.io.IOException;

import model.tree.DecisionTree;

// Essentially a decision tree obtained from a data set
// Handled using a frame paradigm (so that data is associated to it)
// Eases experiments

public class ReframableTree{

    public DecisionTree dt;

    public void build(String path) throws IOException, CloneNotSupportedException{
        // File(".").getAbsolutePath() ends in "/.", so "data/x" run from /work becomes
        // "/work/./data/x", which names the same file.
        String sourceDirectory=new File(".").getAbsolutePath()+"/";
        String fileName=new String();
        // An empty path throws StringIndexOutOfBoundsException here.
        if(path.charAt(0)=='/'){
            fileName=path;
        }
        else{
            fileName=sourceDirectory+path;
        }
        ModelOptions opt=ModelOptions.getOptions(fileName);
        CatalogFile cat=new CatalogFile();
        cat.fillCatalog(fileName+".prd",fileName+".fct");
        // Class instances are chosen by the class predicate from the options file and are the
        // training set passed to dt.build.
        cat.setClassInstances(opt.classPredicate);
        cat.setFunctions(opt.aggFunctions);
        dt=new DecisionTree(opt);
        dt.build(cat.getClassInstances(),cat);
        // The built tree is printed to standard output.
        System.out.println(dt.toString());
    }

    public void reframe(String path) throws IOException{
        String sourceDirectory=new File(".").getAbsolutePath()+"/";
        String fileName=new String();
        if(path.charAt(0)=='/'){
            fileName=path;
        }
        else{
            fileName=sourceDirectory+path;
        }
        ModelOptions opt=ModelOptions.getOptions(fileName);
        CatalogFile cat=new CatalogFile();
        cat.fillCatalog(fileName+".prd",fileName+".fct");
        cat.setClassInstances(opt.classPredicate);
        cat.setFunctions(opt.aggFunctions);
    }

    // See class Evaluation
    public Evaluation test(String path) throws IOException, CloneNotSupportedException{
        String sourceDirectory=new File(".").getAbsolutePath()+"/";
        String fileName=new String();
        if(path.charAt(0)=='/'){
            fileName=path;
        }
        else{
            fileName=sourceDirectory+path;
        }
        ModelOptions opt=ModelOptions.getOptions(fileName);
        CatalogFile cat=new CatalogFile();
        cat.fillCatalog(fileName+".prd",fileName+".fct");
        cat.setClassInstances(opt.classPredicate);
        cat.setFunctions(opt.aggFunctions);
        // The evaluation uses the mode string read from the options file.
        Evaluation eval1=new SimpleEvaluation(opt.mode);
        // Uses the tree from build; if build has not run, dt is still null.
        eval1.evaluateModel(this.dt,cat.getClassInstances(),cat,true);
        return eval1;
    }

    public String toString(){
        // Requires build to have set dt.
        return this.dt.toString();
    }
}
