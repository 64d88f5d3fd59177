package com.welrania.via.gui.mainWindow;

import com.vlsolutions.swing.docking.DockViewTitleBar;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * DockView (internal class) that uses a label to store text next too "hide/close button"
 */
class InfoLabelDockViewTitleBar extends DockViewTitleBar {
	private static final long serialVersionUID = 1L;
	private final JLabel infoLabel;
	/**
	 * Until finishLayout runs, head components are only collected in the list, not added to the
	 * bar.
	 */
	private boolean finished = false;
	private final List<JComponent> components = new ArrayList<JComponent>();

	/**
	 * Extends default DockViewTitleBar, puts a Dockable's name on the left and some info text
	 * before the close/hide/dock buttons
	 */
	InfoLabelDockViewTitleBar() {
		// Set "DockViewTitleBar" font
		infoLabel = new JLabel("");
		infoLabel.setFont(UIManager.getFont("DockViewTitleBar.titleFont"));
		infoLabel.setBorder(new EmptyBorder(0, 5, 0, 10));
		// The info label is the first head component, so it ends up farthest from the hide button.
		addHeadComponent(infoLabel);
	}

	public void addHeadComponent(JComponent component) {
		components.add(component);
		if (finished) {
			// If all done; put somewhere
			int buttonIndex = getHideButtonIndex();
			add(component, buttonIndex - components.size() + 1);
		}
	}
	
	public void removeHeadComponent(JComponent component) {
		components.remove(component);
		if (finished) {
			remove(component);
		}
		
	}

	private int getHideButtonIndex() {
		for (int i=0; i<getComponentCount(); i++) {
			Component child = getComponent(i);
			if (child == getHideOrDockButton())
				return i;
		}
		// Falls back to 0 when no hide/dock button is present, putting components at the front.
		return 0;
	}
	
	public void finishLayout() {
		// Each component is inserted at the same index, so later ones push earlier ones left while
		// all stay just before the hide button.
		int buttonIndex = getHideButtonIndex();
		for (JComponent c : components) {
			add(c, buttonIndex);
		}
		finished = true;
	}

	public void setInfoText(String info) {
		// Null clears the label instead of showing anything.
		if (info == null) {
			infoLabel.setText("");
		} else {
			infoLabel.setText(info);
		}
	}
}
