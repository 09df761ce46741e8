// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Graphics3D {

	private static Graphics3D instance = new Graphics3D();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return instance;
	}

	// prints the node, the time it was last animated to and where it is drawn
	public void render(Node node, Transform transform) {
		float[] m = transform.matrix;
		System.out.println("render " + node.getClass().getSimpleName() + " #" + node.getUserID() + " t=" + node.time
				+ " at " + m[3] + " " + m[7] + " " + m[11]);
	}
}
