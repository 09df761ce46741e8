/*
 * Writes fx and character files with 30000-long tracks, then checks Player against the render
 * lines, positions and state flags it produces. Each test builds a player and drives it through
 * update, render and Game.renderer.flush. The movement tests pin down grid snapping, turning and
 * the slide a step makes over an action's frames.
 */
package unnamed;

import javax.microedition.m3g.Graphics3D;
import junit.framework.TestCase;

public class PlayerTest extends TestCase {

	protected void setUp() throws Exception {
		RendererHolder.renderer = Graphics3D.getInstance();
		Models.capture();
		int[] ids = {7, 13, 16, 42, 52};
		for (int i = 0; i < ids.length; i++) {
			Models.animated("/fx" + ids[i], ids[i], 30000);
		}
		// Kinds 302 and 304 load from their own /char files, named from the kind as in
		// Config.loadCharacter.
		Models.animated("/char302", 302, 30000);
		Models.animated("/char304", 304, 30000);
	}

	private static String position(Player player) {
		return player.position.x + " " + player.position.y + " " + player.position.z;
	}

	public void testCreateAndRelease() {
		Player player = new Player(304, 7);
		assertEquals(304, player.getSprite().getUserID());
		player.render();
		player.dispatchCompanion(0);
		Game.renderer.flush(0);
		// the sprite, its accessory fx7 and the helper fx13 of kind 4; no companions fx44, fx54
		assertEquals("render Mesh #304 t=100 at 0.0 0.0 0.0\nrender Mesh #7 t=100 at 0.0 0.0 0.0\nrender Mesh #13 t=100 at 0.0 0.0 0.0\n",
				Models.printed());
		player.release();
		// release drops the position vector.
		assertNull(player.position);
	}

	public void testAct() {
		Player player = new Player(302, 7);
		player.setFrame(7); // frames 48 to 51, trigger on 50
		String trace = "";
		// The loop runs until the player is no longer active; each letter is one state check taken
		// on that tick.
		for (long tick = 0; player.active; tick++) {
			player.update();
			player.render();
			Game.renderer.flush(tick);
			trace += player.getFrameProgress() + (player.isNearTrigger() ? "N" : "") + (player.isNearTriggerWide() ? "W" : "")
					+ (player.isInFirstThird() ? "F" : "") + (player.isPastHalf() ? "H" : "") + (player.isAtEnd() ? "E" : "")
					+ (player.isFinished(2) ? "D" : "") + (player.isAttackReady(1) ? "A" : "") + " ";
		}
		// Progress counts from frame 48, so N first appears at 2, which is frame 50; progress then
		// holds at 3 for three ticks before active drops.
		assertEquals("0WF 1WFHD 2NWHDA 3NWHEDA 3NWHEDA 3NWHEDA ", trace);
		Models.printed();
		player.setFrame(14);
		for (long tick = 10; player.active; tick++) {
			player.update();
			player.render();
			Game.renderer.flush(tick);
		}
		// the extra effect fx16 starts with action 14 and plays its frames 0 to 2 once
		assertEquals(4, Models.printed().split("Mesh #16").length - 1);
	}

	public void testDraw() {
		Player player = new Player(302, 7);
		player.setTransform(400, 0, -800, 0, 1024, 0);
		player.setFrame(5);
		player.render();
		// For kind 302, companion slots 0 and 1 draw fx42 and fx52.
		player.dispatchCompanion(0);
		player.dispatchCompanion(1);
		Game.renderer.flush(0);
		assertEquals("render Mesh #302 t=4400 at 400.0 0.0 -800.0\nrender Mesh #7 t=4400 at 400.0 0.0 -800.0\n"
				+ "render Mesh #42 t=4400 at 400.0 0.0 -800.0\nrender Mesh #52 t=4400 at 400.0 0.0 -800.0\n", Models.printed());
	}

	public void testGridMoves() {
		Player player = new Player(302, 7);
		player.setTransform(400, 0, -800, 0, 1024, 0);
		assertEquals("400 0 -800 1024", player.getX() + " " + player.getY() + " " + player.getZ() + " " + player.getHeading());
		// turned a quarter, the side axis points to -z and the front to +x
		assertEquals(400 - 1, player.getScreenX());
		assertEquals(-800 - 143, player.getScreenY());
		// After moveTo(0, 512, 0) the heading reads 1536, which is 512 past the quarter turn set
		// earlier.
		player.moveTo(0, 512, 0);
		assertEquals(1536, player.getHeading());
	}

	public void testSnapping() {
		Player player = new Player(302, 7);
		player.advance(1000, 1000); // 282 282: x down to 200, z up to 400
		assertEquals("200 0 400", position(player));
		player.advance(-1000, -1000); // -283 -283
		assertEquals("-200 0 -400", position(player));
		// The retreat moves x from -200 back to 0 and leaves z at -400.
		player.retreat(0, 1000, 2048);
		assertEquals("0 0 -400", position(player));
	}

	public void testTurns() {
		Player player = new Player(302, 7);
		player.turnLeft(0, 1000, true);
		assertEquals("400 0 400", position(player));
		player.turnRight(0, 1000, true);
		assertEquals("-400 0 400", position(player));
		// With true, the turn places the player at once and leaves it still.
		assertFalse(player.moving);
		// with the step: one more ahead, and the sprite slides from where it stands to one ahead
		player.turnLeft(0, 1000, false);
		assertEquals("400 0 800", position(player));
		player.setFrame(13); // frames 68 to 78
		String slide = "";
		for (long tick = 0; player.active; tick++) {
			player.update();
			player.render();
			Game.renderer.flush(tick);
			slide += player.getZ() + " ";
		}
		// z stays at 0 for two ticks, climbs 40 a tick up to 320, then jumps to the target 400 and
		// holds there until the action ends.
		assertEquals("0 0 40 80 120 160 200 240 280 320 400 400 400 ", slide);
		player.resetPosition(0, 0, 0);
		// resetPosition ends the slide.
		assertFalse(player.moving);
	}

	public void testPathClear() {
		Player player = new Player(302, 7);
		// A check along x comes out clear and one along z does not, and checking leaves the
		// heading unchanged.
		assertTrue(player.isPathClear(400, 0));
		assertFalse(player.isPathClear(0, 400));
		assertEquals(0, player.getHeading());
	}
}
