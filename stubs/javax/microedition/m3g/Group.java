// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

	Vector children = new Vector();

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public void removeChild(Node child) {
		children.removeElement(child);
	}

	public int animate(int worldTime) {
		for (int i = 0; i < children.size(); i++) {
			getChild(i).animate(worldTime);
		}
		return super.animate(worldTime);
	}
}
