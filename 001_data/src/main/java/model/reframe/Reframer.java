/*
 * Abstract base for adapting a wrapped base Model to deployment data through numeric shift
 * functions. Subclasses implement reframe, and can use two helpers: evaluatePerformance scores the
 * wrapped model, and applyShifts pushes candidate parameter arrays into shift functions. The
 * in/out flags and the shift set are kept for subclasses to use.
 */
package model.reframe;

import data.catalog.Catalog;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;

import eval.SimpleEvaluation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import model.Model;
import model.ModelOptions;

public abstract class Reframer {
	protected Model cls;
	protected HashSet<NumericShiftFunction> shifts;
	protected ModelOptions opts;
	protected boolean input;
	protected boolean output;
	protected double p = 0.2;
	
	public Reframer(Model baseCls, ModelOptions opt) {
		this(baseCls, opt, true, true);
	}
	
	public Reframer(Model baseCls, ModelOptions opt, boolean in, boolean out) {
		this.cls = baseCls;
		this.opts = opt;
		this.input = in;
		this.output = out;
		this.shifts = new HashSet<>();
	}
	
	public Model clone() {
		return null;
	}
	
	public Model getBaseClassifier() {
		return cls;
	}
	
	public void setBaseClassifier(Model mod) {
		this.cls = mod;
	}
	
	public abstract void reframe(Instances insts, Catalog cat) throws Exception;

	/**
	 * Runs a SimpleEvaluation of the wrapped model on the deployment set. It returns accuracy for
	 * classification and the negated RMSE otherwise, so a larger result is better in both modes;
	 * for example, an RMSE of 0.4 yields -0.4.
	 */
	protected double evaluatePerformance(Instances deploy, Catalog cat) throws Exception {
		SimpleEvaluation eval = new SimpleEvaluation(opts.mode);		
		eval.evaluateModel(cls, deploy, cat, false);	
		double res = opts.mode.equals("classification")
				? ((Double) eval.getStatistics().getStat("accuracy"))
						: -((Double) eval.getStatistics().getStat("rmse"));
		return res;
	}
	
	/**
	 * Each entry's array becomes that shift function's parameters; functions absent from the map
	 * keep their current ones.
	 */
	protected void applyShifts(HashMap<NumericShiftFunction, double[]> currentParams) {
		for(Map.Entry<NumericShiftFunction, double[]> ent : currentParams.entrySet()) 
			ent.getKey().setParameters(ent.getValue());
	}
}
