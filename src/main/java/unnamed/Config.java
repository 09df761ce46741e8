package unnamed;

public final class Config {

	public static boolean debug = false;

	// kinds of 300 and up have model files of their own
	public static final AnimatedModel loadCharacter(int kind) {
		return new AnimatedModel("/char" + kind, kind);
	}

	public static final AnimatedModel loadEffect(int id) {
		if (Config.class.getResource("/fx" + id + ".m3g") == null) {
			return null;
		}
		return new AnimatedModel("/fx" + id, id);
	}
}
