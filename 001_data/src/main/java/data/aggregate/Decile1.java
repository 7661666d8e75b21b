/*
 * First decile, as quantile 1 of 10, renamed decile1.
 */
package data.aggregate;

public class Decile1 extends Quantile {
	
	public Decile1(){
		super(1,10);
		this.name="decile1";
	}

}
