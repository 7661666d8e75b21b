package util;

public class MathUtils {

	private static double ln2 = Math.log(2);

	/**
	 * Method to compute the logarithm in base 2 of a double
	 * 
	 * @param x
	 *            value whose logarithm is computed
	 * @return the base 2 logarithm of x
	 */
	public static double log2(double x) {
		return Math.log(x) / ln2;
	}

	public static double entropy(double x) {
		// x·log2(x) tends to 0 as x approaches 0, and this check avoids the NaN of 0·(-Infinity).
		// For example, entropy(0.5) is -0.5.
		if (x == 0) {
			return 0;
		} else {
			return x * log2(x);
		}
	}

}
