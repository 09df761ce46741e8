/*
 * Runs the entry point with a short argument list and checks its tick lines. Then drives Renderer
 * directly to check that models are drawn by layer, that an attached model sorts with the one it
 * follows, and that flush empties the queue.
 */
package unnamed;

import javax.microedition.m3g.Graphics3D;
import junit.framework.TestCase;

public class GameTest extends TestCase {

	protected void setUp() {
		Models.capture();
	}

	public void testStart() {
		Game.main(new String[] {"1", "0", "5", "14"});
		// the placeholder character stops at once: one tick an action
		assertEquals("tick 0 action 5 frame 0\ntick 1 action 14 frame 0\n", Models.printed().replaceAll("render.*\n", ""));
	}

	public void testRendererRules() throws Exception {
		RendererHolder.renderer = Graphics3D.getInstance();
		Models m = new Models();
		m.group(22, 0, 0, new int[] {m.mesh(1, 0), m.mesh(14, 2, 0, null, 0x00FF00, new boolean[] {false}, 0)});
		m.save("/layered", false);
		AnimatedModel top = new AnimatedModel("/layered", 1);
		top.layer = 4;
		AnimatedModel[] models = new AnimatedModel[3];
		for (int i = 0; i < models.length; i++) {
			Models.animated("/layer" + i, 3 + i, 100);
			models[i] = new AnimatedModel("/layer" + i, 3 + i);
			// Layers come out as 3, 2, 3. models[1] is attached to models[0], so it sorts on that
			// parent's layer 3, and the order becomes #3, #4, #5, then top's #1 on layer 4, with
			// overlay #2 last.
			models[i].layer = 3 - i % 2;
		}
		Renderer renderer = new Renderer();
		renderer.draw(top);
		renderer.draw(models[0]);
		renderer.drawAttached(models[1]);
		renderer.draw(models[2]);
		renderer.flush(0);
		assertEquals("render Mesh #3 t=0 at 0.0 0.0 0.0\nrender Mesh #4 t=0 at 0.0 0.0 0.0\nrender Mesh #5 t=0 at 0.0 0.0 0.0\n"
				+ "render Mesh #1 t=0 at 0.0 0.0 0.0\nrender Mesh #2 t=0 at 0.0 0.0 0.0\n", Models.printed());
		// The first flush emptied the queue, so this one prints nothing.
		renderer.flush(1);
		assertEquals("", Models.printed());
	}
}
