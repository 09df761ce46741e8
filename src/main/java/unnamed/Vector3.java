/*
 * Integer 3D vector in fixed point, where 4096 stands for 1.0. subtract and cross write into a
 * caller-given out and return it.
 */
package unnamed;

public final class Vector3 {

	public int x, y, z;

	public Vector3() {
	}

	public Vector3(int x, int y, int z) {
		set(x, y, z);
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void copy(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public final Vector3 subtract(Vector3 v, Vector3 out) {
		out.set(x - v.x, y - v.y, z - v.z);
		return out;
	}

	public final Vector3 cross(Vector3 v, Vector3 out) {
		// Each product is in 4096² units, so >>12 brings it back to scale; e.g. crossing x
		// (4096,0,0) with y (0,4096,0) gives a z of 16777216 >> 12, which is 4096.
		out.set(y * v.z - z * v.y >> 12, z * v.x - x * v.z >> 12, x * v.y - y * v.x >> 12);
		return out;
	}

	// scales to a length of 4096
	public final void normalize() {
		double k = 4096 / Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		set((int) (x * k), (int) (y * k), (int) (z * k));
	}
}
