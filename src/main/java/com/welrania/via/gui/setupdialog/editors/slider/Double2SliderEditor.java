/*
 * Empty panel whose constructor adds no components and sets nothing.
 */
package com.welrania.via.gui.setupdialog.editors.slider;

import javax.swing.JPanel;

public class Double2SliderEditor extends JPanel {

	/**
	 * Create the panel.
	 */
	public Double2SliderEditor() {

	}
}
