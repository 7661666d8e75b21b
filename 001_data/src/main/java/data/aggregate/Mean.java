/*
 * Computes the arithmetic mean of numeric values, either from a list or as a Collector. The
 * Collector's accumulator is a pair holding a running sum and an element count, and the division
 * happens once in the finisher.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import util.Couple;
import util.Mutable;

/**
 * Mean aggregate function
 */
public class Mean extends AggregateFunction<Couple<Mutable<Double>,Mutable<Long>>> {

	/**
	 * Constructor
	 */
	public Mean(){
		this.sensitivity=new EmptySetSensitivity();
		this.funcTypeIn=new Numeric();
		this.funcTypeOut=new Numeric();
		this.needsFeature=true;
		this.name="mean";
		this.resApplied=new Value(0.0);
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		Double res=0.0;
		ArrayList<Double> sortedElements=new ArrayList<Double>();
		for(Value val : s) sortedElements.add(val.getNumericValue());
		// Values are summed in ascending order; e.g. 6, 1, 2 sum to 9 and divide to 3.0. An empty
		// list divides 0.0 by zero and gives NaN.
		Collections.sort(sortedElements);
		for(Double v : sortedElements) {res+=v;}
		res/=s.size();
		return new Value(res);
	}

	@Override
	public Supplier<Couple<Mutable<Double>, Mutable<Long>>> supplier() {
		return () -> { 
			return new Couple<Mutable<Double>,Mutable<Long>>(new Mutable<Double>(0.0),new Mutable<Long>(0L));
		};
	}


	@Override
	public BiConsumer<Couple<Mutable<Double>, Mutable<Long>>, Value> accumulator() {
		return (accum,val) -> {
			// The left holder keeps the sum and the right holder the count; each element adds its
			// value and 1.
			accum.getLeft().set(accum.getLeft().get() +val.getNumericValue());
			accum.getRight().set(accum.getRight().get()+1);
		};
	}


	@Override
	public BinaryOperator<Couple<Mutable<Double>, Mutable<Long>>> combiner() {
		// Partial sums and counts are added into a, so no division happens before the finisher.
		return (a,b) -> {
			a.getLeft().set(a.getLeft().get()+b.getLeft().get());
			a.getRight().set(a.getRight().get()+b.getRight().get());
			return a;
		};
	}
	
	
	public Function<Couple<Mutable<Double>,Mutable<Long>>,Value> finisher(){
		return (a) -> {
			// A zero count gives a Value from a null string rather than NaN.
			if(a.getRight().get()>0){
				return new Value(a.getLeft().get()/a.getRight().get());
			}else{
				return new Value((String)null);
			}
		};
	}

}
