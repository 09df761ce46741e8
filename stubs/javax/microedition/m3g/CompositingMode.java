// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;

	private int blending;
	private boolean depthTest = true, depthWrite = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public int getBlending() {
		return blending;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}
}
