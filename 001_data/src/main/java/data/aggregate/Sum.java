/*
 * Adds up numeric values. applyFunction sorts the values ascending before adding them. The
 * collector keeps an OptionalDouble that stays empty until a value arrives, so an empty group
 * finishes as a null-string Value rather than 0.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.OptionalDouble;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Mutable;

public class Sum extends AggregateFunction<Mutable<OptionalDouble>> {

	public Sum() {
		super();
		this.sensitivity = new EmptySetSensitivity();
		this.funcTypeIn = new Numeric();
		this.funcTypeOut = new Numeric();
		this.needsFeature = true;
		this.name = "sum";
		this.resApplied = new Value(0.0);
	}

	@Override
	public Value applyFunction(ArrayList<Value> s) {
		Double res = 0.0;
		ArrayList<Double> sortedElements = new ArrayList<Double>();
		for (Value val : s) {
			sortedElements.add(val.getNumericValue());
		}
		// Adding in ascending order fixes the order of additions, so floating-point rounding does
		// not depend on how the input list was ordered.
		Collections.sort(sortedElements);
		for (Double v : sortedElements)
			res += v;
		return new Value(res);
	}

	@Override
	public Supplier<Mutable<OptionalDouble>> supplier() {
		return () -> new Mutable<OptionalDouble>(OptionalDouble.empty());
	}

	@Override
	public BiConsumer<Mutable<OptionalDouble>,Value> accumulator() {
		// The first value turns the empty state into 0.0 before it is added, which marks the group
		// as non-empty.
		return (accum,val) -> {  	if (!accum.get().isPresent()) {
										accum.set(OptionalDouble.of(0.0));
									}
										accum.set(OptionalDouble.of(accum.get().getAsDouble()+val.getNumericValue()));
		};
	}

	@Override
	public BinaryOperator<Mutable<OptionalDouble>> combiner() {
		// The result stays empty only when both sides are empty. Otherwise a missing side counts
		// as 0.
		return (a,b) -> { if (!a.get().isPresent() && !b.get().isPresent())
								a.set(OptionalDouble.empty());
							else
								a.set(OptionalDouble.of(a.get().orElse(0.0)+b.get().orElse(0.0)));
						  return a;
						};
	}

	@Override
	public Function<Mutable<OptionalDouble>,Value> finisher() {
		return (a) -> {	if (a.get().isPresent())
							return new Value(a.get().getAsDouble());
						else
							return new Value((String) null);
					   };
	}

}
