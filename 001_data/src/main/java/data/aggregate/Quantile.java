/*
 * Picks the k-th of n quantiles from numeric values, either from a list or as a Collector that
 * gathers values and sorts them in the finisher. Median, Decile1 and Decile9 are this class with
 * fixed k and n.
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

public class Quantile extends AggregateFunction<ArrayList<Value>> {

	private int k;

	private int n;

	TreeSet<Value> values=new TreeSet<Value>();

	public Quantile(int k, int n){
		this.sensitivity=new EmptySetSensitivity();
		this.funcTypeIn=new Numeric();
		this.funcTypeOut=new Numeric();
		this.needsFeature=true;
		// The subclasses shown overwrite this name after calling this constructor.
		this.name="quantile";
		this.k=k;
		this.n=n;
	}
	
	
	public Value applyFunction(ArrayList<Value> s) {

		ArrayList<Double> d=new ArrayList<Double>(s.size());
		for(Value valInt : s) d.add(valInt.getNumericValue());
		Collections.sort(d);
		// Takes 1-based position ceil(k*size/n) as a 0-based index; e.g. with k=1, n=2, four
		// values give index 1 and five give index 2.
		int index=(k*d.size()%n==0? ((k*d.size()/n)-1) : k*d.size()/n);
		return new Value(d.get(index));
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
			// Empty input returns a Value from a null string before the index rule can yield -1.
			if(d.isEmpty()){
				return new Value((String)null);
			}
			// Sorts by Value's own ordering, whereas applyFunction sorts the extracted doubles.
			Collections.sort(d);
			int index=(k*d.size()%n==0? ((k*d.size()/n)-1) : k*d.size()/n);
			return new Value(d.get(index).getNumericValue());
		};
	}


}
