/*
 * Computes the population standard deviation of numeric values from a running sum of squares and a
 * running sum. The variance is (n·Σx² − (Σx)²)/n², and its square root is taken after negative
 * results are clamped to zero. applyFunction does this over a list. The collector keeps {Σx², Σx}
 * in a Double array and n in a Couple, and it merges partial results by adding fields.
 */
package data.aggregate;

import data.aggregate.sensitivity.SingletonSensitivity;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Couple;

public class StandardDeviation extends AggregateFunction<Couple<Double[],Long>> {

	public StandardDeviation() {
		super();
		this.sensitivity = new SingletonSensitivity();
		this.funcTypeIn = new Numeric();
		this.funcTypeOut = new Numeric();
		this.needsFeature = true;
		this.name = "std";
	}

	@Override
	public Value applyFunction(ArrayList<Value> s) {
		Double sumSqr = 0.0;
		Double sum = 0.0;
		for (Value val : s) {
			Double curr = val.getNumericValue();
			sumSqr += curr*curr;
			sum += curr;
		}
		// For the values 1 and 3: n=2, sumSqr=10 and sum=4, so (20−16)/4 = 1, and the deviation is
		// 1.
		Double var = (s.size()*sumSqr-sum*sum)/(s.size()*s.size());
		// Floating-point rounding can make the difference slightly negative for near-equal values,
		// so it is clamped to 0 before sqrt.
		Double res = (var<0)? 0 : Math.sqrt(var);
		return new Value(res);
	}

	@Override
	public Supplier<Couple<Double[],Long>> supplier() {
		return () -> new Couple<Double[],Long>(new Double[]{0.0,0.0},0l);
	}

	@Override
	public BiConsumer<Couple<Double[],Long>,Value> accumulator() {
		return (accum,val) -> {	double v = val.getNumericValue();
								accum.getLeft()[0] = accum.getLeft()[0]+v*v;
								accum.getLeft()[1] = accum.getLeft()[1]+v;
								accum.setRight(accum.getRight()+1);
	  	};
	}

	@Override
	public BinaryOperator<Couple<Double[],Long>> combiner() {
		return (a,b) -> { a.getLeft()[0] = a.getLeft()[0] + b.getLeft()[0];
		 				  a.getLeft()[1] = a.getLeft()[1] + b.getLeft()[1];
		 				  a.setRight(a.getRight()+b.getRight());
		 				  return a;
		};
	}

	@Override
	public Function<Couple<Double[],Long>,Value> finisher() {
		// With fewer than two accumulated values, the result is a null-string Value. applyFunction
		// has no such guard, so for it a single value yields 0.
		return (a) -> { if (a.getRight()<2)
							return new Value((String) null);
						else {
							double sumSqr = a.getLeft()[0];
							double sum = a.getLeft()[1];
							double n = a.getRight();
							double var = (n*sumSqr-sum*sum)/(n*n);
							double res = (var<0)? 0 : Math.sqrt(var);
							return new Value(res);
						}
					   };
	}

}
