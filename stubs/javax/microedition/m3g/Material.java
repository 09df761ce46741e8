// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Material extends Object3D {

	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;

	private int[] colors = new int[4];
	float shininess;

	private static int slot(int target) {
		int i = 0;
		while ((AMBIENT << i) != target) {
			i++;
		}
		return i;
	}

	/**
	 * One target per call; JSR 184 also takes several OR'd together.
	 */
	public void setColor(int target, int argb) {
		colors[slot(target)] = argb;
	}

	public int getColor(int target) {
		return colors[slot(target)];
	}

	public void setShininess(float shininess) {
		this.shininess = shininess;
	}
}
