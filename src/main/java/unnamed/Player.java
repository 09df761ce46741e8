/*
 * Drives one animated character model and its attached effect models through numbered animation
 * sequences, and computes grid-snapped target positions for moves. The constructor loads every
 * model and puts each on sequence 1. setFrame picks a row of frameRanges by kind and sequence,
 * starts the sprite and its followers on that range, and arms effects for certain sequence
 * numbers. update is meant to run each tick before render and dispatchCompanion, which draw
 * everything aligned to the sprite's position and yaw. The query methods compare the sprite's
 * current frame with the row chosen by the last setFrame. After release the references are null,
 * so any later call that touches sprite throws NullPointerException.
 */
package unnamed;

import javax.microedition.m3g.Mesh;

public final class Player {

	/**
	 * Indexed as [kind][sequence] to give {first frame, last frame, trigger frame, fourth value};
	 * this class never reads the fourth value. The trigger column drives isNearTrigger and
	 * isNearTriggerWide. Row 33 of each kind holds only one value, so calling setFrame(33) and
	 * then reading its last frame would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int[][][] frameRanges = {
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 22, 0, 0}, {23, 45, 0, 0}, {46, 47, 0, 4}, {48, 53, 50, 3}, {54, 56, 0, 0},
				{58, 62, 60, 3}, {63, 66, 0, 0}, {67, 73, 70, 3}, {74, 76, 0, 0}, {77, 80, 0, 0}, {81, 89, 0, 0}, {90,
						94, 0, 0}, {95, 100, 96, 0}, {101, 107, 101, 0}, {108, 118, 113, 4}, {119, 144, 119, 0}, {145,
								147, 145, 0}, {148, 150, 148, 0}, {151, 159, 0, 0}, {161, 171, 0, 0}, {172, 177, 0, 0},
				{178, 184, 0, 0}, {185, 192, 0, 0}, {193, 201, 0, 0}, {202, 214, 207, 9}, {215, 221, 0, 0}, {222, 233,
						0, 0}, {234, 246, 0, 0}, {247, 252, 0, 0}, {253, 261, 254, 0}, {262, 269, 262, 0}, {0}, {270,
								280, 0, 0}, {240, 240, 0, 0}, {240, 246, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 23, 0, 0}, {24, 41, 0, 0}, {42, 43, 0, 4}, {44, 46, 45, 2}, {47, 49, 0, 0},
				{50, 53, 52, 2}, {54, 57, 0, 0}, {58, 62, 60, 2}, {63, 66, 0, 0}, {67, 70, 0, 0}, {71, 76, 0, 0}, {77,
						84, 78, 3}, {85, 90, 85, 0}, {91, 99, 91, 0}, {100, 107, 102, 0}, {108, 127, 108, 0}, {128,
								131, 128, 0}, {132, 135, 132, 0}, {136, 144, 0, 0}, {145, 153, 0, 0}, {154, 158, 0, 0},
				{159, 163, 0, 0}, {164, 170, 0, 0}, {171, 177, 0, 0}, {178, 186, 184, 7}, {187, 191, 0, 0}, {192, 204,
						0, 0}, {205, 217, 205, 0}, {218, 224, 0, 0}, {224, 235, 226, 0}, {236, 242, 237, 0}, {0}, {243,
								255, 0, 0}, {212, 212, 0, 0}, {213, 217, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 22, 0, 0}, {23, 41, 0, 0}, {42, 43, 0, 2}, {44, 45, 44, 2}, {46, 47, 0, 0},
				{48, 51, 50, 2}, {52, 54, 0, 0}, {55, 58, 57, 2}, {59, 61, 0, 0}, {62, 64, 0, 0}, {65, 67, 0, 0}, {68,
						78, 72, 3}, {79, 84, 79, 0}, {85, 91, 0, 0}, {92, 101, 96, 0}, {102, 121, 0, 0}, {122, 124,
								122, 0}, {125, 127, 125, 0}, {128, 135, 0, 0}, {136, 144, 0, 0}, {145, 148, 0, 0}, {149,
								152, 0, 0}, {153, 158, 0, 0}, {159, 164, 0, 0}, {165, 177, 172, 7}, {178, 182, 0, 0},
				{183, 194, 0, 0}, {195, 207, 0, 0}, {208, 211, 6, 0}, {212, 219, 213, 0}, {220, 226, 222, 0}, {0},
				{227, 237, 0, 0}, {200, 200, 0, 0}, {201, 207, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 22, 0, 0}, {23, 37, 0, 0}, {38, 39, 0, 4}, {40, 43, 42, 2}, {44, 47, 0, 0},
				{48, 51, 49, 2}, {52, 55, 0, 0}, {56, 60, 59, 2}, {61, 63, 0, 0}, {64, 68, 0, 0}, {69, 71, 0, 0}, {72,
						81, 73, 3}, {82, 87, 82, 0}, {88, 95, 88, 0}, {96, 104, 100, 0}, {105, 130, 105, 0}, {131, 133,
								132, 0}, {134, 136, 134, 0}, {137, 145, 0, 0}, {146, 155, 0, 0}, {156, 160, 0, 0},
				{161, 166, 0, 0}, {167, 173, 0, 0}, {174, 181, 0, 0}, {182, 193, 188, 7}, {194, 198, 0, 0}, {199, 211,
						0, 0}, {212, 223, 212, 0}, {224, 228, 0, 0}, {229, 236, 231, 0}, {237, 243, 239, 0}, {0}, {244,
								256, 0, 0}, {217, 217, 0}, {218, 224, 0, 0}},
		{{1, 1, 0, 0}, {1, 12, 0, 0}, {13, 23, 0, 0}, {24, 43, 0, 0}, {44, 46, 0, 4}, {47, 51, 50, 2}, {52, 56, 0, 0},
				{57, 62, 58, 2}, {63, 67, 0, 0}, {68, 73, 72, 2}, {74, 77, 0, 0}, {78, 83, 0, 0}, {84, 88, 0, 0}, {89,
						100, 90, 3}, {101, 107, 103, 0}, {108, 113, 108, 0}, {114, 122, 118, 0}, {123, 144, 123, 0},
				{145, 148, 145, 0}, {149, 152, 149, 0}, {153, 163, 0, 0}, {164, 174, 0, 0}, {175, 181, 0, 0}, {182,
						188, 0, 0}, {189, 197, 0, 0}, {198, 206, 0, 0}, {207, 224, 213, 7}, {225, 231, 0, 0}, {232,
								244, 0, 0}, {245, 257, 0, 0}, {258, 262, 0, 0}, {263, 268, 267, 0}, {269, 277, 270, 0},
				{0}, {278, 288, 0, 0}, {247, 247, 0, 0}, {247, 257, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 23, 0, 0}, {24, 43, 0, 0}, {44, 46, 0, 4}, {47, 51, 49, 2}, {52, 55, 0, 0},
				{56, 60, 58, 2}, {61, 64, 0, 0}, {65, 70, 68, 2}, {71, 74, 0, 0}, {75, 78, 0, 0}, {79, 92, 82, 0}, {93,
						98, 0, 3}, {99, 106, 100, 0}, {107, 114, 109, 0}, {115, 123, 119, 0}, {124, 144, 124, 0}, {145,
								149, 145, 0}, {150, 154, 150, 0}, {155, 165, 0, 0}, {166, 176, 0, 0}, {177, 185, 0, 0},
				{186, 194, 0, 0}, {195, 203, 0, 0}, {204, 212, 0, 0}, {213, 233, 223, 7}, {234, 240, 0, 0}, {241, 253,
						0, 0}, {254, 266, 254, 0}, {267, 270, 0, 0}, {271, 277, 273, 0}, {278, 287, 280, 0}, {0}, {288,
								299, 0, 0}, {262, 262, 0, 0}, {263, 266, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 22, 0, 0}, {23, 43, 0, 0}, {44, 45, 0, 4}, {46, 48, 47, 2}, {49, 53, 0, 0},
				{54, 57, 55, 2}, {58, 62, 0, 0}, {63, 65, 64, 2}, {66, 70, 0, 0}, {71, 75, 0, 0}, {76, 82, 0, 0}, {83,
						90, 84, 3}, {91, 96, 93, 0}, {97, 104, 97, 0}, {105, 114, 107, 0}, {115, 137, 115, 0}, {138,
								140, 138, 0}, {141, 143, 142, 0}, {144, 154, 0, 0}, {155, 166, 0, 0}, {167, 173, 0, 0},
				{174, 181, 0, 0}, {182, 189, 0, 0}, {190, 198, 0, 0}, {199, 211, 205, 7}, {212, 219, 0, 0}, {220, 231,
						0, 0}, {232, 244, 233, 0}, {245, 249, 0, 0}, {250, 262, 252, 0}, {263, 267, 261, 0}, {268, 273,
								269, 0}, {274, 286, 0, 0}, {238, 238, 0, 0}, {239, 244, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {13, 23, 0, 0}, {24, 43, 0, 0}, {44, 45, 0, 4}, {46, 49, 47, 2}, {50, 54, 0, 0},
				{55, 58, 57, 2}, {59, 62, 0, 0}, {63, 67, 66, 2}, {68, 72, 0, 0}, {73, 76, 0, 0}, {77, 80, 0}, {81, 89,
						84, 3}, {90, 95, 90, 0}, {96, 104, 96, 0}, {105, 113, 108, 0}, {114, 136, 114, 0}, {137, 139,
								137, 0}, {140, 142, 140, 0}, {143, 151, 0, 0}, {152, 160, 0, 0}, {161, 165, 0, 0}, {166,
								170, 0, 0}, {171, 177, 0, 0}, {178, 184, 0, 0}, {185, 195, 190, 7}, {196, 200, 0, 0},
				{201, 213, 0, 0}, {214, 226, 214, 0}, {227, 231, 0, 0}, {232, 240, 234, 0}, {241, 247, 242, 0}, {0},
				{248, 260, 0, 0}, {221, 221, 0, 0}, {221, 226, 0, 0}},
		{{1, 1, 0, 0}, {0, 12, 0, 0}, {12, 22, 0, 0}, {23, 41, 0, 0}, {42, 43, 0, 4}, {44, 47, 45, 2}, {48, 50, 0, 0},
				{51, 54, 53, 2}, {55, 57, 0, 0}, {58, 62, 61, 2}, {63, 65, 0, 0}, {66, 68, 0, 0}, {69, 71, 0, 0}, {72,
						78, 74, 3}, {79, 83, 79, 0}, {84, 91, 84, 0}, {92, 99, 97, 0}, {100, 120, 100, 0}, {121, 123,
								121, 0}, {124, 126, 124, 0}, {127, 134, 0, 0}, {135, 142, 0, 0}, {143, 148, 0, 0},
				{149, 154, 0, 0}, {155, 160, 0, 0}, {161, 166, 0, 0}, {167, 177, 173, 7}, {178, 182, 0, 0}, {183, 194,
						0, 0}, {195, 206, 195, 0}, {207, 214, 0, 0}, {215, 221, 216, 0}, {222, 229, 224, 0}, {0}, {230,
								241, 0, 0}, {199, 199, 0, 0}, {199, 206, 0, 0}}
	};
	/**
	 * Vertical offset per kind, added to the extra effect's position in render.
	 */
	private static final int yOffsets[] = {
		0, -40, 0, -40, -40, 0, 0, -40, -50
	};
	/**
	 * Per kind, {side, front} distances that getScreenX and getScreenY add to the sprite position.
	 */
	private static final int screenOffsets[][] = {
		{9, -138}, {187, -15}, {143, -1}, {187, -15}, {187, -15}, {160, 170}, {-275, -9}, {187, -15}, {223, 3}
	};
	/**
	 * kind indexes the three tables above and must be 0..8 once initSprites has reduced it.
	 * spriteIndex picks the effect loaded as the accessory.
	 */
	private int kind, spriteIndex;
	private AnimatedModel sprite;
	private AnimatedModel accessory;
	private AnimatedModel sparkle;
	private AnimatedModel extra;
	/**
	 * Created only for kind 1. It is restarted and drawn only while sequence 26 runs.
	 */
	private AnimatedModel pair[];
	/**
	 * Effects 40+kind and 50+kind. dispatchCompanion draws them one index at a time.
	 */
	private AnimatedModel companions[];
	/**
	 * Created only for kind 4. It plays the same ranges as the sprite.
	 */
	private AnimatedModel helper;

	public boolean active; // true while the current sequence is still playing
	private boolean effectPending; // set on frame 14 until the extra effect is started
	public int frame;
	public Vector3 position;
	private Vector3 heading;
	/**
	 * End point of the sideways slide that update interpolates toward while moving is set.
	 */
	private Vector3 anchor;
	/**
	 * Start point of that slide, taken from the sprite position when the turn begins.
	 */
	private Vector3 lookAt;
	/**
	 * Set by the non-flag branch of turnLeft and turnRight; cleared only by resetPosition.
	 */
	public boolean moving;

	/**
	 * A k of 300 or more loads its character by that raw value, while the tables use k minus 300.
	 */
	public Player(int k, int index) {
		kind = k;
		spriteIndex = index;
		initSprites();
		position = new Vector3();
		heading = new Vector3();
		anchor = new Vector3();
		lookAt = new Vector3();
	}

	// <editor-fold defaultstate="collapsed" desc="initSprites">
	private void initSprites() {
		// Any exception here is printed and swallowed, so later fields can stay null. With sprite
		// null, update returns early, but most other methods would throw.
		try {
			sprite = Config.loadCharacter(kind);
			// The reduction happens after loadCharacter, so only the table lookups see the smaller
			// kind.
			if (kind >= 300) {
				kind -= 300;
			}
			sprite.reset();
			sprite.setFrameRange(frameRanges[kind][1][0], frameRanges[kind][1][1]);
			sprite.layer = 3;
			sprite.setPrimary(true);

			// The sequence-1 frame range, {0, 12} for most kinds, is the starting range for every
			// model.
			if (kind == 1) {
				pair = new AnimatedModel[2];
				pair[0] = Config.loadEffect(14);
				pair[1] = Config.loadEffect(15);
				for (int i = 0; i < pair.length; i++) {
					pair[i].reset();
					pair[i].setFrameRange(1, 8);
					pair[i].layer = 4;
				}
			}
			if (kind == 4) {
				helper = Config.loadEffect(13);
				helper.reset();
				helper.setFrameRange(frameRanges[kind][1][0], frameRanges[kind][1][1]);
				helper.layer = 3;
			}

			accessory = Config.loadEffect(spriteIndex);
			if (accessory != null) {
				accessory.reset();
				accessory.setFrameRange(frameRanges[kind][1][0], frameRanges[kind][1][1]);
				accessory.layer = 2;
			}
			companions = new AnimatedModel[2];
			companions[0] = Config.loadEffect(40 + kind);
			companions[1] = Config.loadEffect(50 + kind);
			for (int i = 0; i < companions.length; i++) {
				if (companions[i] != null) {
					companions[i].reset();
					// For kinds 5, 2 and 4, companions share the sprite's range. Other kinds run
					// one frame later: kind 0 sequence 1 (0..12) plays as 1..13.
					if (kind == 5 || kind == 2 || kind == 4) {
						companions[i].setFrameRange(MathUtil.max(frameRanges[kind][1][0], 0), frameRanges[kind][1][1]);
					} else {
						companions[i].setFrameRange(frameRanges[kind][1][0] + 1, frameRanges[kind][1][1] + 1);
					}
					companions[i].layer = 4;
				}
			}
			// sparkle and extra are dereferenced without a null check, unlike the accessory.
			sparkle = Config.loadEffect(19);
			sparkle.reset();
			sparkle.setFrameRange(1, 5);
			sparkle.layer = 4;
			extra = Config.loadEffect(16);
			extra.reset();
			extra.setFrameRange(0, 2);
			extra.layer = 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// </editor-fold>
	public final void setFrame(int n) {
		frame = n;

		active = true;

		// Only the sprite and the helper are first put on range 0..1 before the real range is set.
		sprite.setFrameRange(0, 1);
		sprite.setFrameRange(frameRanges[kind][frame][0], frameRanges[kind][frame][1]);
		sprite.play((byte) 1);

		if (helper != null) {
			helper.setFrameRange(0, 1);
			helper.setFrameRange(frameRanges[kind][frame][0], frameRanges[kind][frame][1]);
			helper.play((byte) 1);
		}

		if (accessory != null) {
			accessory.setFrameRange(frameRanges[kind][frame][0], frameRanges[kind][frame][1]);
			accessory.play((byte) 1);
		}

		if (companions != null) {
			for (int i = 0; i < companions.length; i++) {
				if (companions[i] != null) {
					if (kind == 5 || kind == 2 || kind == 4) {
						companions[i].setFrameRange(frameRanges[kind][frame][0], frameRanges[kind][frame][1]);
					} else {
						companions[i].setFrameRange(frameRanges[kind][frame][0] + 1, frameRanges[kind][frame][1] + 1);
					}
					companions[i].play((byte) 1);
				}
			}
		}

		if (pair != null) {
			if (pair[0] != null) {
				if (pair[1] != null) {
					// The pair restarts only when sequence 26 begins, and render draws it only
					// while frame stays 26.
					if (n == 26) {
						pair[0].reset();
						pair[1].reset();
						pair[0].play((byte) 1);
						pair[1].play((byte) 1);
					}
				}
			}
		}

		if (sparkle != null) {
			// Sequences 17, 18, 19 and 29 restart the sparkle with a new scale.
			if (frame == 18 || frame == 19 || frame == 29 || frame == 17) {
				sparkle.reset();

				// For sequence 29 the scale is fixed: x = 2560+2048 = 4608, and y and z =
				// 2048+512+1024 = 3584. Otherwise x is random in 2048..4095, and y and z in
				// 3072..4095.
				int d = (frame == 29) ? 512 : Game.random.nextInt(1024);
				int y = (frame == 29) ? 2560 : Game.random.nextInt(2048);

				sparkle.setScale(y + 1024 + 1024, 2048 + d + 1024, 2048 + d + 1024);
				sparkle.play((byte) 1);
			}
		}

		// The extra effect is not started here. update starts it on its next call, and render
		// shows it only while frame is 14.
		if (frame == 14) {
			effectPending = true;
		}
	}

	/**
	 * Plays row 35, the closing range, in mode 2 on the sprite and the accessory only; frame is
	 * left unchanged.
	 */
	public final void playFinish() {
		sprite.setFrameRange(frameRanges[kind][35][0], frameRanges[kind][35][1]);
		sprite.play((byte) 2);
		if (accessory != null) {
			accessory.setFrameRange(frameRanges[kind][35][0], frameRanges[kind][35][1]);
			accessory.play((byte) 2);
		}
	}

	public final void playStart() {
		// Start and end are both the first frame of sequence 1, so the model holds a single pose:
		// frame 0 for kind 0.
		sprite.setFrameRange(frameRanges[kind][1][0], frameRanges[kind][1][0]);
		sprite.play((byte) 2);
		if (accessory != null) {
			accessory.setFrameRange(frameRanges[kind][1][0], frameRanges[kind][1][0]);
			accessory.play((byte) 2);
		}
	}

	public final void setPosition(int x, int y, int z) {
		position.set(x, y, z);
	}

	public final void setHeading(int p, int y, int r) {
		heading.set(p, y, r);
	}

	public final Mesh getSprite() {
		return sprite.mesh;
	}

	/**
	 * True inside [trigger, trigger+4]. For kind 0, sequence 5 {48,53,50} is true on frames
	 * 50..54. Rows whose trigger is 0 give a window of 0..4.
	 */
	public final boolean isNearTrigger() {
		if (sprite.getFrame() < frameRanges[kind][frame][2] || sprite.getFrame() > frameRanges[kind][frame][2] + 4) {
			return false;
		}
		return true;
	}

	public final boolean isNearTriggerWide() // like isNearTrigger(), but starting three frames earlier
	{
		// For kind 0, sequence 5 the window is 47..54.
		if (sprite.getFrame() < frameRanges[kind][frame][2] - 3 || sprite.getFrame() > frameRanges[kind][frame][2] + 4) {
			return false;
		}
		return true;
	}

	public final boolean isAttackReady(int i) {
		// && binds tighter than ||, so sequence 9 counts only for kind 6, while 5, 7, 30 and 31
		// count for every kind.
		if (frame == 5 || frame == 7 || frame == 9 && kind == 6 || frame == 30
				|| frame == 31) {
			// i is the number of frames before the last frame. For kind 0, sequence 7 {58,62} with
			// i=2, frames 60 and later return true.
			if (sprite.getFrame() >= frameRanges[kind][frame][1] - i) {
				return true;
			}
		}
		return false;
	}

	public final boolean isFinished(int i) {
		// Sequence 29 gets three extra frames of slack. For kind 0 {234,246} with i=0, the method
		// is true from frame 243.
		if (frame == 29) {
			i += 3;
		}
		if (sprite.getFrame() >= frameRanges[kind][frame][1] - i) {
			return true;
		}
		return false;
	}

	public final int getFrameProgress() {
		// Frames elapsed since the start of the current sequence.
		return sprite.getFrame() - frameRanges[kind][frame][0];
	}

	public final void update() {
		if (sprite == null) {
			return;
		}

		// Consumes the flag set by setFrame(14), so the extra effect restarts only once per entry
		// into that sequence.
		if (effectPending) {
			effectPending = false;
			if (extra != null) {
				extra.reset();
				extra.play((byte) 1);
			}
		}

		if (moving) {
			// Fraction of the sequence played. For kind 0, sequence 3 {23,45} at sprite frame 34,
			// travel = 11/22 = 0.5, which puts the sprite halfway from lookAt to anchor.
			float travel = (float) (sprite.getFrame() - frameRanges[kind][frame][0]) / (float) (frameRanges[kind][frame][1] - frameRanges[kind][frame][0]);

			Vector3 diff = anchor.subtract(lookAt, new Vector3());
			// Past 80% the sprite snaps onto anchor instead of finishing the interpolation.
			if (travel > .8f)
			{
				sprite.setLocation(anchor);
			} else {
				// The interpolated position always has y = 0.
				sprite.setPosition(lookAt.x + (int) (diff.x * travel), 0, lookAt.z + (int) (diff.z * travel));
			}
			sprite.translate(0, 0, 0);
		} else {
			sprite.translate(0, 0, 0);
		}

		sprite.updateTransform(false);

		// active drops to false once the sprite's sequence has stopped. Callers that poll it see
		// the end one update late at most.
		if (!sprite.isPlaying()) {
			active = false;
		}
	}

	/**
	 * Reapplies the sprite transform without starting effects or changing active.
	 */
	public final void refresh() {
		sprite.translate(0, 0, 0);
		sprite.updateTransform(false);
	}

	public final void render() {
		// accessory
		if (accessory != null) {
			// The accessory is aligned to the sprite before drawing, so it follows this tick's
			// position and yaw.
			accessory.setLocation(sprite.getPosition());
			accessory.setRotation(0, sprite.getYaw(), 0);
			accessory.translate(0, 0, 0);
			accessory.updateTransform(false);
		}
		Game.renderer.draw(sprite);
		if (accessory != null) {
			Game.renderer.drawAttached(accessory);
		}
		// paired effect, only on frame 26
		if (pair != null && frame == 26) {
			for (int i = 0; i < pair.length; i++) {
				pair[i].setLocation(sprite.getPosition());
				pair[i].setRotation(0, sprite.getYaw(), 0);
				// Adds the same 1024 yaw step that turnLeft and turnRight use.
				pair[i].rotate(0, 1024, 0);
				pair[i].translate(0, 0, 0);
				pair[i].updateTransform(false);
				if (pair[i].isPlaying()) {
					Game.renderer.draw(pair[i]);
				}
			}
		}

		// other effects
		if (helper != null) {
			helper.setLocation(sprite.getPosition());
			helper.setRotation(0, sprite.getYaw(), 0);
			helper.translate(0, 0, 0);
			helper.updateTransform(false);
			Game.renderer.draw(helper);
		}
		// These are the same sequences for which setFrame restarts the sparkle.
		if (sparkle != null && (frame == 18 || frame == 19 || frame == 29 || frame == 17)) {
			sparkle.setLocation(sprite.getPosition());
			sparkle.setRotation(0, sprite.getYaw(), 0);
			sparkle.translate(0, 0, 0);
			sparkle.updateTransform(false);
			if (sparkle.isPlaying()) {
				Game.renderer.draw(sparkle);
			}
		}
		if (extra != null) {
			if (frame == 14) {
				extra.setLocation(sprite.getPosition());
				// Raises the effect by the per-kind yOffset before it is rotated. For kind 1 that
				// is -40.
				extra.translate(0, yOffsets[kind], 0);
				extra.setRotation(0, sprite.getYaw(), 0);
				extra.rotate(0, 1024, 0);
				extra.translate(0, 0, 0);
				extra.updateTransform(false);
				if (extra.isPlaying()) {
					Game.renderer.draw(extra);
				}
			}
		}
	}

	/**
	 * Draws companion i beside the sprite. Nothing is drawn during sequence 1. For kind 5, a
	 * companion is shown only in the listed sequences, after the first third, and while more than
	 * 3 frames remain; its range is restarted from the next sprite frame. For kind 5, sequence 26
	 * {213,233}, frames up to 219 are hidden, frame 225 plays 226..233, and frame 230 is hidden
	 * again.
	 */
	public final void dispatchCompanion(int i) {
		if (frame == 1) {
			return;
		}
		boolean show = true;

		if (companions[i] != null) {
			if (kind == 5) {
				switch (frame) {
					case 32:
					case 31:
					case 30:
					case 26:
					case 16:
					case 12:
					case 9:
					case 7:
					case 5:
						if (!isInFirstThird()) {
							int lastFrame = frameRanges[kind][frame][1];
							if (lastFrame - sprite.getFrame() > 3) {
								companions[i].setFrameRange(sprite.getFrame() + 1, lastFrame);
							} else {
								show = false;
							}
						} else {
							show = false;
						}
						break;
					default:
						show = false;
						break;
				}
			}

			// Positions every companion, not only i, so whichever one is drawn later already
			// follows the sprite.
			for (int i2 = 0; i2 < companions.length; i2++) // update all so they stay in sync
			{
				companions[i2].setLocation(sprite.getPosition());
				companions[i2].setRotation(0, sprite.getYaw(), 0);
				companions[i2].translate(0, 0, 0);
				companions[i2].updateTransform(false);
			}

			if (show) {
				Game.renderer.draw(companions[i]);
			}
		}
	}

	/**
	 * Moves the model and also records the same values in position and heading.
	 */
	public final void setTransform(int x, int y, int z, int p, int yaw, int roll) {
		sprite.setPosition(x, y, z);
		sprite.setRotation(p, yaw, roll);
		sprite.translate(0, 0, 0);
		sprite.updateTransform(false);

		position.set(x, y, z);
		heading.set(p, yaw, roll);
	}

	public final void moveTo(int x, int y, int z)
	{
		// The arguments go to sprite.rotate, not to a position change.
		sprite.rotate(x, y, z);
		sprite.translate(0, 0, 0);
		sprite.updateTransform(false);
	}

	/**
	 * Unit direction in the XZ plane from the sprite to (x, z). Callers scale it by 400 and shift
	 * right 12, so they treat one unit as 4096.
	 */
	private Vector3 offsetVector(int x, int z) {
		Vector3 point = new Vector3(x, 0, z);
		Vector3 current = new Vector3(sprite.getX(), 0, sprite.getZ());

		Vector3 direction = point.subtract(current, new Vector3());
		direction.normalize();

		return direction;
	}

	/**
	 * Sets position one 400-unit step toward (x, z), then snaps it. From (0,0) toward +x this
	 * gives 4096*400>>12 = 400, which snaps to x = 400. heading copies the current rotation.
	 */
	public final void advance(int x, int z) {
		Vector3 target = offsetVector(x, z);

		final int s = 400;
		position.set(sprite.getX() + (target.x * s >> 12), 0, sprite.getZ() + (target.z * s >> 12));
		position = snapToGrid(position);
		heading.copy(sprite.getRotation());
	}

	public final boolean isPathClear(int x, int z) {
		Vector3 orientation = null;

		// Turns the sprite by 1024 to read its side direction, then turns it back, so the model
		// ends where it started.
		sprite.rotate(0, 1024, 0);
		sprite.translate(0, 0, 0);
		sprite.updateTransform(false);
		orientation = sprite.getDirection();
		sprite.rotate(0, -1024, 0);
		sprite.translate(0, 0, 0);
		sprite.updateTransform(false);

		Vector3 dest = new Vector3();
		final int s = 400;
		// Tests the snapped points one and two steps along that direction. The path counts as
		// clear when either lies within 150 of (x, z) on both axes.
		for (int i = 1; i < 3; i++) {
			int tempX = sprite.getX() + (i * (orientation.x * s >> 12));
			int tempZ = sprite.getZ() + (i * (orientation.z * s >> 12));
			dest.set(tempX, 0, tempZ);
			dest = snapToGrid(dest);

			final int r = 15 * 10;
			if (Math.abs(dest.x - x) < r) {
				if (Math.abs(dest.z - z) < r) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of advance: steps 400 units directly away from (x, z) and sets the heading yaw to the
	 * given value.
	 */
	public final void retreat(int x, int z, int yaw) {
		Vector3 udiff = offsetVector(x, z);
		int diffX = -udiff.x, diffZ = -udiff.z;
		final int s = 400;
		position.set(sprite.getX() + (diffX * s >> 12), 0, sprite.getZ() + (diffZ * s >> 12));
		position = snapToGrid(position);
		heading.set(0, yaw, 0);
	}

	/**
	 * Rounds x to the nearest multiple of 200 and z to the nearest multiple of 400, with exact
	 * halves going toward zero. Because % keeps the sign, negatives work too: x=150 becomes 200,
	 * x=100 becomes 0, x=-250 becomes -200, and z=-300 becomes -400. The argument is changed in
	 * place and returned.
	 */
	private static Vector3 snapToGrid(Vector3 pos) {
		int x = pos.x;
		final int xGrid = 200;
		int xMod = x % xGrid; // round x to the nearest multiple of the grid
		if (Math.abs(xMod) > xGrid / 2) {
			if (xMod > 0) {
				x += xGrid - xMod;
			} else {
				x += -xGrid - xMod;
			}
		} else {
			x -= xMod;
		}
		pos.x = x;

		int z = pos.z;
		final int zGrid = 400;
		int zMod = z % zGrid; // z uses a grid twice as wide
		if (Math.abs(zMod) > zGrid / 2) {
			if (zMod > 0) {
				z += zGrid - zMod;
			} else {
				z += -zGrid - zMod;
			}
		} else {
			z -= zMod;
		}
		pos.z = z;
		return pos;
	}

	public final void turnLeft(int x, int z, boolean flag) {
		Vector3 target = offsetVector(x, z);

		// side is perpendicular to the forward direction; here it is subtracted, and turnRight
		// adds it.
		Vector3 side = target.cross(sprite.getUp(), new Vector3());

		final int s = 400;
		// With flag set, the target is one diagonal step, forward minus side. Otherwise it adds a
		// further forward step, and the sprite slides from its snapped current spot (lookAt) to
		// one forward step ahead (anchor) during update.
		if (flag) {
			position.set(sprite.getX() + ((target.x - side.x) * s >> 12), 0, sprite.getZ() + ((target.z - side.z) * s >> 12));
			position = snapToGrid(position);
		} else {
			position.set(sprite.getX() + ((target.x - side.x) * s >> 12), 0, sprite.getZ() + ((target.z - side.z) * s >> 12));
			position.set(position.x + (target.x * s >> 12), 0, position.z + (target.z * s >> 12));

			position = snapToGrid(position);

			anchor.set(sprite.getX() + (target.x * s >> 12), 0, sprite.getZ() + (target.z * s >> 12));
			anchor = snapToGrid(anchor);
			lookAt.copy(sprite.getPosition());
			lookAt = snapToGrid(lookAt);
			moving = true;
		}
		// The heading is the current yaw minus 1024; turnRight adds 1024 instead.
		heading.set(0, sprite.getYaw() - 1024, 0);
	}

	public final void turnRight(int x, int z, boolean flag) {
		Vector3 target = offsetVector(x, z);

		Vector3 side = target.cross(sprite.getUp(), new Vector3());

		final int s = 400;
		if (flag) {
			position.set(sprite.getX() + ((target.x + side.x) * s >> 12), 0, sprite.getZ() + ((target.z + side.z) * s >> 12));
			position = snapToGrid(position);
		} else {
			position.set(sprite.getX() + ((target.x + side.x) * s >> 12), 0, sprite.getZ() + ((target.z + side.z) * s >> 12));
			position.set(position.x + (target.x * s >> 12), 0, position.z + (target.z * s >> 12));

			position = snapToGrid(position);

			anchor.set(sprite.getX() + (target.x * s >> 12), 0, sprite.getZ() + (target.z * s >> 12));
			anchor = snapToGrid(anchor);
			lookAt.copy(sprite.getPosition());
			lookAt = snapToGrid(lookAt);
			moving = true;
		}
		heading.set(0, sprite.getYaw() + 1024, 0);
	}

	public final int getX() {
		return sprite.getX();
	}

	public final int getY() {
		return sprite.getY();
	}

	public final int getZ() {
		return sprite.getZ();
	}

	public final int getHeading() {
		return sprite.getYaw();
	}

	public final int getScreenX()
	{
		// The sprite X plus screenOffsets[kind] along its side and front axes, each product
		// shifted right 12. getScreenY does the same with Z.
		return getX() + (sprite.getSideX() * screenOffsets[kind][0] >> 12) + (sprite.getFrontX() * screenOffsets[kind][1] >> 12);
	}

	public final int getScreenY() {
		return getZ() + (sprite.getSideZ() * screenOffsets[kind][0] >> 12) + (sprite.getFrontZ() * screenOffsets[kind][1] >> 12);
	}

	/**
	 * The y argument is used as yaw. anchor and lookAt are both set to (x, z), so a later slide in
	 * update covers zero distance until a turn sets them again.
	 */
	public final void resetPosition(int x, int y, int z) {
		moving = false;

		anchor.set(x, 0, z);

		position.set(x, 0, z);
		heading.set(0, y, 0);

		anchor.set(x, 0, z);
		lookAt.set(x, 0, z);
	}

	/**
	 * Drops every model and vector reference; the object must not be used afterwards.
	 */
	public final void release() {
		if (pair != null) {
			for (int i = 0; i < pair.length; i++) {
				pair[i] = null;
			}
			pair = null;
		}
		if (companions != null) {
			for (int i = 0; i < companions.length; i++) {
				companions[i] = null;
			}
			companions = null;
		}
		helper = null;
		sprite = null;
		accessory = null;
		extra = null;
		sparkle = null;

		position = null;
		heading = null;
		anchor = null;
		lookAt = null;
	}

	public final boolean isAtEnd() {
		// Exact equality, so a sprite frame already past the last frame returns false.
		if (sprite.getFrame() == frameRanges[kind][frame][1]) {
			return true;
		}
		return false;
	}

	public final boolean isInFirstThird() {
		// Integer division: for kind 0, sequence 3 {23,45}, 22/3 = 7, so frames up to 30 count as
		// the first third.
		if (sprite.getFrame() - frameRanges[kind][frame][0] <= (frameRanges[kind][frame][1] - frameRanges[kind][frame][0]) / 3) {
			return true;
		}
		return false;
	}

	public final boolean isPastHalf() {
		// For the same row, 22/2 = 11, so frames from 34 on count as past half.
		if (sprite.getFrame() - frameRanges[kind][frame][0] >= (frameRanges[kind][frame][1] - frameRanges[kind][frame][0]) / 2) {
			return true;
		}
		return false;
	}
}
