package com.welrania.via.layers.labels;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.layers.labels.edit.EditLabelMouseHandler;
import com.welrania.via.layers.labels.edit.EditLabelQueryHandler;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The label layer's edit tool, made as the layer's settings panel makes it, driven by the mouse.
 */
class LabelEditingTest {

	@Test
	void draggedLabelIsFoundWhereItWasDropped() {
		ViaTestSetup s = new ViaTestSetup();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		Label moved = layer.createLabel(1000, 1000, "moved");
		layer.addLabel(moved);
		layer.addLabel(layer.createLabel(3000, 3000, "other"));
		// more labels than one leaf of the layer's index holds, so the index is split by place
		for (int i = 0; i < 70; i++) {
			layer.addLabel(layer.createLabel(500 + i, 500, "crowd"));
		}
		s.model.getView().zoomTo(0f, 0f, 4000f, 4000f);
		EditLabelMouseHandler tool = new EditLabelMouseHandler(s.model, new EditLabelQueryHandler(layer), layer);
		tool.setAllowDrag(true);

		tool.mouseMoved(event(s, MouseEvent.MOUSE_MOVED, 1000, 1000));
		tool.mouseDragged(event(s, MouseEvent.MOUSE_DRAGGED, 2900, 2900));
		tool.mouseReleased(event(s, MouseEvent.MOUSE_RELEASED, 2900, 2900));
		// hovering the drop place finds the label there
		assertSame(moved, layer.findClosestLabel(event(s, MouseEvent.MOUSE_MOVED, 2900, 2900)));
	}

	/** A left button mouse event at the screen position of the model point. */
	private static MouseEvent event(ViaTestSetup s, int id, double x, double y) {
		int sx = (int) Math.round(s.model.getView().modelToScreenX(x, y));
		int sy = (int) Math.round(s.model.getView().modelToScreenY(x, y));
		return new MouseEvent(s.view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, sx, sy, 1, false,
				MouseEvent.BUTTON1);
	}
}
