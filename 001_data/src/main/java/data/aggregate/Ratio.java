/*
 * Computes the fraction of nominal values equal to a target value. applyFunction does this in one
 * pass over a list. supplier, accumulator, combiner and finisher do the same as a collector. The
 * collector state is a pair of mutable counters, with matches on the left and values seen on the
 * right. The combiner adds the second pair into the first and returns the first.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.feature.SingleValueFeature;
import data.kind.Nominal;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Couple;
import util.Mutable;

public class Ratio extends AggregateFunction<Couple<Mutable<Long>,Mutable<Long>>> {

	private SingleValueFeature svf;
	private Value match;
	
	public Ratio(SingleValueFeature sf, Value m) {
		super();
		this.svf = sf;
		this.match = m;
		this.sensitivity = new EmptySetSensitivity();
		this.funcTypeIn = new Nominal();
		this.funcTypeOut = new Numeric();
		this.needsFeature = true;
		this.name = "ratio";
		// The name gets the feature and target suffix only when a target is given.
		if (m != null)
			this.name += "_"+svf.toString()+"_"+match.toString();
	}

	@Override
	public Value applyFunction(ArrayList<Value> s) {
		int count = 0;
		for (Value v : s) {
			if (match.equals(v))
				count++;
		}
		// An empty list gives 0.0/0.0, which is NaN, because this is double division.
		return new Value((double) count / (double) s.size());
	}

	@Override
	public Supplier<Couple<Mutable<Long>,Mutable<Long>>> supplier() {
		return () -> new Couple<Mutable<Long>,Mutable<Long>>(new Mutable<Long>((long) 0),new Mutable<Long>((long) 0));
	}

	@Override
	public BiConsumer<Couple<Mutable<Long>,Mutable<Long>>,Value> accumulator() {
		// Every value raises the total, but only values equal to match raise the left counter.
		return (accum,val) -> { if (val.equals(match))
									accum.getLeft().set(accum.getLeft().get()+1);
								accum.getRight().set(accum.getRight().get()+1);
		};
	}

	@Override
	public BinaryOperator<Couple<Mutable<Long>,Mutable<Long>>> combiner() {
		return (a,b) -> { a.getLeft().set(a.getLeft().get()+b.getLeft().get());
		 				  a.getRight().set(a.getRight().get()+b.getRight().get());
		 				  return a;
		};
	}

	@Override
	public Function<Couple<Mutable<Long>,Mutable<Long>>,Value> finisher() {
		// With 2 matches out of 5 values this gives 0.4. When no value was accumulated, it returns
		// a null-string Value instead of dividing by zero.
		return (a) -> { if (a.getRight().get()>0)
							return new Value((double) a.getLeft().get()/(double) a.getRight().get());
						else
							return new Value((String) null);
					   };
	}
}
