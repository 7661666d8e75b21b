/*
 * Sets up the Quantile aggregate with arguments 3 and 4, named quartile3.
 */
package data.aggregate;

public class Quartile3 extends Quantile {

	public Quartile3() {
		super(3,4);
		this.name = "quartile3";
	}

}
