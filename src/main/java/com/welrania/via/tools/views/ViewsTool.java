/*
 * Keeps an ordered list of named views and offers them through a Views menu. Each view is a
 * rectangle and an angle, with an optional frame count. The add, delete and clear methods each
 * notify the registered listeners and rebuild the Jump to and Fly to submenus, so both stay in
 * step with the list. The save dialog checks the name before it stores the model's current view.
 * save and load write and read one config group per view, plus the default frame count and the
 * interpolator's class name.
 */
package com.welrania.via.tools.views;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.FloatInterpolator;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.model.View;
import com.welrania.via.timeline.interpolation.EaseInEaseOutInterpolator;
import com.welrania.via.timeline.interpolation.LinearInterpolator;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Tool that stores named views and offers menus to jump or fly to them.
 */
public class ViewsTool implements ViaTool {
	/**
	 * Menu that allows user to control viewsTool
	 */
	private final JMenu menu;

	/**
	 * Menu to jump to views
	 */
	private final JMenu jumpToMenu;

	/**
	 * Menu to fly to views
	 */
	private final JMenu flyToMenu;

	private final ViaModelImpl model;

	/**
	 * Default number of fly frames, used when a view's own frame count is zero or negative; it is
	 * persisted under the key nOfFrames.
	 */
	private int nOfFlyFrames = 60;

	private final List<View> views = new ArrayList<>();

	/**
	 * Created on the first Manage Views click and reused afterwards, so later clicks only show the
	 * same dialog and bring it to the front.
	 */
	private ViewsManager manager = null;

	private final List<ViewsChangeListener> changeListeners = new ArrayList<>();

	/**
	 * Easing handed to flyTo; load replaces it only when the saved class name ends in one of the
	 * two known simple names.
	 */
	private FloatInterpolator interpolator = new EaseInEaseOutInterpolator();

	/**
	 * Creates a new ViewsTool.
	 *
	 * @param model the model this tool operates on
	 */
	public ViewsTool(ViaModelImpl model) {
		super();
		this.model = model;
		menu = new JMenu("Views");
		final JMenuItem saveItem = new JMenuItem("Save Current View...");
		jumpToMenu = new JMenu("Jump to");
		flyToMenu = new JMenu("Fly to");
		final JMenuItem manageItem = new JMenuItem("Manage Views...");

		menu.add(saveItem);
		menu.add(jumpToMenu);
		menu.add(flyToMenu);
		menu.add(manageItem);

		saveItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The suggested name uses the current count, so with two views the prompt offers
				// "untitled 2"; cancelling returns null and nothing is added.
				String name = JOptionPane.showInputDialog("Name current view:", "untitled " + views.size());
				if (name == null) {
					return;
				}
				// Prompts again while the name is blank or only whitespace; a cancel sets name to
				// null, which ends the loop and skips the add below.
				while (name != null && (name.isEmpty() || name.trim().isEmpty())) {
					name = JOptionPane.showInputDialog("Empty names are not allowed.\nPlease enter another name:", name);
				}
				boolean inUse = false;
				for (View view : views) {
					if (view.name.equals(name)) {
						inUse = true;
						break;
					}
				}
				// After a clash, asks again, repeats the blank check and rescans for the name; a
				// cancel gives null, which matches no view, so the loop ends and nothing is added.
				while (inUse) {
					name = JOptionPane.showInputDialog("Name is already in use.\nPlease enter another name:", name);
					while (name != null && (name.isEmpty() || name.trim().isEmpty())) {
						name = JOptionPane.showInputDialog(
								"Empty names are not allowed.\nPlease enter another name:", name);
					}
					inUse = false;
					for (final View view : views) {
						if (view.name.equals(name)) {
							inUse = true;
							break;
						}
					}
					if (!inUse) {
						break;
					}
				}
				// Only reached with a new non-blank name or with null after a cancel; the angle
				// and rectangle are read from the model at this moment.
				if (name != null) {
					float angle = model.getView().getAngle();
					Rectangle2D viewRect = View.getRectangleForView(model);
					addView(name, viewRect, angle);
				}
			}
		});
		manageItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (manager == null) {
					manager = new ViewsManager();
					manager.initialize(ViewsTool.this);
				}
				manager.setVisible(true);
				manager.toFront();
			}
		});
	}

	/**
	 * Appends without checking for a duplicate name, since only the save dialog checks; listeners
	 * are notified before the menus are rebuilt. loadView uses the returned instance to set its
	 * frame count.
	 */
	public View addView(String name, Rectangle2D rect, float angle) {
		final View view = new View(name, rect, angle);
		views.add(view);
		sendViewsChangeNotification();
		rebuildViewsMenus();
		return view;
	}

	/**
	 * Notifies and rebuilds only when the view was actually removed.
	 */
	public void deleteView(View view) {
		if (views.remove(view)) {
			sendViewsChangeNotification();
			rebuildViewsMenus();
		}
	}

	/**
	 * @return the number of frames used for the fly transitions
	 */
	public int getNOfFlyFrames() {
		return nOfFlyFrames;
	}

	/**
	 * @param frames the number of frames used for the fly transitions
	 */
	public void setNOfFlyFrames(int frames) {
		nOfFlyFrames = frames;
	}

	public void setInterpolator(FloatInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	public FloatInterpolator getInterpolator() {
		return interpolator;
	}

	public JMenuItem[] getMenuEntries() {
		return null;
	}

	public JMenu[] getMenus() {
		return new JMenu[] { menu };
	}

	@Override
	public void beforeDisplay(ViaDrawer drawer) {
	}

	public void removeAllViews() {
		views.clear();
		sendViewsChangeNotification();
		rebuildViewsMenus();
	}

	/**
	 * Returns the live list, so changes made through it notify no listener and rebuild no menu.
	 */
	public List<View> getViews() {
		return views;
	}

	/**
	 * Linear search by exact name that returns the first match, or null when none matches.
	 */
	public View getView(String name) {
		for (View v : views) {
			if (v.name.equals(name)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public void afterDisplay(ViaDrawer drawer) {
	}

	@Override
	public void save(SaveHelper saveHelper) {
		// Each view goes into a child group named by its index ("0", "1", ...); load reads every
		// child group whatever its name.
		int cnt = 0;
		for (View v : views) {
			final Group g = saveHelper.getConfigGroup().addGroup(Integer.toString(cnt));
			g.addParam("name", v.name);
			g.addParam("x", Double.toString(v.visRect.getX()));
			g.addParam("y", Double.toString(v.visRect.getY()));
			g.addParam("width", Double.toString(v.visRect.getWidth()));
			g.addParam("height", Double.toString(v.visRect.getHeight()));
			g.addParam("angle", Float.toString(v.angle));
			g.addParam("frames", Integer.toString(v.getFrameCount()));
			cnt++;
		}
		saveHelper.getConfigGroup().addParam("nOfFrames", Integer.toString(nOfFlyFrames));
		// Stores the fully qualified name; load compares only the part after the last dot.
		saveHelper.getConfigGroup().addParam("behavior", interpolator.getClass().getName());
	}

	@Override
	public void load(LoadHelper loadHelper) {
		// Loaded views are appended to the current list, which is not cleared first; each loadView
		// call notifies and rebuilds on its own.
		for (Element e : loadHelper.getConfigGroup().getAllElements()) {
			if (e instanceof Group) {
				final Group g = (Group) e;

				loadView(g);
			}
		}
		if (loadHelper.getConfigGroup().getParamValue("nOfFrames") != null) {
			nOfFlyFrames = Integer.parseInt(loadHelper.getConfigGroup().getParamValue("nOfFrames"));
		}
		final String behavior = loadHelper.getConfigGroup().getParamValue("behavior");
		if (behavior != null) {
			// the behavior is saved as a fully qualified class name
			final String simpleName = behavior.substring(behavior.lastIndexOf('.') + 1);
			// For a name ending in ".LinearInterpolator" the simple name is "LinearInterpolator";
			// a name without a dot is used whole, because lastIndexOf gives -1 and -1 + 1 is 0.
			// Any other name keeps the current interpolator.
			if ("LinearInterpolator".equals(simpleName)) {
				interpolator = new LinearInterpolator();
			} else if ("EaseInEaseOutInterpolator".equals(simpleName)) {
				interpolator = new EaseInEaseOutInterpolator();
			}
		}
		rebuildViewsMenus();
		sendViewsChangeNotification();
	}

	/**
	 * @param g the group holding the parameters of the view
	 */
	public void loadView(Group g) {
		final String name = g.getParamValue("name");
		// A missing x, y, width or height makes parseDouble throw, and the view is not added.
		final double x = Double.parseDouble(g.getParamValue("x"));
		final double y = Double.parseDouble(g.getParamValue("y"));
		final double width = Double.parseDouble(g.getParamValue("width"));
		final double height = Double.parseDouble(g.getParamValue("height"));
		final String angleString = g.getParamValue("angle");
		final View view;
		// Groups without an angle get 0.
		if (angleString != null) {
			final float angle = Float.parseFloat(g.getParamValue("angle"));
			view = addView(name, new Rectangle2D.Double(x, y, width, height), angle);
		} else {
			view = addView(name, new Rectangle2D.Double(x, y, width, height), 0.0f);
		}
		// A missing frame count defaults to "0", which the fly action treats as "use
		// nOfFlyFrames".
		final String frames = g.getParamValue("frames", "0");
		view.setFrameCount(Integer.parseInt(frames));
	}

	@Override
	public void reset() {
		removeAllViews();
	}

	/**
	 * Empties both submenus, then adds one item per view in list order, and each item's listener
	 * keeps that view; the items therefore reflect the list only as of the last rebuild.
	 */
	void rebuildViewsMenus() {
		jumpToMenu.removeAll();
		flyToMenu.removeAll();
		for (final View v : views) {
			final View vv = v;
			JMenuItem jumpTo = new JMenuItem(v.name);
			jumpTo.addActionListener(e -> {
				// Passes the two corners (x, y) and (x + width, y + height) together with the
				// stored angle.
				model.getView().zoomTo(vv.visRect.getX(), vv.visRect.getY(),
						vv.visRect.getX() + vv.visRect.getWidth(), vv.visRect.getY() + vv.visRect.getHeight(),
						vv.angle);
			});
			jumpToMenu.add(jumpTo);

			JMenuItem flyTo = new JMenuItem(v.name);

			flyTo.addActionListener(e -> {
				int frameCount = vv.getFrameCount();
				// For example, with the default of 60 a view whose frame count is 0 flies over 60
				// frames, while a view with 30 uses 30. Both the default and the interpolator are
				// read at click time, so setter changes apply to existing items.
				if (frameCount <= 0) {
					frameCount = nOfFlyFrames;
				}
				model.getView().flyTo(vv.visRect.getMinX(), vv.visRect.getMinY(), vv.visRect.getMaxX(),
						vv.visRect.getMaxY(), vv.angle, frameCount, interpolator);
				model.getView().requestRedraw();
			});
			flyToMenu.add(flyTo);
		}
	}

	public final void addViewChangeListener(ViewsChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	/**
	 * Calls the listeners in the order they were registered, on the caller's thread.
	 */
	private void sendViewsChangeNotification() {
		for (ViewsChangeListener l : changeListeners) {
			l.viewsChanged();
		}
	}

	/**
	 * Listener notified whenever the list of views changes.
	 */
	static interface ViewsChangeListener {
		public void viewsChanged();
	}
}
