// Stand-in for the device's Mobile 3D Graphics API (JSR 184): plain data, no rendering.
package javax.microedition.m3g;

public class Node extends Transformable {
}
