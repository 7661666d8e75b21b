/*
 * Computes the interquartile range, the third quartile minus the first, on numeric values. It
 * works either from a list or as a Collector that gathers every value into a list and sorts it in
 * the finisher. Both paths choose quartile positions with the same index rule.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.kind.Numeric;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Interquartile range aggregate function
 */
public class InterquartileRange extends AggregateFunction<ArrayList<Value>> {

	TreeSet<Value> values=new TreeSet<Value>();

	/**
	 * Constructor
	 */
	public InterquartileRange(){
		this.sensitivity=new EmptySetSensitivity();
		this.funcTypeIn=new Numeric();
		this.funcTypeOut=new Numeric();
		this.needsFeature=true;
		this.name="interquartile";
	}
	
	
	public Value applyFunction(ArrayList<Value> s) {

		ArrayList<Double> d=new ArrayList<Double>(s.size());
		// Needs at least one value: with an empty list the index below becomes -1.
		for(Value valInt : s) d.add(valInt.getNumericValue());
		Collections.sort(d);
		// Takes 1-based position ceil(n/4) as a 0-based index; e.g. n=8 gives index 1, and n=5
		// also gives index 1.
		double q1=(d.size()%4==0? d.get((d.size()/4)-1) : d.get(d.size()/4));
		// The same rule applied to 3n/4: n=8 gives index 5, and n=5 gives 15/4 = 3.
		double q3=(3*d.size()%4==0? d.get((3*d.size()/4)-1) : d.get(3*d.size()/4));
		return new Value(q3-q1);
	}

	@Override
	public Supplier<ArrayList<Value>> supplier() {
		return ArrayList::new;
	}


	@Override
	public BiConsumer<ArrayList<Value>, Value> accumulator() {
		return (accum,val)->{
			accum.add(val);
		};
	}


	@Override
	public BinaryOperator<ArrayList<Value>> combiner() {
		return (a,b)->{
			a.addAll(b);
			return a;
		};
	}


	@Override
	public Function<ArrayList<Value>,Value> finisher() {
		return (d)->{
			// Empty input returns a Value from a null string before the index rule can produce -1.
			if(d.isEmpty()){
				return new Value((String)null);
			}
			// Sorts the Value list in place by Value's own ordering, whereas applyFunction sorts
			// the extracted doubles.
			Collections.sort(d);
			int i1=(d.size()%4==0? (d.size()/4)-1 : d.size()/4);
			int i3=(3*d.size()%4==0? (3*d.size()/4)-1 : 3*d.size()/4);
			return new Value(d.get(i3).getNumericValue()-d.get(i1).getNumericValue());
		};
	}


}
