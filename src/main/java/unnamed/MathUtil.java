/*
 * Picks the larger of two ints; on a tie it returns b.
 */
package unnamed;

public final class MathUtil {

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}
}
