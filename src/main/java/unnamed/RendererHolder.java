package unnamed;

import javax.microedition.m3g.Graphics3D;

public final class RendererHolder {

	public static Graphics3D renderer; // set by Game
}
