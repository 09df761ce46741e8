// Stand-in for the device's Mobile 3D Graphics API (JSR 184): reads the M3G file format as far as the program needs.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Builds only the object types listed in readObject. JSR 184 checks each section's Adler-32
 * checksum and throws IOException on a mismatch, but this stub never reads the checksum, and other
 * object types, external references included, become null.
 */
public class Loader {

	private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

	private Vector objects = new Vector(); // by object index, 0 the null reference
	private Vector roots = new Vector(); // objects that nothing references yet
	private byte[] data;
	private int pos;

	private Loader() {
		objects.addElement(null);
	}

	public static Object3D[] load(byte[] data, int offset) throws IOException {
		for (int i = 0; i < IDENTIFIER.length; i++) {
			if (data[offset + i] != IDENTIFIER[i]) {
				throw new IOException("not an M3G file");
			}
		}
		Loader loader = new Loader();
		for (int start = offset + IDENTIFIER.length; start < data.length; ) {
			int total = u32(data, start + 1);
			byte[] section = new byte[u32(data, start + 5)];
			if (data[start] == 1) {
				Inflater inflater = new Inflater();
				inflater.setInput(data, start + 9, total - 13);
				try {
					inflater.inflate(section);
				} catch (DataFormatException e) {
					throw new IOException(e.getMessage());
				}
				inflater.end();
			} else {
				System.arraycopy(data, start + 9, section, 0, section.length);
			}
			loader.readSection(section);
			start += total;
		}
		Object3D[] result = new Object3D[loader.roots.size()];
		loader.roots.copyInto(result);
		return result;
	}

	private void readSection(byte[] section) {
		data = section;
		for (pos = 0; pos < data.length; ) {
			int type = data[pos++] & 0xFF;
			int length = readInt();
			int end = pos + length;
			Object3D object = readObject(type);
			objects.addElement(object);
			if (object != null) {
				roots.addElement(object);
			}
			pos = end;
		}
	}

	private Object3D readObject(int type) {
		Object3D o;
		switch (type) {
			case 2: o = new AnimationTrack(); break;
			case 3: o = new Appearance(); break;
			case 5: case 12: case 18: o = new Node(); break; // Camera, Light, Sprite3D
			case 9: o = new Group(); break;
			case 13: o = new Material(); break;
			case 14: case 15: o = new Mesh(); break; // MorphingMesh as a Mesh
			case 16: o = new SkinnedMesh(); break;
			case 17: o = new Texture2D(); break;
			case 19: o = new KeyframeSequence(); break;
			case 22: o = new World(); break;
			default: return null;
		}
		o.userID = readInt();
		for (int n = readInt(); n > 0; n--) {
			o.tracks.addElement(ref());
		}
		for (int n = readInt(); n > 0; n--) {
			// User parameters are skipped here, while JSR 184 keeps them in a Hashtable as the
			// user object.
			readInt();
			pos += readInt();
		}
		if (o instanceof Transformable) {
			// Composes all the components into one matrix, whereas JSR 184's Transformable keeps
			// translation, orientation, scale and the general matrix apart.
			readTransform(((Transformable) o).transform.matrix);
		}
		if (o instanceof Node) {
			pos += 7; // enableRendering, enablePicking, alphaFactor, scope
			if (data[pos++] != 0) {
				pos += 2;
				ref();
				ref();
			}
		}
		if (o instanceof Group) {
			for (int n = readInt(); n > 0; n--) {
				((Group) o).children.addElement(ref());
			}
		}
		if (o instanceof Mesh) {
			ref(); // vertex buffer
			Appearance[] appearances = ((Mesh) o).appearances = new Appearance[readInt()];
			for (int i = 0; i < appearances.length; i++) {
				ref(); // index buffer
				appearances[i] = (Appearance) ref();
			}
		}
		if (o instanceof SkinnedMesh) {
			((SkinnedMesh) o).skeleton = (Group) ref();
		}
		if (o instanceof Appearance) {
			Appearance a = (Appearance) o;
			pos++; // layer
			a.compositingMode = (CompositingMode) ref();
			ref(); // fog
			a.polygonMode = (PolygonMode) ref();
			a.material = (Material) ref();
			a.textures = new Texture2D[readInt()];
			for (int i = 0; i < a.textures.length; i++) {
				a.textures[i] = (Texture2D) ref();
			}
		}
		if (o instanceof Material) {
			Material m = (Material) o;
			m.setColor(Material.AMBIENT, readColor(3));
			m.setColor(Material.DIFFUSE, readColor(4));
			m.setColor(Material.EMISSIVE, readColor(3));
			m.setColor(Material.SPECULAR, readColor(3));
			m.shininess = readFloat();
		}
		if (o instanceof Texture2D) {
			ref(); // image
		}
		if (o instanceof KeyframeSequence) {
			pos += 3; // interpolation, repeat mode, encoding
			((KeyframeSequence) o).duration = readInt();
		}
		if (o instanceof AnimationTrack) {
			((AnimationTrack) o).sequence = (KeyframeSequence) ref();
		}
		return o;
	}

	// composite = translation . rotation(angle, axis) . scale . matrix
	private void readTransform(float[] m) {
		if (data[pos++] != 0) {
			float tx = readFloat(), ty = readFloat(), tz = readFloat();
			float[] s = {readFloat(), readFloat(), readFloat()};
			double angle = Math.toRadians(readFloat());
			float x = readFloat(), y = readFloat(), z = readFloat();
			float len = (float) Math.sqrt(x * x + y * y + z * z);
			if (len > 0) {
				x /= len;
				y /= len;
				z /= len;
			}
			float c = (float) Math.cos(angle), sn = (float) Math.sin(angle), t = 1 - c;
			float[] r = {
				c + x * x * t, x * y * t - z * sn, x * z * t + y * sn,
				y * x * t + z * sn, c + y * y * t, y * z * t - x * sn,
				z * x * t - y * sn, z * y * t + x * sn, c + z * z * t};
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					m[i * 4 + j] = r[i * 3 + j] * s[j];
				}
			}
			m[3] = tx;
			m[7] = ty;
			m[11] = tz;
		}
		if (data[pos++] != 0) {
			float[] g = new float[16], product = new float[16];
			for (int i = 0; i < 16; i++) {
				g[i] = readFloat();
			}
			for (int i = 0; i < 16; i++) {
				for (int k = 0; k < 4; k++) {
					product[i] += m[i / 4 * 4 + k] * g[k * 4 + i % 4];
				}
			}
			System.arraycopy(product, 0, m, 0, 16);
		}
	}

	private Object3D ref() {
		Object3D o = (Object3D) objects.elementAt(readInt());
		roots.removeElement(o);
		return o;
	}

	private int readColor(int bytes) {
		int rgb = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
		int alpha = bytes == 4 ? (data[pos + 3] & 0xFF) << 24 : 0;
		pos += bytes;
		return alpha | rgb;
	}

	private float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	private int readInt() {
		pos += 4;
		return u32(data, pos - 4);
	}

	private static int u32(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
	}
}
