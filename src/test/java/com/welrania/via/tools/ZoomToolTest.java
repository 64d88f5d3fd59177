package com.welrania.via.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.gui.ViaToolbarItem;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The toolbar's "Zoom in" tool, as {@code Via.loadTools} builds it, dragged over the view.
 */
class ZoomToolTest {

	@Test
	void zoomInByRectangleOfARotatedViewKeepsTheDraggedMiddle() {
		ViaTestSetup s = new ViaTestSetup();
		ViaViewImpl view = s.model.getView();
		// The view is turned half way round, so the zoom must map screen points back through the
		// rotation.
		view.setAngle((float) Math.PI);
		view.zoomTo(0, 0, 1000, 1000, Math.PI);

		// a square around the middle of the view, which shows (500, 500)
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;
		drag(s, "Zoom in", x - 50, y - 50, x + 50, y + 50);

		// A square centred on the middle must keep (500, 500) centred, to within 1.
		assertEquals(500, view.getDeltaX(), 1);
		assertEquals(500, view.getDeltaY(), 1);
	}

	@Test
	void zoomOutByAFlatRectangleKeepsAValidView() {
		ViaTestSetup s = new ViaTestSetup();
		ViaViewImpl view = s.model.getView();
		view.zoomTo(0, 0, 1000, 1000, 0);

		// dragged straight to the right through the middle of the view
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;
		// The rectangle has zero height.
		drag(s, "Zoom out", x - 50, y, x + 50, y);

		// A zero height must not leave an infinite, NaN or non-positive zoom level.
		assertTrue(Float.isFinite(view.getZoomLevel()) && view.getZoomLevel() > 0);
		assertEquals(500, view.getDeltaX(), 1);
		assertEquals(500, view.getDeltaY(), 1);
	}

	/**
	 * Selects the toolbar item with the tooltip, as a click on it does, and drags the zoom tool
	 * over the view from (x0, y0) to (x1, y1).
	 */
	private static void drag(ViaTestSetup s, String tooltip, int x0, int y0, int x1, int y1) {
		// Exactly one item ends up selected, so the tool acts in that item's mode.
		for (ViaToolbarItem item : s.model.registry().findAll(ViaToolbarItem.class)) {
			item.setSelected(tooltip.equals(item.getToolTipText()));
		}
		ZoomTool tool = s.model.registry().findAll(ZoomTool.class).iterator().next();
		// A bare label serves as the event source. No canvas is needed.
		JLabel canvas = new JLabel();
		tool.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false));
		tool.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false));
		tool.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false));
	}
}
