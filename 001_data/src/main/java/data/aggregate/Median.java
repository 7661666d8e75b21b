package data.aggregate;

public class Median extends Quantile {
	
	/**
	 * Median: Quantile with k=1, n=2. The name overrides "quantile".
	 */
	public Median(){
		super(1,2);
		this.name="median";
	}

}
