// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

	public static final int CULL_BACK = 160;
	public static final int CULL_NONE = 162;
	public static final int SHADE_SMOOTH = 165;

	private int culling = CULL_BACK, shading = SHADE_SMOOTH;

	/**
	 * Accepts any mode, unlike JSR 184, which throws IllegalArgumentException.
	 */
	public void setCulling(int mode) {
		culling = mode;
	}

	public int getCulling() {
		return culling;
	}

	public void setShading(int mode) {
		shading = mode;
	}
}
