/*
 * Finds the smallest numeric value, either by scanning a list or as a Collector over an
 * OptionalDouble. The OptionalDouble stays empty until a value arrives, so empty input is kept
 * distinct from a real minimum.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.OptionalDouble;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Mutable;

/**
 * Min aggregate function
 */
public class Min extends AggregateFunction<Mutable<OptionalDouble>> {	

	/**
	 * Constructor
	 */
	public Min(){
		this.sensitivity=new EmptySetSensitivity();
		this.funcTypeIn=new Numeric();
		this.funcTypeOut=new Numeric();
		this.needsFeature=true;
		this.name="min";
		// The stored result starts at positive infinity instead of the inherited 0.0.
		this.resApplied=new Value(Double.POSITIVE_INFINITY);
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		// Any value below Double.MAX_VALUE replaces this start. An empty list, or one holding only
		// positive infinity, returns Double.MAX_VALUE itself.
		Double res=Double.MAX_VALUE;
		for(Value valInt : s) {
			Double curr=valInt.getNumericValue();
			if (curr<res) res=curr;
		}
		return new Value(res);
	}


	@Override
	public Supplier<Mutable<OptionalDouble>> supplier() {
		return () -> { return new Mutable<OptionalDouble>(OptionalDouble.empty());};
	}


	@Override
	public BiConsumer<Mutable<OptionalDouble>, Value> accumulator() {
		return (accum,val) -> {
			// The first element seeds the holder with Double.MAX_VALUE before comparing, so the
			// holder is present from then on.
			if(!accum.get().isPresent())accum.set(OptionalDouble.of(Double.MAX_VALUE));
			if (val.getNumericValue()<accum.get().getAsDouble()) accum.set(OptionalDouble.of(val.getNumericValue()));
			};
	}


	@Override
	public BinaryOperator<Mutable<OptionalDouble>> combiner() {
		return (a,b) -> {
			// The result stays empty only when both sides are empty. Otherwise a missing side
			// counts as Double.MAX_VALUE, so min(empty, 5.0) gives 5.0.
			if(!a.get().isPresent() && !b.get().isPresent())
				a.set(OptionalDouble.empty());
			else a.set(OptionalDouble.of(Math.min(a.get().orElse(Double.MAX_VALUE),b.get().orElse(Double.MAX_VALUE))));
		return a;
		};
	}


	@Override
	public Function<Mutable<OptionalDouble>,Value> finisher() {
		return (a)->{
			// Empty input gives a Value from a null string.
			if(a.get().isPresent()) {
				return new Value(a.get().getAsDouble());
			}else
				return new Value((String)null);
		};
	}

}
