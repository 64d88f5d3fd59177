/*
 * Drives the first menu of the registered views tool the way a user would and checks where the
 * view ends up, read back through its deltas within one unit. Each test builds its own setup and
 * loads the test network as a layer, then picks menu entries by fixed index, so the tests depend
 * on the menu's layout. The first test saves a view through the name dialog and jumps back to it.
 * The second test adds a view directly and checks the pace of a linear transition.
 */
package com.welrania.via.tools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.model.View;
import com.welrania.via.timeline.interpolation.LinearInterpolator;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Views > Save Current View… and Views > Jump to, as the registered views tool offers them.
 */
class ViewsToolTest {

	@Test
	void jumpToASavedViewOfARotatedViewReturnsToIt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		ViaViewImpl view = s.model.getView();
		// Half a turn of rotation, so jumping back must restore the saved centre of a rotated
		// view.
		view.setAngle((float) Math.PI);
		view.center(500, 500);
		ViewsTool tool = s.model.registry().findAll(ViewsTool.class).iterator().next();
		JMenu views = tool.getMenus()[0];

		// invokeLater rather than invokeAndWait, since the click opens the name dialog and would
		// hold this thread until the dialog closes.
		SwingUtilities.invokeLater(() -> views.getItem(0).doClick());
		// the name question (a dialog another test left open may show as well)
		JDialog[] name = new JDialog[1];
		// The dialog is matched by its message, so another open dialog is not answered by mistake.
		ViaTestSteps.await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& TestDialogs.find((JDialog) w, JOptionPane.class, o -> "Name current view:".equals(o.getMessage())) != null) {
					name[0] = (JDialog) w;
				}
			}
			return name[0] != null;
		});
		TestDialogs.click(name[0], "OK");
		// The view is stored only after OK, so the test waits until the list has it.
		ViaTestSteps.await(() -> tool.getViews().size() == 1);

		// Moved far off, so a jump that did nothing would leave the deltas at 5000 and fail.
		view.center(5000, 5000);
		SwingUtilities.invokeAndWait(() -> ((JMenu) views.getItem(1)).getItem(0).doClick());
		assertEquals(500, view.getDeltaX(), 1);
		assertEquals(500, view.getDeltaY(), 1);
	}

	@Test
	void linearFlyToPansAtAnEvenPace(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		ViaViewImpl view = s.model.getView();
		view.center(500, 500);
		ViewsTool tool = s.model.registry().findAll(ViewsTool.class).iterator().next();
		// Saved at (500, 500); the transition to it takes four frames.
		tool.addView("a", View.getRectangleForView(s.model), 0f).setFrameCount(4);
		tool.setInterpolator(new LinearInterpolator());
		// From 1500 back to 500, linear pace: one frame of four covers 1000 / 4, giving 1250.
		view.center(1500, 500);

		JMenu views = tool.getMenus()[0];
		// The click and prepareFrame run as one task on the event thread, so exactly one frame has
		// passed when the assertion reads the view.
		SwingUtilities.invokeAndWait(() -> {
			((JMenu) views.getItem(2)).getItem(0).doClick();
			view.prepareFrame();
		});
		// a quarter of the way after the first of four frames
		assertEquals(1250, view.getDeltaX(), 1);
	}
}
