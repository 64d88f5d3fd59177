/*
 * Lets the user pick an aggregation factory and a grid size for the layer. prepare fills the combo
 * box from the registry and the field from the layer's display settings, so it should run before
 * each showing. The grid size row is enabled only while a grid based style is selected. OK writes
 * the style name and the grid size into the layer's display settings and requests a redraw, while
 * Cancel only hides the dialog.
 */
package com.welrania.via.extensions.aggregator.layer.zonesSettings;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;

import java.awt.Frame;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Chooses the zone style (one of the registered aggregation factories) and the grid size of grid
 * styles; OK hands them to the layer, which creates the zones anew.
 */
public class ZonesSettingsDialog extends EscapeDialog {
	private static final long serialVersionUID = 1L;

	private final AggregatorLayer layer;
	private final ViaModel model;
	/**
	 * Holds the factory objects themselves; the renderer shows their names.
	 */
	private final JComboBox<AggregationFactory> styleChooser = new JComboBox<>();
	private final DecimalField gridSizeField;
	private final JLabel lblGridSize = new JLabel("Grid size:");

	public ZonesSettingsDialog(Frame owner, AggregatorLayer layer, ViaModel model) {
		super(owner);
		setTitle("Zones");
		this.layer = layer;
		this.model = model;
		// Starts from the layer's current grid size; prepare sets it again before each showing.
		gridSizeField = new DecimalField(layer.getDisplaySettingsData().zoneGridSize, 6);
		styleChooser.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object text = value instanceof AggregationFactory ? ((AggregationFactory) value).getName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		// Every selection change, including those made by prepare, updates the enabled state of
		// the grid size row.
		styleChooser.addActionListener(e -> updateGridSizeField());
		JLabel lblStyle = new JLabel("Zone style:");
		JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");

		GroupLayout gl = new GroupLayout(getContentPane());
		gl.setAutoCreateContainerGaps(true);
		gl.setHorizontalGroup(gl.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl.createSequentialGroup()
						.addGroup(gl.createParallelGroup(Alignment.LEADING)
								.addComponent(lblStyle)
								.addComponent(lblGridSize))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(gl.createParallelGroup(Alignment.LEADING)
								.addComponent(styleChooser, 0, 220, Short.MAX_VALUE)
								.addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGroup(gl.createSequentialGroup()
						.addComponent(btnCancel)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnOk)));
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblStyle)
						.addComponent(styleChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(gl.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblGridSize)
						.addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(gl.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel)));
		getContentPane().setLayout(gl);
		setOkButton(btnOk);
		setCancelButton(btnCancel);
		pack();
		// The dialog is centered only when an owner is given.
		if (owner != null) {
			SwingUtils.centerFrameOnParent(this, owner);
		}
	}

	/**
	 * Lists the factories now registered and selects the layer's current style.
	 */
	public void prepare() {
		// Cleared first so that repeated calls do not list the same factory twice.
		styleChooser.removeAllItems();
		for (AggregationFactory factory : model.registry().findAll(AggregationFactory.class)) {
			styleChooser.addItem(factory);
			// Matched by name; with no match, the first factory added stays selected.
			if (factory.getName().equals(layer.getDisplaySettingsData().zoneStyleName)) {
				styleChooser.setSelectedItem(factory);
			}
		}
		gridSizeField.setValue(layer.getDisplaySettingsData().zoneGridSize);
		// Called directly because no selection event fires when nothing is registered or the
		// selection stays the same.
		updateGridSizeField();
	}

	private void updateGridSizeField() {
		AggregationFactory factory = (AggregationFactory) styleChooser.getSelectedItem();
		// An empty selection counts as not grid based, so the row is disabled.
		boolean grid = factory != null && factory.isGridBased();
		lblGridSize.setEnabled(grid);
		gridSizeField.setEnabled(grid);
	}

	@Override
	public void handleOk() {
		// The dialog is hidden before the check, so OK with an empty list closes it and changes
		// nothing.
		setVisible(false);
		AggregationFactory factory = (AggregationFactory) styleChooser.getSelectedItem();
		if (factory == null) {
			return;
		}
		layer.getDisplaySettingsData().zoneStyleName = factory.getName();
		// The grid size is stored even for a style that is not grid based, whose factory ignores
		// it.
		layer.getDisplaySettingsData().zoneGridSize = gridSizeField.getValue();
		// No zones are touched here; the dialog only asks the layer to redraw with the new
		// settings.
		layer.requestRedraw();
	}

	@Override
	public void handleCancel() {
		setVisible(false);
	}
}
