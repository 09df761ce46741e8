/*
 * Keeps an entity's world matrix in its RenderState. updateTransform builds that matrix from the
 * inherited rotation, scale and position, and the axis getters read its columns back as vectors of
 * length 4096. The getters look only at the matrix, so they show the state as of the last
 * updateTransform call and not later changes to rotation. The copy constructor takes the base's
 * layer, lit, frameDuration and a copy of its matrix.
 */
package unnamed;

public abstract class Entity extends SceneObject {

	public int index, flags, layer;
	public Entity parent;
	public boolean lit;
	public int frameDuration = 1; // update() divides the elapsed time by it: one frame a tick
	public RenderState renderState = new RenderState();

	public Entity() {
	}

	public Entity(Entity base) {
		super(base);
		layer = base.layer;
		lit = base.lit;
		frameDuration = base.frameDuration;
		base.renderState.getMatrix(renderState.matrix);
	}

	public final void setPrimary(boolean primary) {
		flags = primary ? flags | 1 : flags & ~1;
	}

	// world matrix = translation . yaw . pitch . roll . scale
	public final void updateTransform(boolean unused) {
		// k turns angle units into radians, with 4096 units to a full turn: 1024 units times
		// π/2048 is π/2, a quarter turn.
		double k = Math.PI / 2048;
		float cy = (float) Math.cos(rotation.y * k), sy = (float) Math.sin(rotation.y * k);
		float cp = (float) Math.cos(rotation.x * k), sp = (float) Math.sin(rotation.x * k);
		float cr = (float) Math.cos(rotation.z * k), sr = (float) Math.sin(rotation.z * k);
		float[] r = {
			cy * cr + sy * sp * sr, -cy * sr + sy * sp * cr, sy * cp,
			cp * sr, cp * cr, -sp,
			-sy * cr + cy * sp * sr, sy * sr + cy * sp * cr, cy * cp};
		float[] s = {scale.x / 4096f, scale.y / 4096f, scale.z / 4096f};
		float[] m = renderState.matrix;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Each rotation column j is multiplied by its axis scale, where 4096 stands for
				// 1.0, so a scale.x of 8192 doubles the side axis.
				m[i * 4 + j] = r[i * 3 + j] * s[j];
			}
		}
		m[3] = position.x;
		m[7] = position.y;
		m[11] = position.z;
	}

	// a column of the matrix as a vector of length 4096
	private Vector3 axis(int column) {
		float[] m = renderState.matrix;
		// Dividing by the column's length removes the scale and leaves only direction; e.g. a
		// column of (0, 0, 2) gives (0, 0, 4096).
		double k = 4096 / Math.sqrt(m[column] * m[column] + m[4 + column] * m[4 + column] + m[8 + column] * m[8 + column]);
		return new Vector3((int) Math.round(m[column] * k), (int) Math.round(m[4 + column] * k), (int) Math.round(m[8 + column] * k));
	}

	public final Vector3 getDirection() {
		return axis(2);
	}

	public final Vector3 getUp() {
		return axis(1);
	}

	public final int getSideX() {
		return axis(0).x;
	}

	public final int getSideZ() {
		return axis(0).z;
	}

	public final int getFrontX() {
		return axis(2).x;
	}

	public final int getFrontZ() {
		return axis(2).z;
	}
}
