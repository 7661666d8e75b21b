package model;

import java.util.ArrayList;

// Class to handle in an easy way a scheme to discretize numeric data

public class DiscretizeScheme{

    private String type;
    /**
     * These defaults are always overwritten by the only constructor.
     */
    private int folds=10;
    private boolean binarize=true;
    private ArrayList<Double> thresholds;

    // Constructor from type, number of folds and binarization flag
    // Mainly useful in the options' class
    public DiscretizeScheme(String type, int folds, boolean binarize){
        this.type=type;
        this.folds=folds;
        this.binarize=binarize;
        // Null until setThresholds is called.
        this.thresholds=null;
    }

    public String getType(){
        return this.type;
    }
    
    public int getFolds(){
        return this.folds;
    }
    
    public boolean getBinarize(){
        return this.binarize;
    }
    
    // Set thresholds as a list of real numbers that will be used to discretized
    public void setThresholds(ArrayList<Double> thresholds){
        // Stores the caller's list itself, so later changes to that list show here.
        this.thresholds=thresholds;
    }
    
    public ArrayList<Double> getThresholds(){
        return this.thresholds;
    }

    // Feature-wise cloning
    public DiscretizeScheme clone(){
        DiscretizeScheme res=new DiscretizeScheme(this.type,this.folds,this.binarize);
        if(this.thresholds==null){
            res.setThresholds(null);
        }
        else{
            // Copies the list so the clone's thresholds change independently. Double values are
            // immutable.
            res.setThresholds(new ArrayList<Double>(this.thresholds));
        }
        return res;
    }
}
