/*
 * Describes a proportion function with nominal input and numeric output. For any input,
 * applyFunction returns a Value built from a null string, and each Collector method,
 * characteristics included, returns null.
 */
package data.aggregate;

import data.aggregate.sensitivity.NoSensitivity;
import data.kind.Nominal;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 
 * Proportion aggregate function
 * 
 */
public class Proportion extends AggregateFunction<Long> {

	public Proportion(){
		this.sensitivity=new NoSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Numeric();
		// Like Count, it takes no feature as a parameter, and its NoSensitivity instance drives
		// the sensitivity checks.
		this.needsFeature=false;
		this.name="proportion";
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		return new Value((String)null);
	}

	@Override
	public Supplier<Long> supplier() {
		return null;
	}

	@Override
	public BiConsumer<Long, Value> accumulator() {
		return null;
	}

	@Override
	public BinaryOperator<Long> combiner() {
		return null;
	}

	@Override
	public Function<Long, Value> finisher() {
		return null;
	}

	@Override
	public Set<Characteristics> characteristics() {
		return null;
	}

}
