/*
 * Holds a 4×4 row-major world matrix, starting as identity, which getMatrix copies out.
 */
package unnamed;

public class RenderState {

	public float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; // world matrix, row-major

	public final void getMatrix(float[] out) {
		System.arraycopy(matrix, 0, out, 0, 16);
	}
}
