package model.reframe;

import data.catalog.Catalog;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import model.Model;
import model.ModelOptions;

import util.GlobalRandom;

/**
 * Random restart shift modifier.
 *
 */
public class RRS extends Reframer {
/**
 * Initialize model.
 * 	
 * @param baseCls			Underlying trained classifier
 * @param opt				Diverse options
 */
	public RRS(Model baseCls, ModelOptions opt) {
		super(baseCls, opt);
	}
	
	public RRS(Model baseCls, ModelOptions opt, 
			                            boolean input, boolean output) {
		super(baseCls, opt, input, output);
	}
	
	/**
	 * Sets a baseline range mapping for every shift, then scores 1000 random configurations. All
	 * configurations tied at the best score are kept, and one of them is applied at random.
	 */
	@Override
	public void reframe(Instances deploy, Catalog cat) throws Exception {
		/*
		 * Extract input numeric shifts if appropriate.
		 */
		if (input) {
			shifts.addAll(cls.getShifts());
		}
		// With no shifts, random input sampling is switched off.
		if (shifts.isEmpty()) {
			input = false;
		}
		/*
		 * Alignment only appropriate in regression mode
		 */
		if (!opts.mode.equals("regression")) {
			this.output = false;
		}
		/*
		 * Denote shift functions and apply them on deployment data.
		 */
		cls.deployShifts(deploy, cat);
		Random random = GlobalRandom.instance();
		/* 
		 * Calculate initial linear regression to match target and original 
		 * feature ranges. These act as a baseline / starting point.
		 */
		for (NumericShiftFunction sh : shifts) {
			// An output shift maps train predictions onto the deploy range, so the two ranges swap
			// roles for it.
			double[] parTrain = sh.isOutput() ? sh.getParamsDeploy() : sh.getParamsOrig();
			double[] parDeploy = sh.isOutput() ? sh.getParamsOrig() : sh.getParamsDeploy();
			/*
			 * Determine alpha and beta (i.e. linear mapping of x to y values)
			 */
			double baseAlpha = (parTrain[1]-parTrain[0])/
			                   (parDeploy[1]-parDeploy[0]);
			// Baseline maps the deploy range onto the train range. Train [0,10] and deploy [0,5]
			// give alpha 2 and beta 0.
			double baseBeta = parTrain[0] - baseAlpha*parDeploy[0];
			sh.setParameters(new double[] {baseAlpha, baseBeta});
		}
		/*
		 * Try different linear transformations and maintain those that 
		 * work well.
		 */
		double overallBestPerf = this.evaluatePerformance(deploy, cat);
		// Copies are stored so the recorded baseline does not share arrays with the shift
		// functions.
		HashMap<NumericShiftFunction,double[]> origShifts = new HashMap<>();
		for (NumericShiftFunction sh : shifts) {
			origShifts.put(sh, Arrays.copyOf(sh.getParameters(), 
			                       sh.getParameters().length));
		}
		ArrayList<HashMap<NumericShiftFunction,double[]>> bestParams = new ArrayList<>();
		// The baseline is the first candidate, so if no sample ties or beats it, the baseline is
		// applied again at the end.
		bestParams.add(origShifts);
		/*
		 * Try multiple different shift configurations and compare their
		 * performance. Retain the best-performing configuration.
		 */
		for (int i=0; i<1000; i++) {
			/*
			 * Randomly choose parameters for numeric input attributes.
			 */
			HashMap<NumericShiftFunction, double[]> currentParams = new HashMap<>();
			if (input) {
				// Only shifts that are not output shifts are resampled here.
				ArrayList<NumericShiftFunction> inShifts = new ArrayList<>(
				        shifts.stream().filter(sh -> !sh.isOutput()).
				                  collect(Collectors.toList()));
				for (NumericShiftFunction sh : inShifts) {
					double[] paramsTrain = sh.getParamsOrig();
					double[] paramsDeploy = sh.getParamsDeploy();
					double trainMin = paramsTrain[0];
					double trainMax = paramsTrain[1];
					double deployMin = paramsDeploy[0];
					double deployMax = paramsDeploy[1];
					/*
					 * Determine initial, base alpha value
					 */
					double baseAlpha = (trainMax-trainMin)/(deployMax-deployMin);
					/*
					 * Generate random slope
					 */
					double chosenAlpha = Math.pow(10, 0.5*random.nextGaussian()) * baseAlpha;
					/*
					 * Calculate possible range for intercept parameters
					 */
					double minBeta = trainMin - chosenAlpha * deployMax;
					// The slope is the base slope times 10^(0.5·N(0,1)), so about 68% of draws
					// fall within a factor of about 3.16 of the base. For a positive slope, this
					// beta range keeps the mapped deploy range overlapping the train range. Beta
					// is drawn around the midpoint with a standard deviation of a quarter of the
					// range width.
					double maxBeta = trainMax - chosenAlpha * deployMin;
					/*
					 * Choose random intercept
					 */
					double chosenBeta = 0.5 * (minBeta + maxBeta +
										random.nextGaussian() * 0.5 * 
					                    (maxBeta - minBeta));
					/*
					 * Update current parameters
					 */
					currentParams.put(sh, new double[]{chosenAlpha, chosenBeta});
				}
			}
			/*
			 * Randomly choose parameters for output alignment, if applicable.
			 */			
			if (output) {
				ArrayList<NumericShiftFunction> outShifts = new ArrayList<>(
				        shifts.stream().filter(sh -> sh.isOutput()).
				                  collect(Collectors.toList()));
				for (NumericShiftFunction outShift : outShifts) {
					double[] paramsTrain = outShift.getParamsOrig();
					double[] paramsDeploy = outShift.getParamsDeploy();
					double trainMin = paramsTrain[0];
					double trainMax = paramsTrain[1];
					double deployMin = paramsDeploy[0];
					double deployMax = paramsDeploy[1];
					/*
					 * Determine initial, base alpha value
					 */
					double baseAlpha = (deployMax-deployMin)/(trainMax-trainMin);
					/*
					 * Generate random slope
					 */
					double chosenAlpha = Math.pow(10, 0.5*random.nextGaussian()) * baseAlpha;
					/*
					 * Calculate possible range for intercept parameters
					 */
					double minBeta = deployMin - chosenAlpha * trainMax;
					// For output shifts, the intercept range keeps the mapped train range
					// overlapping the deploy range.
					double maxBeta = deployMax - chosenAlpha * trainMin;
					/*
					 * Choose random intercept
					 */
					double chosenBeta = 0.5 * (minBeta + maxBeta +
										random.nextGaussian() * 0.5 * 
					                    (maxBeta - minBeta));
					/*
					 * Update current parameters
					 */
					currentParams.put(outShift, new double[]{chosenAlpha,chosenBeta});
				}
			}
			/*
			 * Apply parameters on input shifts and measure properties
			 * of resulting configuration.
			 */
			this.applyShifts(currentParams);
			/*
			 * Does the new parameter setting perform better?
			 */
			double endPerf = this.evaluatePerformance(deploy, cat);
			// Ties are appended and a strict improvement clears earlier candidates, so bestParams
			// holds only configurations with the best score.
			if (endPerf >= overallBestPerf) {
				if (endPerf > overallBestPerf) {
					overallBestPerf = endPerf;
					bestParams.clear();
				}
				/*
				 * We need to store a _deep_ copy of current
				 * parameters.
				 */
				HashMap<NumericShiftFunction,double[]> toInsert = new HashMap<>();
				for (Map.Entry<NumericShiftFunction,double[]> ent : 
				                               currentParams.entrySet()) {
					toInsert.put(ent.getKey(), 
					             Arrays.copyOf(ent.getValue(), ent.getValue().length));				
				}
				bestParams.add(toInsert);
			}
		}
		/*
		 * If any parameter setting scored equally to the best value 
		 * found so far, choose one at random for diversification.
		 */
		HashMap<NumericShiftFunction,double[]> chosenParams = null;
		if (bestParams.size() == 1) {
			chosenParams = bestParams.get(0);
		} else if (bestParams.size() > 1) {
			// Picks one of the tied best configurations uniformly at random.
			chosenParams = bestParams.get(random.nextInt(bestParams.size()));
		}
		if (chosenParams != null) {
			this.applyShifts(chosenParams);
		}
	}
}
