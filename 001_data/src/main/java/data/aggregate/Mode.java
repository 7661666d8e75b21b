/*
 * Finds the most frequent value by its string form and settles ties with a random pick. The
 * Collector path builds a count map per segment and merges the maps. Its finisher expands the
 * counts back into a list for applyFunction, so both paths share one counting and tie rule.
 */
package data.aggregate;

import data.aggregate.sensitivity.EmptySetSensitivity;
import data.kind.Nominal;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Mode aggregate function
 */
public class Mode extends AggregateFunction<HashMap<Value,Integer>> {

	public Mode(){
		this.sensitivity=new EmptySetSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Nominal();
		this.needsFeature=true;
		this.name="mode";
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		
		HashMap<String,Integer> counts=new HashMap<String,Integer>();
		for(Value instVal : s){
			String inst=instVal.getStringValue();
			// A string seen for the first time starts at 0 so that the next lines raise it to 1.
			if(!counts.containsKey(inst)) counts.put(inst,0);
			int currVal=counts.get(inst);
			counts.put(inst, currVal+1);
		}
		ArrayList<Value> candidates=new ArrayList<Value>();
		// Starts below every count, so the first key always becomes a candidate.
		int cMax=-1;
		for(String val : counts.keySet()){
			int num=counts.get(val);
			// An equal count adds a candidate, and a higher count clears the list first; e.g.
			// counts a:2, b:3, c:3 leave b and c.
			if(num>=cMax){
				if(num>cMax){
					cMax=num;
					candidates.clear();
				}
				candidates.add(new Value(val));
			}
		}
		if(candidates.size()==1){
			return candidates.get(0);
		}else{
			// Each tie uses a fresh unseeded Random, so repeated calls on the same input can
			// return different values. An empty list reaches nextInt(0), which throws
			// IllegalArgumentException.
			Random r=new Random();
			return candidates.get(r.nextInt(candidates.size()));
		}
	}


	@Override
	public Supplier<HashMap<Value, Integer>> supplier() {
		return HashMap::new;
	}


	@Override
	public BiConsumer<HashMap<Value, Integer>, Value> accumulator() {
		// Value's equals and hashCode follow the string form, so the keys are counted as in
		// applyFunction.
		return (accum,val) -> accum.merge(val, 1, Integer::sum);
	}


	@Override
	public BinaryOperator<HashMap<Value, Integer>> combiner() {
		return (a,b) -> {
			// Each count in b is added into a key by key, and a is returned as the merged map.
			b.forEach((val,num) -> a.merge(val, num, Integer::sum));
			return a;
		};
	}


	@Override
	public Function<HashMap<Value, Integer>, Value> finisher() {
		// Hands the counted values to applyFunction, so ties are broken as there; no values give a
		// Value holding a null string.
		return (counts) -> {
			if(counts.isEmpty()) return new Value((String)null);
			ArrayList<Value> s=new ArrayList<Value>();
			counts.forEach((val,num) -> s.addAll(Collections.nCopies(num, val)));
			return applyFunction(s);
		};
	}


	@Override
	public Set<Characteristics> characteristics() {
		return super.characteristics();
	}

}
