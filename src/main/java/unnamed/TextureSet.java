/*
 * A RenderState that also carries an array of M3G textures.
 */
package unnamed;

import javax.microedition.m3g.Texture2D;

public class TextureSet extends RenderState {

	public Texture2D[] textures;
}
