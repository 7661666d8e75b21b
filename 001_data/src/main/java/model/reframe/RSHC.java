package model.reframe;

import data.catalog.Catalog;
import data.instance.Instances;
import data.parameter.NumericShiftFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import model.Model;
import model.ModelOptions;

import util.GlobalRandom;

/**
 * Random restart hill climbing modifier.
 *
 */
public class RSHC extends Reframer {
/**
 * Initialize model.
 * 	
 * @param baseCls			Underlying trained classifier
 * @param opt				Diverse options
 */
	public RSHC(Model baseCls, ModelOptions opt) {
		super(baseCls, opt);
	}
	
	public RSHC(Model baseCls, ModelOptions opt, 
			                            boolean input, boolean output) {
		super(baseCls, opt, input, output);
	}
	
	/**
	 * Climbs slope and intercept from the baseline, scores the result, then restarts from random
	 * parameters. It stops after 50 rounds in a row without a strict improvement and applies one
	 * of the tied best configurations.
	 */
	@Override
	public void reframe(Instances deploy, Catalog cat) throws Exception {
		/*
		 * Extract input numeric shifts if appropriate.
		 */
		if (input) {
			shifts.addAll(cls.getShifts());
		}
		if (shifts.isEmpty()) {
			input = false;
		}
		/*
		 * Alignment only appropriate in regression mode
		 */
		if (!opts.mode.equals("regression")) {
			// Output alignment is only used in regression mode.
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
		HashMap<NumericShiftFunction, double[]> origShifts = new HashMap<>();
		for (NumericShiftFunction sh : shifts) {
			origShifts.put(sh, Arrays.copyOf(sh.getParameters(), 
			                               sh.getParameters().length));
		}
		/*
		 * Parameters chosen for slope and intercept refinements
		 */
		double adjAlpha = 0.1, adjBeta = 0.01;
		// The slope step factor is 10^0.1 ≈ 1.26 and the intercept step is 1% of the data range.
		// count counts rounds since the last strict improvement.
		int count = 0;
		ArrayList<HashMap<NumericShiftFunction,double[]>> bestParams = new ArrayList<>();
		bestParams.add(origShifts);
		/*
		 * Store current parameters, starting with original
		 */
		HashMap<NumericShiftFunction,double[]> currentParams = new HashMap<>();
		// This must be a separate copy from origShifts. The climbing methods write into these
		// arrays in place, which would otherwise alter the stored baseline.
		for (NumericShiftFunction sh : shifts) {
			currentParams.put(sh, Arrays.copyOf(sh.getParameters(), 
			                                    sh.getParameters().length));

		}
		/*
		 * Try multiple different shift configurations and compare their
		 * performance. Retain the best-performing configuration.
		 */
		while (count<50) {
			/*
			 * Iterative hill climbing on numeric parameters
			 */
			boolean iterImp = true;
			// Repeats full sweeps until one pass over all shifts improves neither slope nor
			// intercept.
			while (iterImp) {
				/*
				 * Hill climbing with every single attribute
				 */
				iterImp = false;
				for (NumericShiftFunction attr : shifts) {
					/*
					 * Slope
					 */
					boolean localImp = this.slopeHillClimbing(deploy, cat, 
					                     currentParams, attr, adjAlpha);
					// localImp is computed before the OR, so each climb always runs. Writing
					// iterImp || this.slopeHillClimbing(...) would skip the call once iterImp is
					// true.
					iterImp = iterImp || localImp;
					/*
					 * Intercept
					 */
					localImp = this.interceptHillClimbing(deploy, cat, 
					                     currentParams, attr, adjBeta);
					iterImp = iterImp || localImp;
				}
			}
			/*
			 * Does the new parameter setting perform better?
			 */
			this.applyShifts(currentParams);
			double endPerf = this.evaluatePerformance(deploy, cat);
			// Ties are appended; a strict improvement clears the list and resets count.
			if (endPerf >= overallBestPerf) {
				if (endPerf > overallBestPerf) {
					overallBestPerf = endPerf;
					bestParams.clear();
					count = 0;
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
			/*
			 * Randomly re-initialize parameters for numeric input attributes.
			 */
			if (input) {
				// The random restart overwrites the climbed parameters only after they are scored.
				// The new values are the start of the next round's climb.
				HashSet<NumericShiftFunction> inShifts = 
				        new HashSet<>(shifts.stream().filter(sh -> !sh.isOutput()).
				                                   collect(Collectors.toSet()));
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
					// The slope is drawn within a log10 spread of 0.5 around the base slope. Beta
					// is drawn around the midpoint of its range with a standard deviation of a
					// quarter of the range width.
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
			 * Random re-initialization of output alignment, if applicable.
			 */			
			if (output) {
				HashSet<NumericShiftFunction> outShifts = new HashSet<>(
				        shifts.stream().filter(sh -> sh.isOutput()).
				                  collect(Collectors.toSet()));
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
			 * If no overall better solution has been found for a larger number
			 * of restarts (i.e. count is large), stop and go with best 
			 * solution so far.
			 */
			this.applyShifts(currentParams);
			// Incremented every round, so with no strict improvement the loop ends after 50
			// rounds.
			count++;
		}
		/*
		 * If any parameter setting scored equally to the best value 
		 * found so far, choose one at random for diversification.
		 */
		HashMap<NumericShiftFunction,double[]> chosenParams = null;
		if (bestParams.size() == 1) {
			chosenParams = bestParams.get(0);
		} else if (bestParams.size() > 1) {
			chosenParams = bestParams.get(random.nextInt(bestParams.size()));
		}
		if (chosenParams != null) {
			this.applyShifts(chosenParams);
		}
	}
	
	/**
	 * Run hill climbing procedure to optimize performance of given 
	 * parameter setting by adjusting only the provided attribute's 
	 * slope.
	 * 
	 * @param deploy		Used for testing model performance
	 * @param cat			General data characteristics
	 * @param currentParams	Initial parameters, updated with the best found
	 * @param attr			Optimized shift function
	 * @param adjust		Determines basic adjustment factor
	 * @return				True if we find an overall better setting 
	 * @throws Exception	Passes on exception 
	 */
	private boolean slopeHillClimbing(Instances deploy, Catalog cat, 
	               HashMap<NumericShiftFunction, double[]> currentParams,
	               NumericShiftFunction attr, 
	               double adjust) throws Exception {
		/*
		 * Measure score of starting point, keeping track of 
		 * best score and respective parameters.
		 */
		this.applyShifts(currentParams);
		// Slope steps are multiplicative, so the slope keeps its sign. With adjust 0.1, the trial
		// factors are about 0.794 down and 1.259 up.
		double bestPerf = this.evaluatePerformance(deploy, cat);
		/*
		 * Try decreasing the slope by factor 10^-adjust
		 */
		int direction = 0;
		boolean localImprovement = false;
		// Both trials start from this copy. A successful downward trial has already changed
		// currentParams, and an upward trial must beat it to win.
		HashMap<NumericShiftFunction, double[]> origParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        currentParams.entrySet()) {
			origParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		HashMap<NumericShiftFunction, double[]> downParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        origParams.entrySet()) {
			downParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		downParams.get(attr)[0] *= Math.pow(10, -adjust);
		this.applyShifts(downParams);
		double downPerf = this.evaluatePerformance(deploy, cat);
		if (downPerf > bestPerf) {
			bestPerf = downPerf;
			currentParams.get(attr)[0] = downParams.get(attr)[0];
			localImprovement = true;
			direction = -1;
		}
		/*
		 * Try increasing the slope by factor 10^adjust
		 */
		HashMap<NumericShiftFunction, double[]> upParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        origParams.entrySet()) {
			upParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		upParams.get(attr)[0] *= Math.pow(10, adjust);
		this.applyShifts(upParams);
		double upPerf = this.evaluatePerformance(deploy, cat);
		if (upPerf > bestPerf) {
			bestPerf = upPerf;
			currentParams.get(attr)[0] = upParams.get(attr)[0];
			localImprovement = true;
			direction = 1;
		}
		/*
		 * Continue trying local improvements while they exist
		 */
		boolean localKeepGoing = localImprovement;
		while (localKeepGoing) {
			// The exponent step doubles on each success, giving factors 10^0.1, 10^0.2, 10^0.4
			// applied cumulatively. A failed doubling restarts at a single step, and the climb
			// ends when even a single step fails.
			int incr = 1;
			boolean accelerate = true;
			/*
			 * Accelerate step size until no more improvement
			 */
			while (accelerate) {
				HashMap<NumericShiftFunction, double[]> nextParams = new HashMap<>();
				for (Map.Entry<NumericShiftFunction, double[]> ent : 
				                                        currentParams.entrySet()) {
					nextParams.put(ent.getKey(), 
					   Arrays.copyOf(ent.getValue(), ent.getValue().length));
				}
				nextParams.get(attr)[0] *= Math.pow(10, direction * incr * adjust);
				this.applyShifts(nextParams);
				double nextPerf = this.evaluatePerformance(deploy, cat);
				if (nextPerf > bestPerf) {
					bestPerf = nextPerf;
					currentParams.get(attr)[0] = nextParams.get(attr)[0];
					incr *= 2;
				} else {
					accelerate = false;
				}
			}
			/*
			 * Stop once a single basic step no longer improves.
			 */
			localKeepGoing = (incr > 1);
		}
		/*
		 * Reset to overall best
		 */
		this.applyShifts(currentParams);
		// Leaves the best configuration applied. Returns true only if one of the first two trials
		// improved.
		return localImprovement;
	}
	
	/**
	 * Run hill climbing procedure to optimize performance of given 
	 * parameter setting by adjusting only the provided attribute's 
	 * intercept.
	 * 
	 * @param deploy		Used for testing model performance
	 * @param cat			General data characteristics
	 * @param currentParams	Initial parameters, updated with the best found
	 * @param attr			Optimized shift function
	 * @param adjust		Determines basic adjustment factor
	 * @return				True if we find an overall better setting 
	 * @throws Exception	Passes on exception 
	 */
	private boolean interceptHillClimbing(Instances deploy, Catalog cat, 
	        HashMap<NumericShiftFunction, double[]> currentParams,
	        NumericShiftFunction attr, double adjust) throws Exception {
		/*
		 * Measure score of starting point, keeping track of 
		 * best score and respective parameters.
		 */
		this.applyShifts(currentParams);
		double bestPerf = this.evaluatePerformance(deploy, cat);
		/*
		 * Determine range of data (original for input shifts, 
		 * target for output shift) as step size.
		 */
		double range = (attr.isOutput())?
				(attr.getParamsDeploy()[1]-attr.getParamsDeploy()[0]):
				(attr.getParamsOrig()[1]-attr.getParamsOrig()[0]);
		/*
		 * Try reducing parameter value by step size.
		 */
		int direction = 0;
		// The additive step is adjust × range, using the deploy range for output shifts and the
		// train range for input shifts. This is the unit the intercept is expressed in. A range of
		// 200 with adjust 0.01 gives a step of 2.
		boolean localImprovement = false;
		HashMap<NumericShiftFunction, double[]> origParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        currentParams.entrySet()) {
			origParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		HashMap<NumericShiftFunction, double[]> downParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        origParams.entrySet()) {
			downParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		downParams.get(attr)[1] -= adjust * range;
		this.applyShifts(downParams);
		double downPerf = this.evaluatePerformance(deploy, cat);
		if (downPerf > bestPerf) {
			bestPerf = downPerf;
			currentParams.get(attr)[1] = downParams.get(attr)[1];
			localImprovement = true;
			direction = -1;
		}
		/*
		 * Try increasing parameter value by step size.
		 */
		HashMap<NumericShiftFunction, double[]> upParams = new HashMap<>();
		for (Map.Entry<NumericShiftFunction, double[]> ent : 
		                                        origParams.entrySet()) {
			upParams.put(ent.getKey(), 
			               Arrays.copyOf(ent.getValue(), ent.getValue().length));
		}
		upParams.get(attr)[1] += adjust * range;
		this.applyShifts(upParams);
		double upPerf = this.evaluatePerformance(deploy, cat);
		if (upPerf > bestPerf) {
			bestPerf = upPerf;
			currentParams.get(attr)[1] = upParams.get(attr)[1];
			localImprovement = true;
			direction = 1;
		}
		/*
		 * Continue trying local improvements while they exist
		 */
		boolean localKeepGoing = localImprovement;
		// Accelerating moves of 2, 4, 8… add up cumulatively. The climb ends when a single step no
		// longer improves.
		while (localKeepGoing) {
			int incr = 1;
			boolean accelerate = true;
			/*
			 * Accelerate step size until no more improvement
			 */
			while (accelerate) {
				HashMap<NumericShiftFunction, double[]> nextParams = new HashMap<>();
				for (Map.Entry<NumericShiftFunction, double[]> ent : 
				                                        currentParams.entrySet()) {
					nextParams.put(ent.getKey(), 
					   Arrays.copyOf(ent.getValue(), ent.getValue().length));
				}
				nextParams.get(attr)[1] += direction * incr * adjust * range;
				this.applyShifts(nextParams);
				double nextPerf = this.evaluatePerformance(deploy, cat);
				if (nextPerf > bestPerf) {
					bestPerf = nextPerf;
					currentParams.get(attr)[1] = nextParams.get(attr)[1];
					incr *= 2;
				} else {
					accelerate = false;
				}
			}
			/*
			 * Stop once a single basic step no longer improves.
			 */
			localKeepGoing = (incr > 1);
		}
		/*
		 * Reset to overall best
		 */
		this.applyShifts(currentParams);
		// Leaves the best configuration applied. Returns true only if one of the first two trials
		// improved.
		return localImprovement;
	}
}
