/*
 * Ninth decile, as quantile 9 of 10, renamed decile9.
 */
package data.aggregate;

public class Decile9 extends Quantile {
	
	public Decile9(){
		super(9,10);
		this.name="decile9";
	}

}
