package model;

import data.catalog.Catalog;
import data.instance.Instance;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

import model.tree.DecisionTree;
import model.tree.RandomForest;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import util.FileWrite;

// The class for all models

public abstract class Model implements Cloneable{

    protected ModelOptions opts;
    protected NumericShiftFunction shift;

    // Such a method ought to be defined for all kinds of models
    public abstract void build(Instances instances, Catalog cat);

    // Such a method ought to be defined for all kinds of models
    public abstract Value classify(Instance inst,Catalog cat);

    public String name(){
        return this.opts.name;
    }

    /**
     * Subclasses return their own copy.
     */
    public abstract Model clone();

    public abstract String toString();

    public abstract HashSet<NumericShiftFunction> getParameters();

    public void addToName(String suffix){
        // Changes opts.name in place, so every holder of this same options object sees the suffix.
        opts.name+=suffix;
    }

    public void exportXML(String name) throws IOException{
        Document doc=new Document(this.toXMLElement());
        XMLOutputter xmlOutput = new XMLOutputter();
        xmlOutput.setFormat(Format.getPrettyFormat());
        try(Writer out=FileWrite.outputStream(name)){
            xmlOutput.output(doc,out);
        }
    }

    public abstract Element toXMLElement();

    // This method is likely to be used in the case of a collection
    // (Model = DecisionTree or RandomForest)
    // So that the nature and parameters of the collection of models are not specified
    public static Model fromXML(File file,ModelOptions opts,Catalog cat) throws JDOMException, IOException{
        SAXBuilder saxBuilder=new SAXBuilder();
        Document doc=saxBuilder.build(file);
        Element root=doc.getRootElement();
        // Overwrites the caller's opts.name. It becomes null when the root has no name attribute.
        opts.name=root.getAttributeValue("name");
        // The root element name picks the model kind.
        if(root.getName().equals("tree")){
            return new DecisionTree(opts,root,cat);
        }
        else if(root.getName().equals("forest")){
            return new RandomForest(opts,root,cat);
        }
        else{
            // Any other root name gives null, so callers must check.
            return null;
        }
    }

    // Returning all absolute deviations for all numeric parameters
    public abstract HashMap<NumericShiftFunction,double[]> getShifts(Instances instances,Catalog cat);

    // Initialization before shift learning
    // Change all numeric parameters so that they learn their shifts
    public abstract void initShifts(Instances instances,Catalog cat);

    // Deployment after learning
    // Learned shifts are now known
    // Change all numeric parameters such that they take shifts into account
    public abstract void deployShifts(Instances instances,Catalog cat);

    public NumericShiftFunction getOutputShift(){
        return this.shift;
    }

    public abstract HashSet<NumericShiftFunction> getShifts();

    /**
     * Resets every shift returned by getShifts() to the identity and clears its deploy range, so the
     * next reframing starts from the trained model; the training ranges are kept.
     */
    public void rebootShifts(){
        for(NumericShiftFunction sh:getShifts()){
            sh.rebootDeploy();
        }
    }
}
