package data.instance;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of instances of a learning problem
 */
public class Instances extends ArrayList<Instance>{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor for Instances
	 */
	public Instances() {
		super();
	}
	
	/**
	 * Constructor for Instances
	 * @param inst the set of instances
	 */
	public Instances(Instances inst) {
		// Shallow copy: the new list holds the same Instance objects.
		super();
		this.addAll(inst);
	}

	/**
	 * Constructor for Instances
	 * @param insts the set of instances
	 */
	public Instances(List<Instance> insts){
		super();
		this.addAll(insts);
	}

	public String toString(){
		StringBuilder res = new StringBuilder();
		for (Instance inst : this) {
			res.append(inst.toString() + "\n");
		}
		return res.toString();
	}

	/**
	 * Returns 0 for an empty set.
	 */
	public double getSumWeights(){
		double res = 0.;

		for(Instance inst : this){
			res += inst.getWeight();
		}

		return res;
	}
}
