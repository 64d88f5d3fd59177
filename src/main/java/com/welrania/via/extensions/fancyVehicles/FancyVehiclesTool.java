/*
 * Holds the user's FancyVehiclePainter styles, keeping the list and the model's registry in step
 * through addPainter and removePainter. The constructor registers a default style, "Fancy 1". save
 * writes each style as a numbered config group. load, given a group, unregisters every current
 * style and rebuilds the list from the config. A menu item opens a setup dialog bound to this
 * tool.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FancyVehiclesTool implements ViaTool {

	private final ViaModel model;

	private final JMenuItem setupDialogMI;

	/**
	 * Created lazily on the first menu click and reused afterwards.
	 */
	private SetupDialog dialog = null;
	
	/**
	 * The same objects that are registered; list order is save order.
	 */
	private final ArrayList<FancyVehiclePainter> styles = new ArrayList<>();

	public FancyVehiclesTool(ViaModel model) {
		this.model = model;

		// create the setupDialog
		setupDialogMI = new JMenuItem("Fancy Vehicle Styles…");
		setupDialogMI.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (dialog == null) {
					dialog = new SetupDialog();
					dialog.bind(FancyVehiclesTool.this);
				}
				
				dialog.setVisible(true);
				// If the dialog is already open, it is brought in front of other windows.
				dialog.toFront();
			}
		});

		// create default style

		FancyVehiclePainter defaultPainter = new FancyVehiclePainter("Fancy 1");
		addPainter(defaultPainter);
		

	}

	@Override
	public JMenuItem[] getMenuEntries() {
		return new JMenuItem[] { setupDialogMI };
	}

	@Override
	public JMenu[] getMenus() {
		return null;
	}

	@Override
	public void beforeDisplay(ViaDrawer drawer) {
	}

	@Override
	public void afterDisplay(ViaDrawer drawer) {
	}

	@Override
	public void save(SaveHelper saveHelper) {
		Group grp = saveHelper.getConfigGroup();
		// Groups are named "1", "2", and so on, counting from 1.
		int idx = 0;
		for (FancyVehiclePainter style : styles) {
			idx++;
			
			Group g = grp.addGroup( Integer.toString(idx));
			g.addParam("name", style.getIdentifier());
			g.addParam("head", Float.toString(style.getHeadWidth()));
			g.addParam("tail", Float.toString(style.getTailWidth()));
			g.addParam("length", Integer.toString(style.getLength()));
			g.addParam("fillOpacity", Integer.toString(style.getFillOpacity()));
			g.addParam("lineOpacity", Integer.toString(style.getLineOpacity()));
		}
	}

	@Override
	public void load(LoadHelper loadHelper) {
		Group grp = loadHelper.getConfigGroup();
		// Without a config group, the current styles stay as they are.
		if (grp != null) {
			for (FancyVehiclePainter painter : styles) {
				// Old painters are unregistered before the list is cleared, so none stay
				// registered.
				model.registry().remove(painter);				
			}
			
			styles.clear();
			
			
			for (Element e : grp.getAllElements()) {
				// Each element is cast to Group. A missing or malformed head, tail or length value
				// makes parsing throw.
				Group g = (Group) e;
				String name = g.getParamValue("name");
				float headWidth = Float.parseFloat(g.getParamValue("head"));
				float tailWidth = Float.parseFloat(g.getParamValue("tail"));
				int length = Integer.parseInt(g.getParamValue("length"));
				
				// These defaults match the painter's own field defaults and apply when a parameter
				// is absent.
				int fillOpacity = 255;
				int lineOpacity = 0;
				
				String value = g.getParamValue("fillOpacity");
				if (value != null) {
					fillOpacity = Integer.parseInt(value);
				}
				value = g.getParamValue("lineOpacity");
				if (value != null) {
					lineOpacity = Integer.parseInt(value);
				}
				
				
				FancyVehiclePainter painter = new FancyVehiclePainter(name);
				// Each geometry setter rebuilds the painter's icon.
				painter.setHeadWidth(headWidth);
				painter.setTailWidth(tailWidth);
				painter.setLength(length);
				painter.setFillOpacity(fillOpacity);
				painter.setLineOpacity(lineOpacity);
				
				addPainter(painter);
			}
		}
	}

	@Override
	public void reset() {

	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<FancyVehiclePainter> getStyles() {
		return styles;
	}

	void addPainter(FancyVehiclePainter painter) {
		styles.add(painter);
		model.registry().register(painter);
	}
	
	void removePainter(FancyVehiclePainter painter) {
		styles.remove(painter);
		model.registry().remove(painter);
	}
}
