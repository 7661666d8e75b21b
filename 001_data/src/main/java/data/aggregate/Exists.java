package data.aggregate;

import data.aggregate.sensitivity.NoSensitivity;
import data.kind.Nominal;
import data.value.Value;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Exists aggregate function
 */
public class Exists extends AggregateFunction<Boolean> {	

	/**
	 * Constructor
	 */
	public Exists(){
		this.sensitivity=new NoSensitivity();
		this.funcTypeIn=new Nominal();
		this.funcTypeOut=new Nominal();
		this.needsFeature=false;
		this.name="exists";
		// The initial result is "false", the answer when no value has been applied.
		this.resApplied=new Value("false");
	}
	
	public Value applyFunction(ArrayList<Value> s) {
		// "true" exactly when the list holds at least one value.
		return new Value(String.valueOf(!s.isEmpty()));
	}

	@Override
	public Supplier<Boolean> supplier() {
		return() -> {return new Boolean(false);};
	}

	@Override
	public BiConsumer<Boolean, Value> accumulator() {
		return (accum,value) -> {accum=true;};
	}

	@Override
	public BinaryOperator<Boolean> combiner() {
		// Partial results merge by logical OR.
		return (a,b) -> {return a||b;};
	}
	
	public Function<Boolean,Value> finisher(){
		return (a) -> {return new Value(a.toString());};
	}

	
}
