// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {

	Group skeleton;

	public Group getSkeleton() {
		return skeleton;
	}

	public int animate(int worldTime) {
		skeleton.animate(worldTime);
		return super.animate(worldTime);
	}
}
