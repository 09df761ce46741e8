// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Transform {

	float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; // row-major

	/**
	 * Short arrays throw ArrayIndexOutOfBoundsException here; JSR 184 throws
	 * IllegalArgumentException.
	 */
	public void set(float[] m) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void get(float[] m) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}
}
