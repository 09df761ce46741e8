// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Appearance extends Object3D {

	Material material;
	CompositingMode compositingMode;
	PolygonMode polygonMode;
	/**
	 * Empty until Loader fills it, so setTexture throws; JSR 184 accepts supported units.
	 */
	Texture2D[] textures = new Texture2D[0];

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public Texture2D getTexture(int index) {
		return index < textures.length ? textures[index] : null;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
