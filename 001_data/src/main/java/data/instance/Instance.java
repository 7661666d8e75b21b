package data.instance;

import data.value.Value;

/**
 * Instance of a learning problem
 */
public class Instance {
	
	private Value id;
	private Value label;
	private double weight;
	
	/**
	 * Constructor for Instance
	 * @param idValue the ID of the instance
	 * @param labelValue the label of the instance
	 */
	public Instance(Value idValue, Value labelValue){
		this.id = idValue;
		this.label = labelValue;
		// The weight defaults to 1.
		this.weight = 1.;
	}

	/**
	 * Constructor for Instance
	 * @param idValue the ID of the instance
	 * @param labelValue the label of the instance
	 * @param wVal the weight of the instance
	 */
	public Instance(Value idValue, Value labelValue, double  wVal){
		this.id = idValue;
		this.label = labelValue;
		this.weight = wVal;
	}
	
	/**
	 * Returns the ID of the instance
	 * @return the ID value
	 */
	public Value getId(){
		return this.id;
	}

	/**
	 * Returns the label of the instance
	 * @return the label
	 */
	public Value getLabel() {
		return this.label;
	}

	/**
	 * Returns the weight of the instance
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}
	
	/**
	 * Prints as (id ; label), leaving out the weight.
	 */
	@Override
	public String toString(){
		return "(" + this.id + " ; " + this.label + ")";
	}

	/**
	 * Hashes on the id only. Equals is not overridden, so two instances are equal only when they
	 * are the same object.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
