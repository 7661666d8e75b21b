/*
 * Base for split-inference strategies: holds options and a list of cancel criteria that starts
 * with MinLeafSize using opts.instPerLeaf; addCancelCriterion appends further criteria.
 */
package model.inference;

import data.catalog.Catalog;
import data.instance.Instances;

import java.util.ArrayList;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;
import model.criterion.cancel.MinLeafSize;

public abstract class Inference {
	protected ModelOptions opts;
	protected ArrayList<CancelCriterion> cancels;
	
	public Inference(ModelOptions opts){
		this.opts=opts;
		cancels=new ArrayList<CancelCriterion>();
		cancels.add(new MinLeafSize(opts.instPerLeaf));
	}
	
	public abstract NodeSplit infer(Instances insts,Catalog features);

	public void addCancelCriterion(CancelCriterion cc) {
		cancels.add(cc);
	}
	
}
