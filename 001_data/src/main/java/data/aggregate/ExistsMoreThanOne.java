/*
 * Tells whether more than one value is present, as "true" or "false". The Collector path counts
 * elements as Count does and compares the total with 1 only in the finisher.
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
 * Checks if more than one value is applied to the aggregate function
 */
public class ExistsMoreThanOne extends AggregateFunction<Mutable<Long>> {	

	int n;
	
	/**
	 * Constructor
	 */
	public ExistsMoreThanOne(){
		this.sensitivity=new NoSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Nominal();
		this.needsFeature=false;
		this.name="existsMoreThanOne";
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		// An empty or single-element list gives "false"; two or more give "true".
		return new Value(String.valueOf(s.size()>1));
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
		return (a,b) -> {a.set(a.get()+b.get());return a;};
	}
	
	@Override
	public Function<Mutable<Long>,Value> finisher() {
		// The test runs after combining, so two segments holding one element each give 2 and
		// "true".
		return (a)->{return new Value(String.valueOf(a.get()>1));};
	}
	
}
