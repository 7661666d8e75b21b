/*
 * Sets up the Quantile aggregate with arguments 1 and 4, named quartile1.
 */
package data.aggregate;

public class Quartile1 extends Quantile {

	public Quartile1() {
		super(1,4);
		this.name = "quartile1";
	}

}
