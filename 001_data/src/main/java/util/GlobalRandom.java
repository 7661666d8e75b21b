package util;

import java.util.Random;

/**
 * Class to have a unique generator among all the classes. The seed can be fixed to have the same results at each
 * execution, else it is a random seed
 *
 */
public class GlobalRandom {

	/**
	 * This stays null until one of the init methods runs, and instance() returns it as is.
	 */
	private static Random random;

	public static void init(long seed) {
		random = new Random(seed);
	}

	public static void init() {
		random = new Random();
	}

	public static Random instance() {
		return random;
	}
}
