package data;

/**
 * Implemented by objects that expose a numeric complexity measure.
 */
public interface ComplexObject {
	
	/**
	 * The complexity of this object
	 * @return the complexity
	 */
	public double complexity();

}
