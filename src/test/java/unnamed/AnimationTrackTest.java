package unnamed;

import junit.framework.TestCase;

public class AnimationTrackTest extends TestCase {

	public void testKeyframes() {
		AnimationTrack track = new AnimationTrack();
		track.positionKeys = new int[] {0, 0, 0, 0, 10, 100, 200, 300};
		track.rotationKeys = new int[] {4, 0, 0, 0, 20, 0, 1024, 0};
		track.scaleKeys = new int[] {0, 4096, 4096, 4096, 10, 8192, 8192, 8192};
		// Duration is the latest key time of the three arrays, here rotation's 20.
		assertEquals(20, track.getDuration());
		track.applyKeyframe(5, (byte) 0); // no targets yet: nothing happens

		AnimatedModel target = new AnimatedModel("/absent", 0);
		track.setTargets(target);
		track.applyKeyframe(0, (byte) 0); // on the first keys, or before them, which change nothing
		// At 5, position is halfway to its key at 10; rotation is 1/16 of the way from 4 to 20, so
		// 1024 gives 64.
		track.applyKeyframe(5, (byte) 0);
		assertEquals("50 100 150 / 0 64 0", target.getX() + " " + target.getY() + " " + target.getZ() + " / "
				+ target.getRotation().x + " " + target.getRotation().y + " " + target.getRotation().z);
		// past the last key, mirrored on x and z (bits 1 0 1)
		track.applyKeyframe(15, (byte) 5);
		assertEquals("-50 300 -150 / 768", target.getX() + " " + target.getY() + " " + target.getZ() + " / " + target.getYaw());
		float[] m = new float[16];
		target.updateTransform(false);
		target.renderState.getMatrix(m);
		assertEquals(3f, m[5], 1e-6f); // 1.5 then 2 times
	}
}
