/*
 * Holds every tree-building and experiment setting as public fields, which the no-argument
 * constructor fills with defaults. They are then overridden either from parsed command-line
 * options or from a text file named prefix.opt. chooseMetric maps a metric name to a Measure
 * object. clone deep-copies the discretization schemes but shares the measure, the numeric-type
 * list and the aggregate-function list with the original.
 */
package model;

import data.aggregate.AggregateFunction;
import data.feature.AggregateFeature;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import measures.Measure;
import measures.classification.Gain;
import measures.classification.GainRatio;
import measures.classification.Gini;
import measures.classification.GiniSquared;
import measures.classification.MinClass;
import measures.regression.StandardDeviation;
import measures.regression.Variance;

import model.inference.hc.HillClimbingKind;

import org.apache.commons.cli.CommandLine;

// Class which handles the options of a model in a user-friendly way

public class ModelOptions{

    public String name;
    /**
     * Minimum leaf size, default 1; set by -l or by min_leaf_size(n).
     */
    public int instPerLeaf;
    public boolean pruning;
    /**
     * Values below 2 are reported by toString as no cross-validation.
     */
    public int crossValidation;
    public String classPredicate;
    /**
     * Argument position of the class predicate; only the class(pred,idx) file line sets it, while
     * the command line sets just the predicate.
     */
    public int classArgument;
    /**
     * Split measure, Gain by default; replaced through chooseMetric.
     */
    public Measure m;
    /**
     * Filled only by discretize(...) lines of the options file.
     */
    public ArrayList<DiscretizeScheme> toDiscretize;
    public ArrayList<String> numericTypes;
    public ArrayList<AggregateFunction<?>> aggFunctions;
    public int beamSize;
    /**
     * Evaluation mode string, "classification" unless a mode(...) line overrides it.
     */
    public String mode;
    public double stdFactor;
    public long seed;
    public int treesInForest;
    public boolean weightedVoting;
    /**
     * weightedVoting and featureElimination are set only together with the tree count by a
     * forest(...) line.
     */
    public boolean featureElimination;
    public boolean complexity;
    /**
     * Default "rrs"; -r keeps only its first value.
     */
    public String reframeMethod;
    /**
     * Hill-climbing variant, GREEDY unless a recognised heuristic name selects another.
     */
    public HillClimbingKind hcKind;

    // Default constructor
    public ModelOptions(){
        name=new String();
        instPerLeaf=1;
        pruning=false;
        crossValidation=0;
        classPredicate=new String();
        classArgument=0;
        m=new Gain();
        toDiscretize=new ArrayList<DiscretizeScheme>();
        numericTypes=new ArrayList<String>();
        aggFunctions=new ArrayList<AggregateFunction<?>>();
        beamSize=1;
        mode=new String("classification");
        stdFactor=0.0;
        seed=0;
        treesInForest=1;
        weightedVoting=false;
        featureElimination=false;
        complexity=false;
        reframeMethod=new String("rrs");
        hcKind=HillClimbingKind.GREEDY;
    }

    // Constructor based on command line arguments
    public ModelOptions(CommandLine cmd){
        // Defaults are installed first so that absent options keep them.
        this();
        // Commons CLI returns null when -ta is absent, which replaces the empty default.
        this.classPredicate=cmd.getOptionValue("ta");
        if(cmd.hasOption("e")){
            // Only the "cv" form is read, e.g. "-e cv 10" sets 10 folds; a non-numeric count
            // throws NumberFormatException.
            if(cmd.getOptionValues("e")[0].equals("cv")){
                this.crossValidation=new Integer(cmd.getOptionValues("e")[1]);
            }
        }
        if(cmd.hasOption("l")){
            this.instPerLeaf=new Integer(cmd.getOptionValue("l"));
        }
        if(cmd.hasOption("s")){
            this.seed=new Long(cmd.getOptionValue("s"));
        }
        if(cmd.hasOption("n")){
            this.name=cmd.getOptionValue("n");
        }
        if(cmd.hasOption("f")){
            this.treesInForest=new Integer(cmd.getOptionValue("f"));
        }
        if(cmd.hasOption("h")){
            // "rrhcca" selects GREEDY; unrecognised names leave the current kind unchanged.
            String heur=cmd.getOptionValue("h");
            if(heur.equals("rrhcca")){
                this.hcKind=HillClimbingKind.GREEDY;
            }
            else if(heur.equals("random")){
                this.hcKind=HillClimbingKind.RANDOM;
            }
            else if(heur.equals("global")){
                this.hcKind=HillClimbingKind.GLOBAL;
            }
        }
        if(cmd.hasOption("r")){
            this.reframeMethod=cmd.getOptionValues("r")[0];
        }
        if(cmd.hasOption("a")){
            // Each -a value is appended in order to the initially empty function list.
            String[] aggFuns=cmd.getOptionValues("a");
            for(int i=0;i<aggFuns.length;i++){
                this.aggFunctions.add(AggregateFunction.aggregateFunctionByName(aggFuns[i]));
            }
        }
    }

    /**
     * Reports only leaf size, pruning and cross-validation.
     */
    public String toString(){
        String res=new String();
        res+="Minimal leaf size : "+this.instPerLeaf+"\n";
        res+="Pruning : "+this.pruning+"\n";
        if(this.crossValidation<2){
            res+="No cross-validation\n";
        }
        else{
            res+="Cross-validation with "+this.crossValidation+" folds\n";
        }
        return res;
    }

    public ModelOptions clone(){
        ModelOptions res=new ModelOptions();
        res.name=this.name;
        res.instPerLeaf=this.instPerLeaf;
        res.pruning=this.pruning;
        res.crossValidation=this.crossValidation;
        res.classPredicate=this.classPredicate;
        res.classArgument=this.classArgument;
        // Discretization schemes are cloned one by one, so the copy's thresholds can change
        // independently.
        res.toDiscretize=new ArrayList<DiscretizeScheme>();
        for(int i=0;i<this.toDiscretize.size();i++){
            res.toDiscretize.add(this.toDiscretize.get(i).clone());
        }
        res.m=m;
        res.beamSize=this.beamSize;
        // numericTypes and aggFunctions are the same list objects in both copies, so appending in
        // one shows in the other.
        res.numericTypes=this.numericTypes;
        res.aggFunctions=this.aggFunctions;
        res.mode=this.mode;
        res.stdFactor=this.stdFactor;
        res.treesInForest=this.treesInForest;
        res.weightedVoting=this.weightedVoting;
        res.featureElimination=this.featureElimination;
        res.complexity=this.complexity;
        res.hcKind=this.hcKind;
        res.seed=this.seed;
        res.reframeMethod=this.reframeMethod;
        return res;
    }

    /**
     * Recognises seven names; any other string leaves the current measure unchanged.
     */
    public void chooseMetric(String metr){
        if(metr.equals("gain")){
            this.m=new Gain();
        }
        else if(metr.equals("gainratio")){
            this.m=new GainRatio();
        }
        else if(metr.equals("gini")){
            this.m=new Gini();
        }
        else if(metr.equals("ginisquared")){
            this.m=new GiniSquared();
        }
        else if(metr.equals("minclass")){
            this.m=new MinClass();
        }
        else if(metr.equals("variance")){
            this.m=new Variance();
        }
        else if(metr.equals("stdev")){
            this.m=new StandardDeviation();
        }
    }

    // Command to read a file and extract options
    public static ModelOptions getOptions(String filePath) throws IOException{
        // Reads prefix.opt, where each non-comment line has the form name(arg1,arg2,...).
        ModelOptions res = new ModelOptions();

        // The ".opt" suffix is appended here, so callers pass the path without it.
        FileReader fr=new FileReader(filePath+".opt");
        StringBuffer optContent=new StringBuffer();
        int c;
        while((c=fr.read())!=-1){
            optContent.append((char)c);
        }
        fr.close();

        String cont=new String(optContent);
        // With CRLF endings each line keeps a trailing '\r', which falls after ')' and is
        // discarded with the rest.
        String[] lines=cont.split("\n");
        for(int i=0;i<lines.length;i++){
            // Empty lines and lines starting with '#' are skipped. Any other line without '('
            // makes nameAndRest[1] throw.
            if(!lines[i].isEmpty() && lines[i].charAt(0)!='#'){
                // Example: "class(target,1)" yields option "class" and arguments ["target","1"].
                // Spaces are not trimmed, so "class(target, 1)" makes parseInt fail on " 1".
                String[] nameAndRest=lines[i].split("\\(");
                String option=nameAndRest[0];
                // Text after the first ')' is ignored.
                String[] argsAndRest=nameAndRest[1].split("\\)");
                String[] arguments=argsAndRest[0].split(",");

                // Option names are matched exactly and unknown names are skipped silently.
                // Repeated scalar options keep the last value, while discretize, numeric and
                // aggFunction lines accumulate.
                if(option.equals("class")){
                    res.classPredicate=arguments[0];
                    res.classArgument=Integer.parseInt(arguments[1]);
                }
                else if(option.equals("pruning")){
                    // Boolean.parseBoolean yields true only for "true" in any case; every other
                    // string gives false.
                    res.pruning=Boolean.parseBoolean(arguments[0]);
                }
                else if(option.equals("min_leaf_size")){
                    res.instPerLeaf=Integer.parseInt(arguments[0]);
                }
                else if(option.equals("use_cross_validation")){
                    res.crossValidation=Integer.parseInt(arguments[0]);
                }
                else if(option.equals("beam")){
                    res.beamSize=Integer.parseInt(arguments[0]);
                }
                else if(option.equals("discretize")){
                    // Takes three arguments: type, fold count and binarize flag. Fewer arguments
                    // throw ArrayIndexOutOfBoundsException.
                    DiscretizeScheme dopt=new DiscretizeScheme(arguments[0],Integer.parseInt(arguments[1]),Boolean.parseBoolean(arguments[2]));
                    res.toDiscretize.add(dopt);
                }
                else if(option.equals("metric")){
                    res.chooseMetric(arguments[0]);
                }
                else if(option.equals("numeric")){
                    res.numericTypes.add(arguments[0]);
                }
                else if(option.equals("aggFunction")){
                    res.aggFunctions.add(AggregateFunction.aggregateFunctionByName(arguments[0]));
                }
                else if(option.equals("mode")){
                    res.mode=arguments[0];
                }
                else if(option.equals("stdFactor")){
                    res.stdFactor=Double.parseDouble(arguments[0]);
                }
                else if(option.equals("forest")){
                    // Needs three arguments: tree count, weighted voting and feature elimination.
                    res.treesInForest=Integer.parseInt(arguments[0]);
                    res.weightedVoting=Boolean.parseBoolean(arguments[1]);
                    res.featureElimination=Boolean.parseBoolean(arguments[2]);
                }
                else if(option.equals("complexity")){
                    res.complexity=Boolean.parseBoolean(arguments[0]);
                }
                else if(option.equals("aggregateComplexityLog")){
                    // Writes a static field of AggregateFeature rather than this object, so it
                    // affects every feature after parsing. It stores the natural log of the
                    // argument, e.g. 2 becomes about 0.693.
                    AggregateFeature.complexityBase=Math.log(Double.parseDouble(arguments[0]));
                }
                else if(option.equals("heuristic")){
                    // Same name mapping as the -h command-line option.
                    if(arguments[0].equals("rrhcca")){
                        res.hcKind=HillClimbingKind.GREEDY;
                    }
                    else if(arguments[0].equals("random")){
                        res.hcKind=HillClimbingKind.RANDOM;
                    }
                    else if(arguments[0].equals("global")){
                        res.hcKind=HillClimbingKind.GLOBAL;
                    }
                }
                else if(option.equals("seed")){
                    res.seed=Long.parseLong(arguments[0]);
                }
                else if(option.equals("reframe")){
                    res.reframeMethod=arguments[0];
                }
            }
        }
        return res;
    }
}
