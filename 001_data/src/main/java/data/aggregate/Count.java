/*
 * Counts values in one of three ways: as the size of a list, as a stream count, or as a Collector
 * whose Long holder rises by one per element. Each way returns the count as a double Value.
 */
package data.aggregate;

import data.aggregate.sensitivity.NoSensitivity;
import data.kind.Nominal;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import util.Mutable;

/**
 * Count aggregate function
 */
public class Count extends AggregateFunction<Mutable<Long>> {	

	/**
	 * Constructor
	 */
	public Count(){
		this.sensitivity=new NoSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Numeric();
		this.needsFeature=false;
		this.name="count";
	}
	
	public Value aggregate(Stream<Value> in){
		return new Value(new Double(in.count()));
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		return new Value(new Double(s.size()));
	}


	@Override
	public Supplier<Mutable<Long>> supplier() {
		return () -> {return new Mutable<Long>(new Long(0));};
	}


	@Override
	public BiConsumer<Mutable<Long>, Value> accumulator() {
		return (accum,val) -> {accum.set(accum.get() +1);};
	}


	@Override
	public BinaryOperator<Mutable<Long>> combiner() {
		// Partial counts from parallel segments are added into the left holder, which is then
		// reused as the combined result.
		return (a,b) -> {a.set(a.get()+b.get());return a;};
	}


	@Override
	public Function<Mutable<Long>,Value> finisher() {
		// Converts the long to a double so the result matches applyFunction; e.g. 3 elements give
		// 3.0.
		return (a)->{return new Value(a.get().doubleValue());};
	}
}
