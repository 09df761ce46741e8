// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {

	int userID;
	int time; // the time last animated to
	Vector tracks = new Vector();

	public int getUserID() {
		return userID;
	}

	public int getAnimationTrackCount() {
		return tracks.size();
	}

	public AnimationTrack getAnimationTrack(int index) {
		return (AnimationTrack) tracks.elementAt(index);
	}

	public int animate(int worldTime) {
		time = worldTime;
		return 0;
	}
}
