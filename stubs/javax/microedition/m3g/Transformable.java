// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	Transform transform = new Transform();

	public void getCompositeTransform(Transform t) {
		t.set(transform.matrix);
	}

	public void setTransform(Transform t) {
		transform.set(t.matrix);
	}
}
