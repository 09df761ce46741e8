/*
 * Plays a Player, built from the first two arguments, through each later action in turn. Every
 * loop, while player.active holds, runs update, render, both companion dispatches and a flush of
 * the shared Renderer, then prints the frame progress. The tick count runs on across actions and
 * never restarts.
 */
package unnamed;

import java.util.Random;
import javax.microedition.m3g.Graphics3D;

public final class Game {

	public static Random random = new Random();
	public static Renderer renderer = new Renderer();

	// Game KIND ACCESSORY ACTION...
	public static void main(String[] args) {
		RendererHolder.renderer = Graphics3D.getInstance();
		Player player = new Player(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		long tick = 0;
		for (int i = 2; i < args.length; i++) {
			int action = Integer.parseInt(args[i]);
			player.setFrame(action);
			while (player.active) {
				player.update();
				player.render();
				player.dispatchCompanion(0);
				player.dispatchCompanion(1);
				renderer.flush(tick);
				System.out.println("tick " + tick + " action " + action + " frame " + player.getFrameProgress());
				tick++;
			}
		}
		player.release();
	}
}
