/*
 * Builds the settings panel of the vehicles-at-stop layer: a size slider, a color button, a symbol
 * chooser and a data-load panel, laid out with GroupLayout. The color and symbol controls write
 * into the layer at once, while the slider only asks for a redraw and its value is read back
 * through getCarSize. The symbol chooser lists the icon of every VehiclePainter found in the
 * registry and maps each icon back to its painter. setVehiclePainter, setCarSize and setColor let
 * the layer push its state into the controls.
 */
package com.welrania.via.extensions.transit.layers.ptvehatstop;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.layers.vehicles.VehiclePainter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final VehAtStopLayer layer;

	private final ColorButton colorButton;

	private final JSlider carSizeSlider;

	private final JComboBox<Icon> symbolChooser;

	final DataLoadPanel dataLoadPanel;

	/**
	 * Maps each chooser icon to its painter; an icon shared by two painters keeps only the last
	 * one found, though both entries are added to the chooser.
	 */
	private Map<Icon, VehiclePainter> knownPainters = new HashMap<Icon, VehiclePainter>();


 	/**
 	 * Builds every control from the layer's current state, so carSize, color and the registry's
 	 * painters must be in place first; carSize times ten must lie in 0..200, e.g. 5.0 starts the
 	 * slider at 50.
 	 */
 	public SettingsPanel(final VehAtStopLayer layer) {
		this.layer = layer;

		/*
		 * car size slider
		 */
		carSizeSlider = new JSlider(0, 200, (int) (this.layer.carSize*10));
		carSizeSlider.setPreferredSize(new Dimension(150, 25));
		carSizeSlider.setOpaque(false);
		carSizeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// Nothing is stored here; the value is read back through getCarSize.
				SettingsPanel.this.layer.getModel().requestRedraw();
			}
		});

		/*
		 * Vehicle color
		 */
		this.colorButton = new ColorButton("Vehicles", this.layer.color, true);
		this.colorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Copies the button's color into the layer before the redraw, so the repaint uses
				// it.
				SettingsPanel.this.layer.color = SettingsPanel.this.colorButton.getColor();
				SettingsPanel.this.layer.getModel().requestRedraw();
			}
		});

		this.symbolChooser = new JComboBox<Icon>();
		// The first icon added becomes the initial selection, but the layer is not told, because
		// the chooser's listener is attached only at the end of the constructor.
		for(VehiclePainter p : this.layer.getModel().registry().findAll(VehiclePainter.class)) {
			this.knownPainters.put(p.getIcon(), p);
			this.symbolChooser.addItem(p.getIcon());
		}

		/*
		 * data loading
		 */
		this.dataLoadPanel = new DataLoadPanel();
		this.dataLoadPanel.addLoadActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Loading is skipped while the layer has no events data set.
				if (SettingsPanel.this.layer.eventsDataSet != null) {
					SettingsPanel.this.layer.eventsDataSet.load();
				}
			}
		});

		setOpaque(false);
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, the symbol chooser (60 px), the stretchable slider and the color button
		// (60 px) share one row above the full-width load panel.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, 100, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(symbolChooser, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(this.carSizeSlider, GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(this.colorButton, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		// Vertically, the three controls are centred in one row, followed by the load panel at its
		// preferred height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER, false)
						.addComponent(this.colorButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(symbolChooser)
						.addComponent(this.carSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(this.dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		setLayout(groupLayout);

		this.symbolChooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Looks up the painter behind the chosen icon and hands it to the layer.
                Object item = symbolChooser.getSelectedItem();
                VehiclePainter painter = knownPainters.get(item);
                layer.setVehiclePainter(painter);
            }
        });
	}

	int getCarSize() {
		// Returns the raw slider value on the 0..200 scale, not divided back by ten.
		return this.carSizeSlider.getValue();
	}

	void setCarSize(final int value) {
		// When the value changes, the change listener fires and requests a redraw.
		this.carSizeSlider.setValue(value);
	}

	void setColor(final int color) {
		this.colorButton.setColor(color);
	}

	void setVehiclePainter(VehiclePainter painter) {
	    // Matches painters by identity; selecting the icon may fire the chooser's listener, which
	    // passes the painter back to the layer. An unknown painter leaves the selection as it is,
	    // and if several icons map to it, the last one in the map's iteration order wins.
	    for(Map.Entry<Icon, VehiclePainter> e : knownPainters.entrySet()) {
	        if(e.getValue() == painter) {
	            symbolChooser.setSelectedItem(e.getKey());
	        }
	    }
	}
}
