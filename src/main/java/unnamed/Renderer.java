package unnamed;

import java.util.Vector;

public final class Renderer {

	private Vector queue = new Vector(); // the models to draw this frame

	public final void draw(AnimatedModel model) {
		queue.addElement(model);
	}

	// drawn right after the model queued just before it
	public final void drawAttached(AnimatedModel model) {
		model.parent = (Entity) queue.lastElement();
		queue.addElement(model);
	}

	private static int layerOf(AnimatedModel model) {
		return model.parent != null ? model.parent.layer : model.layer;
	}

	public final void flush(long ticks) {
		// order by layer, lowest first, keeping the order within a layer
		for (int i = 1; i < queue.size(); i++) {
			AnimatedModel model = (AnimatedModel) queue.elementAt(i);
			int j = i;
			while (j > 0 && layerOf((AnimatedModel) queue.elementAt(j - 1)) > layerOf(model)) {
				j--;
			}
			queue.removeElementAt(i);
			queue.insertElementAt(model, j);
		}
		for (int i = 0; i < queue.size(); i++) {
			AnimatedModel model = (AnimatedModel) queue.elementAt(i);
			model.update(ticks);
			model.renderNodes();
		}
		// blended overlays after every opaque node
		for (int i = 0; i < queue.size(); i++) {
			((AnimatedModel) queue.elementAt(i)).renderOverlayNodes();
		}
		queue.removeAllElements();
	}
}
