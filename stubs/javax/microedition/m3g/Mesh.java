// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Mesh extends Node {

	Appearance[] appearances;

	public int getSubmeshCount() {
		return appearances.length;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}
}
