/*
 * Builds small M3G files with Models, loads them into AnimatedModel and checks the printed render
 * lines. The checks cover which nodes each model draws in its normal and overlay passes, how
 * frames advance under one-shot and looping play, how textures and lighting land on appearances,
 * and how a copy shares the mesh but keeps its own frame and position. setUp rewrites /world and
 * restarts output capture before each test, so each test reads only its own lines from
 * Models.printed().
 */
package unnamed;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import junit.framework.TestCase;

public class AnimatedModelTest extends TestCase {

	/**
	 * Gives each mesh built with it one untextured submesh.
	 */
	private static final boolean[] ONE = {false};

	protected void setUp() throws Exception {
		RendererHolder.renderer = Graphics3D.getInstance();
		Models.capture();
		// a camera, an animated group, a static group of two meshes, an overlay mesh and a skinned mesh
		Models m = new Models();
		int camera = m.camera(1);
		int animated = m.group(9, 2, m.track(700), new int[] {m.mesh(3, 0)});
		int placed = m.mesh(14, 4, 0, new float[] {400, 0, -800}, 0, ONE, 0);
		int still = m.group(9, 9, 0, new int[] {placed, m.mesh(5, 0)});
		int overlay = m.mesh(14, 6, 0, null, 0x00FF00, ONE, 0);
		int skeleton = m.group(9, 8, m.track(1200), new int[] {m.group(9, 10, 0, new int[0])});
		int skinned = m.mesh(16, 7, 0, null, 0, ONE, skeleton);
		m.group(22, 11, 0, new int[] {camera, animated, still, overlay, skinned});
		m.save("/world", true);
	}

	/**
	 * Steps the model one tick per call. A frame is followed by a space while playing and by ". "
	 * once stopped, so "12 12. " marks the tick on which play ended.
	 */
	private static String frames(AnimatedModel model, int from, int to) {
		String result = "";
		for (int t = from; t <= to; t++) {
			model.update(t);
			result += model.getFrame() + (model.isPlaying() ? " " : ". ");
		}
		return result;
	}

	public void testLoad() throws Exception {
		AnimatedModel model = new AnimatedModel("/world", 1);
		model.renderNodes();
		model.renderOverlayNodes();
		// The camera prints nothing, group #2 draws whole, static group #9 is split into meshes #4
		// and #5, and overlay mesh #6 waits for the overlay pass.
		assertEquals("render Group #2 t=0 at 0.0 0.0 0.0\nrender Mesh #4 t=0 at 0.0 0.0 0.0\nrender Mesh #5 t=0 at 0.0 0.0 0.0\n"
				+ "render SkinnedMesh #7 t=0 at 0.0 0.0 0.0\nrender Mesh #6 t=0 at 0.0 0.0 0.0\n", Models.printed());
		float[] m = new float[16];
		Transform transform = new Transform();
		model.mesh.getCompositeTransform(transform);
		transform.get(m);
		assertEquals(4, model.mesh.getUserID());
		// The transform is row-major, so the translation sits at m[3], m[7] and m[11]; these
		// asserts check that mesh #4 keeps the translation from the file.
		assertEquals(400f, m[3]);
		assertEquals(-800f, m[11]);
		// an end past the frame count stops on the skeleton's 12th frame, the longest sequence
		model.setFrameRange(10, 99);
		model.play((byte) 1);
		assertEquals("10 11 12 12. ", frames(model, 0, 3));

		// a top-level static group gives up both its meshes
		Models g = new Models();
		g.group(9, 1, 0, new int[] {g.mesh(4, 0), g.mesh(5, 0)});
		g.save("/group", false);
		new AnimatedModel("/group", 2).renderNodes();
		assertEquals("render Mesh #4 t=0 at 0.0 0.0 0.0\nrender Mesh #5 t=0 at 0.0 0.0 0.0\n", Models.printed());

		// a group animated through its skin's skeleton stays whole, and an overlay after a plain subgroup marks it
		Models s = new Models();
		int skin = s.mesh(16, 4, 0, null, 0, ONE, s.group(9, 5, s.track(500), new int[0]));
		s.group(9, 1, 0, new int[] {s.group(9, 2, 0, new int[0]), s.mesh(14, 3, 0, null, 0x00FF00, ONE, 0), skin});
		s.save("/skinned", false);
		model = new AnimatedModel("/skinned", 3);
		// Nothing called play, yet the model reports playing, and the overlay pass draws the whole
		// of Group #1.
		model.renderOverlayNodes();
		assertTrue(model.isPlaying());
		assertEquals("render Group #1 t=0 at 0.0 0.0 0.0\n", Models.printed());
	}

	public void testMissingOrBrokenFile() throws Exception {
		// /absent is never written and /broken holds plain text, so both load into a model with no
		// mesh on which every call prints nothing.
		Models.save("/broken", "not a model".getBytes());
		String[] names = {"/absent", "/broken"};
		for (int i = 0; i < names.length; i++) {
			AnimatedModel model = new AnimatedModel(names[i], 1);
			model.play((byte) 2);
			model.update(5);
			model.renderNodes();
			model.renderOverlayNodes();
			assertFalse(model.isPlaying());
			assertNull(model.mesh);
			assertEquals("", Models.printed());
		}
	}

	public void testAnimate() {
		AnimatedModel model = new AnimatedModel("/world", 1);
		model.setFrameRange(2, 4);
		// Mode 1 plays the range once and then stays on its last frame; the first update after
		// play shows the start of the range.
		model.play((byte) 1);
		assertEquals("2 3 4 4. 4. ", frames(model, 10, 14));
		// Mode 2 starts again from 2 and wraps after 4.
		model.play((byte) 2);
		assertEquals("2 3 4 2 3 ", frames(model, 20, 24));
		model.stop();
		// reset goes back to the start of the range, not to frame 0.
		model.reset();
		assertEquals(2, model.getFrame());
	}

	public void testRender() {
		AnimatedModel model = new AnimatedModel("/world", 1);
		model.setPosition(400, 0, -800);
		model.updateTransform(false);
		model.setFrameRange(7, 9);
		// Without play, update(3) shows frame 7 and update(4) shows frame 8. The t values of 700
		// and 800 show that nodes are animated to 100 times the frame and drawn at the position
		// that was set.
		model.update(3);
		model.renderOverlayNodes();
		assertEquals("render Mesh #6 t=700 at 400.0 0.0 -800.0\n", Models.printed());
		model.update(4);
		model.renderNodes();
		assertTrue(Models.printed().startsWith("render Group #2 t=800 at 400.0 0.0 -800.0\nrender Mesh #4 t=800 at 400.0 0.0 -800.0\n"));
	}

	public void testTexturesAndLight() throws Exception {
		Models m = new Models();
		m.group(22, 0, 0, new int[] {m.mesh(14, 1, 0, null, 0, new boolean[] {true, false}, 0)});
		m.save("/textured", false);
		m = new Models();
		m.group(22, 0, 0, new int[] {m.mesh(14, 5, 0, null, 0x00FF00, new boolean[] {true}, 0)});
		m.save("/overlay", false);
		TextureSet set = new TextureSet();
		set.textures = new Texture2D[] {new Texture2D(), new Texture2D()};

		// The textured submesh 0 of model 1 gets set.textures[1]; the untextured submesh 1 keeps
		// no texture, stays back-culled and, while lit, gets a white diffuse material.
		AnimatedModel model = new AnimatedModel("/textured", 1);
		model.setLit(true);
		model.applyTextures(set);
		Mesh mesh = model.mesh;
		assertSame(set.textures[1], mesh.getAppearance(0).getTexture(0));
		assertNull(mesh.getAppearance(1).getTexture(0));
		assertEquals(PolygonMode.CULL_BACK, mesh.getAppearance(1).getPolygonMode().getCulling());
		assertEquals(0xFFFFFF, mesh.getAppearance(1).getMaterial().getColor(Material.DIFFUSE));
		model.setLit(false);
		model.applyTextures(set);
		// Turning lighting off and applying again removes the material.
		assertNull(mesh.getAppearance(1).getMaterial());

		AnimatedModel overlay = new AnimatedModel("/overlay", 2);
		overlay.applyTextures(set);
		mesh = overlay.mesh;
		assertSame(set.textures[0], mesh.getAppearance(0).getTexture(0));
		// The overlay mesh gets alpha blending, no culling and set.textures[0].
		assertEquals(CompositingMode.ALPHA, mesh.getAppearance(0).getCompositingMode().getBlending());
		assertEquals(PolygonMode.CULL_NONE, mesh.getAppearance(0).getPolygonMode().getCulling());
	}

	public void testCopy() {
		AnimatedModel model = new AnimatedModel("/world", 1);
		model.setFrameRange(2, 9);
		model.play((byte) 1);
		// Two ticks leave the original on frame 3.
		frames(model, 0, 1);
		AnimatedModel copy = (AnimatedModel) model.copy();
		assertSame(model.mesh, copy.mesh);
		// The copy shares the mesh but carries on from frame 3 on its own while the original stays
		// at 3; the render lines show t=500 and t=300 and each model's own position.
		assertEquals("4 5 ", frames(copy, 2, 3));
		assertEquals(3, model.getFrame());
		copy.setPosition(100, 0, 0);
		copy.updateTransform(false);
		copy.renderOverlayNodes();
		model.renderOverlayNodes();
		assertEquals("render Mesh #6 t=500 at 100.0 0.0 0.0\nrender Mesh #6 t=300 at 0.0 0.0 0.0\n", Models.printed());
	}
}
