/*
 * Keeps an object's position, rotation and scale as three Vector3s in fixed point, where 4096
 * means one: a full turn for rotation and a factor of one for scale. Moves and turns add to the
 * stored values and scaling multiplies them. The getters hand out the stored vectors themselves,
 * so writing through one changes the object.
 */
package unnamed;

public abstract class SceneObject {

	protected Vector3 position, rotation, scale; // rotation: x pitch, y yaw, z roll; 4096 a turn

	public SceneObject() {
		position = new Vector3();
		rotation = new Vector3();
		scale = new Vector3(4096, 4096, 4096);
	}

	public SceneObject(SceneObject base) {
		// this() gives the copy vectors of its own before copy is called on each one with base's.
		this();
		position.copy(base.position);
		rotation.copy(base.rotation);
		scale.copy(base.scale);
	}

	public abstract SceneObject copy();

	public final void translate(int x, int y, int z) {
		position.set(position.x + x, position.y + y, position.z + z);
	}

	public final void rotate(int x, int y, int z) {
		rotation.set(rotation.x + x, rotation.y + y, rotation.z + z);
	}

	public final void scale(int x, int y, int z) {
		// Fixed-point product: 4096 times 2048, shifted right by 12, gives 2048, which halves that
		// axis.
		scale.set(scale.x * x >> 12, scale.y * y >> 12, scale.z * z >> 12);
	}

	public final void setPosition(int x, int y, int z) {
		position.set(x, y, z);
	}

	public final void setLocation(Vector3 v) {
		position.copy(v);
	}

	public final void setRotation(int x, int y, int z) {
		rotation.set(x, y, z);
	}

	public final void setScale(int x, int y, int z) {
		scale.set(x, y, z);
	}

	public final Vector3 getPosition() {
		return position;
	}

	public final Vector3 getRotation() {
		return rotation;
	}

	public final int getX() {
		return position.x;
	}

	public final int getY() {
		return position.y;
	}

	public final int getZ() {
		return position.z;
	}

	public final int getYaw() {
		return rotation.y;
	}
}
