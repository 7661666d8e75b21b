/*
 * Reports whether any value is present as the string "true" or "false" wrapped in a Value. It does
 * this either from a list or as a Collector over a single boolean flag.
 */
package data.aggregate;

import data.aggregate.sensitivity.NoSensitivity;
import data.kind.Nominal;
import data.value.Value;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Mutable;

/**
 * Exists aggregate function
 */
public class Exists extends AggregateFunction<Mutable<Boolean>> {	

	/**
	 * Constructor
	 */
	public Exists(){
		this.sensitivity=new NoSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Nominal();
		this.needsFeature=false;
		this.name="exists";
		// The stored result starts as "false" instead of the inherited numeric 0.0.
		this.resApplied=new Value("false");
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		return new Value(String.valueOf(!s.isEmpty()));
	}

	@Override
	public Supplier<Mutable<Boolean>> supplier() {
		return() -> {return new Mutable<Boolean>(false);};
	}

	@Override
	public BiConsumer<Mutable<Boolean>, Value> accumulator() {
		// Any element sets the flag, whatever its content.
		return (accum,value) -> {accum.set(true);};
	}

	@Override
	public BinaryOperator<Mutable<Boolean>> combiner() {
		// Partial flags are ORed, so one non-empty segment is enough to give true.
		return (a,b) -> {a.set(a.get()||b.get());return a;};
	}
	
	public Function<Mutable<Boolean>,Value> finisher(){
		return (a) -> {return new Value(a.get().toString());};
	}

	
}
