/*
 * Builds an M3G file in memory one object at a time. Each builder opens a fresh buffer through
 * object3D and writes its fields; end then appends the object with its type and length to the
 * shared objects stream and returns its index. Indices start at 2 because the header is object 1.
 * An object can refer only to indices already returned, so children, tracks and skeletons are
 * built first, as arguments. save wraps the header and the objects in two sections and writes the
 * file where tests can load it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.DeflaterOutputStream;

// Writes small M3G files into the test classpath and collects the lines that rendering prints.
final class Models {

	private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
	private static ByteArrayOutputStream printed;

	private ByteArrayOutputStream objects = new ByteArrayOutputStream();
	private ByteArrayOutputStream out;
	private int count = 1; // the header is object 1

	/**
	 * Little-endian: 0x01020304 goes out as 04 03 02 01, because write keeps only the low eight
	 * bits.
	 */
	private void u32(int v) {
		for (int i = 0; i < 4; i++) {
			out.write(v >> 8 * i);
		}
	}

	private void f32(float f) {
		u32(Float.floatToIntBits(f));
	}

	private void object3D(int userID, int track) {
		out = new ByteArrayOutputStream();
		u32(userID);
		// A track count of 1 followed by the track's index when track is nonzero; 0 means no
		// track.
		u32(track == 0 ? 0 : 1);
		if (track != 0) {
			u32(track);
		}
		u32(0);
	}

	private int end(int type) {
		byte[] data = out.toByteArray();
		// u32 writes to out, so out is pointed at objects for the type, length and body, then set
		// back.
		ByteArrayOutputStream fields = out;
		out = objects;
		out.write(type);
		u32(data.length);
		out.write(data, 0, data.length);
		out = fields;
		// Pre-increment, so the first object after the header gets 2.
		return ++count;
	}

	private void node(int userID, int track, float[] at) {
		object3D(userID, track);
		// A flag byte: the translation and the fixed rest follow only when at is given.
		out.write(at == null ? 0 : 1);
		if (at != null) {
			float[] rest = {1, 1, 1, 0, 0, 0, 1}; // scale, angle, axis
			for (int i = 0; i < 3; i++) {
				f32(at[i]);
			}
			for (int i = 0; i < rest.length; i++) {
				f32(rest[i]);
			}
		}
		out.write(0);
		out.write(new byte[] {1, 1, (byte) 255, -1, -1, -1, -1, 0}, 0, 8);
	}

	final int track(int duration) {
		object3D(0, 0);
		out.write(new byte[] {(byte) 176, (byte) 192, 0}, 0, 3);
		u32(duration);
		// The sequence is ended first so the track object can refer to it; meshes and groups pass
		// the returned track index as track.
		int sequence = end(19);
		object3D(0, 0);
		u32(sequence);
		u32(0);
		u32(256);
		return end(2);
	}

	// a mesh with a submesh for each entry of textured; specular 0x00FF00 marks an overlay
	final int mesh(int type, int userID, int track, float[] at, int specular, boolean[] textured, int skeleton) {
		int[] appearances = new int[textured.length];
		for (int i = 0; i < textured.length; i++) {
			object3D(0, 0);
			// The specular colour is written high byte first, so 0x00FF00 becomes 00 FF 00.
			out.write(new byte[] {1, 2, 3, 4, 5, 6, -1, 0, 0, 0, (byte) (specular >> 16), (byte) (specular >> 8), (byte) specular}, 0, 13);
			f32(0);
			out.write(0);
			int material = end(13);
			int texture = 0;
			// The appearance refers to a texture only when this submesh is textured; otherwise its
			// count is zero.
			if (textured[i]) {
				object3D(0, 0);
				out.write(0);
				out.write(0);
				u32(0);
				texture = end(17);
			}
			object3D(0, 0);
			out.write(0);
			u32(0);
			u32(0);
			u32(0);
			u32(material);
			u32(texture == 0 ? 0 : 1);
			if (texture != 0) {
				u32(texture);
			}
			appearances[i] = end(3);
		}
		node(userID, track, at);
		u32(0);
		u32(appearances.length);
		// One pair per submesh, the second value being that submesh's appearance index.
		for (int i = 0; i < appearances.length; i++) {
			u32(0);
			u32(appearances[i]);
		}
		// Type 16 adds the index of the skeleton group, which must already have been built.
		if (type == 16) {
			u32(skeleton);
			u32(0);
		}
		return end(type);
	}

	final int mesh(int userID, int track) {
		return mesh(14, userID, track, null, 0, new boolean[] {false}, 0);
	}

	final int camera(int userID) {
		node(userID, 0, null);
		return end(5);
	}

	// a Group (9) or a World (22)
	final int group(int type, int userID, int track, int[] children) {
		node(userID, track, null);
		u32(children.length);
		for (int i = 0; i < children.length; i++) {
			u32(children[i]);
		}
		// A World writes two more zero fields after its children.
		if (type == 22) {
			u32(0);
			u32(0);
		}
		return end(type);
	}

	private void section(byte[] objects, boolean compressed) throws Exception {
		byte[] body = objects;
		if (compressed) {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			DeflaterOutputStream stream = new DeflaterOutputStream(deflated);
			stream.write(objects);
			stream.close();
			body = deflated.toByteArray();
		}
		out.write(compressed ? 1 : 0);
		// The section length counts the flag byte, both lengths and the checksum as well as the
		// body: 1 + 4 + 4 + 4 = 13.
		u32(13 + body.length);
		// The uncompressed length is always the raw length, even when the body is deflated.
		u32(objects.length);
		out.write(body, 0, body.length);
		u32(0); // checksum, not read
	}

	final void save(String name, boolean compressed) throws Exception {
		byte[] header = {0, 12, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] body = objects.toByteArray();
		out = new ByteArrayOutputStream();
		out.write(IDENTIFIER, 0, IDENTIFIER.length);
		section(header, false);
		// The header section is never compressed; only the objects section may be.
		section(body, compressed);
		save(name, out.toByteArray());
	}

	static void save(String name, byte[] data) throws Exception {
		// Written into the test classpath root as name plus .m3g, so a lookup with getResource, as
		// in Config.loadEffect, finds it; deleteOnExit removes it afterwards.
		File file = new File(new File(Models.class.getResource("/").toURI()), name + ".m3g");
		file.deleteOnExit();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(data);
		stream.close();
	}

	// a World holding one mesh animated for duration
	static void animated(String name, int userID, int duration) throws Exception {
		Models m = new Models();
		m.group(22, 0, 0, new int[] {m.mesh(userID, m.track(duration))});
		m.save(name, false);
	}

	static void capture() {
		printed = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches the buffer at once.
		System.setOut(new PrintStream(printed, true));
	}

	// the render and tick lines printed since the last call
	static String printed() {
		String[] lines = printed.toString().split("\n");
		// Clearing the buffer here is what limits the next call to newer output.
		printed.reset();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("render") || lines[i].startsWith("tick")) {
				result.append(lines[i]).append('\n');
			}
		}
		return result.toString();
	}
}
