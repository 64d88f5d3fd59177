/*
 * Compact control panel of the car counts layer that lays out four display check boxes, a scale
 * factor field, setup, analysis and query buttons and a data load panel, and ties each control to
 * the layer's displaySettingsData. User actions flow one way: a check box click writes its flag
 * and requests a redraw, a scale factor edit goes through setScaleFactor, the buttons open the
 * setup dialog or the analysis window, and the load action loads the events dataset.
 * updateControls runs the other way, copying the current settings back into the controls, and the
 * constructor calls it once after all listeners are attached.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.carcounts.queries.CountsQuery;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

/**
 * Compact layer panel of the car counts layer: which parts are shown, the scale factor applied to
 * the simulated volumes, the setup dialog, the analysis window, the station query, and loading the
 * simulated volumes from the events.
 */
class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final CarCountsLayer layer;

	/**
	 * Each check box mirrors one boolean flag of displaySettingsData: clicks write it in
	 * setupComponents, and updateControls reads it back.
	 */
	final JCheckBox showLinks = new JCheckBox("Links");
	final JCheckBox showCoords = new JCheckBox("Coordinates");
	final JCheckBox showConnections = new JCheckBox("Connectors");
	final JCheckBox showSymbols = new JCheckBox("Symbols");
	/**
	 * Its load action starts loading the layer's events dataset; see setupComponents.
	 */
	final DataLoadPanel dataLoadPanel = new DataLoadPanel();

	private final DecimalField scaleFactorField;
	private final JIconButton btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
	private final JButton btnAnalysis = new JButton("Analysis...");
	private final QueryMouseButton queryButton;

	SettingsPanel(final CarCountsLayer layer) {
		this.layer = layer;
		final ViaModel model = layer.getModel();

		final JLabel lblScaleFactor = new JLabel("Scale factor:");
		// Starts with the layer's current scale factor; later edits reach the layer only through
		// the value-changed listener.
		scaleFactorField = new DecimalField(layer.displaySettingsData.getScaleFactor(), 6);

		final JIconButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText("Identify count stations by clicking on them");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		// Clicks handled while this query mode is active run a CountsQuery on this layer, which
		// identifies count stations as the tooltip states.
		final DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, new CountsQuery(model, layer));
		queryButton = new QueryMouseButton(qml, btnQuery);
		model.registry().register(queryButton);

		// Non-opaque components skip painting their background, so the parent's background shows
		// behind the panel and the check boxes.
		setOpaque(false);
		showLinks.setOpaque(false);
		showCoords.setOpaque(false);
		showConnections.setOpaque(false);
		showSymbols.setOpaque(false);

		final GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally: two check box columns, then a stretchable gap that pushes the setup button
		// to the right edge; below them, label and field, with the analysis and query buttons
		// pushed right; the data load panel spans the full width, never narrower than its
		// preferred width, 100 pixels preferred, growing without limit.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(showLinks)
								.addComponent(showCoords))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(showConnections)
								.addComponent(showSymbols))
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblScaleFactor)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(scaleFactorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnAnalysis)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnQuery))
						.addComponent(dataLoadPanel, GroupLayout.PREFERRED_SIZE, 100, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Vertically: the two check box rows share baselines and are centred against the setup
		// button, then comes the scale factor row, and the data load panel is fixed at its
		// preferred height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(showLinks)
								.addComponent(showConnections))
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(showCoords)
								.addComponent(showSymbols)))
						.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblScaleFactor)
						.addComponent(scaleFactorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAnalysis)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {
		// Only user clicks fire these action listeners; setSelected in updateControls does not, so
		// syncing the controls never writes the flags back or triggers a redraw.
		showLinks.addActionListener(e -> {
			layer.displaySettingsData.showLinks = showLinks.isSelected();
			layer.requestRedraw();
		});
		showCoords.addActionListener(e -> {
			layer.displaySettingsData.showCoords = showCoords.isSelected();
			layer.requestRedraw();
		});
		showConnections.addActionListener(e -> {
			layer.displaySettingsData.showConnections = showConnections.isSelected();
			layer.requestRedraw();
		});
		showSymbols.addActionListener(e -> {
			layer.displaySettingsData.showSymbols = showSymbols.isSelected();
			layer.requestRedraw();
		});
		// setScaleFactor informs the scale factor listeners (analysis window, query results) and
		// redraws.
		scaleFactorField.addValueChangedListener((oldValue, newValue) -> {
			// Skips setScaleFactor when the value already matches, so setting the field to the
			// layer's own value, as updateControls does, notifies no scale factor listeners.
			if (newValue != layer.displaySettingsData.getScaleFactor()) {
				layer.displaySettingsData.setScaleFactor(newValue);
			}
		});
		// A new setup dialog is built on each click.
		btnSetup.addActionListener(e -> new CarCountsSetupDialog(layer).showDialog());
		btnAnalysis.addActionListener(e -> layer.showAnalysisWindow());
		dataLoadPanel.addLoadActionListener(e -> {
			// Without an events dataset the load action does nothing.
			if (layer.eventsDataSet != null) {
				layer.eventsDataSet.load();
			}
		});

		updateControls();
	}

	/**
	 * Shows the current display settings of the layer, e.g. after a style was loaded.
	 */
	void updateControls() {
		final CarCountsDisplaySettingsData data = layer.displaySettingsData;
		showLinks.setSelected(data.showLinks);
		showCoords.setSelected(data.showCoords);
		showConnections.setSelected(data.showConnections);
		showSymbols.setSelected(data.showSymbols);
		// Setting only a differing value leaves the field, and its change listener, untouched when
		// the scale factor is unchanged.
		if (scaleFactorField.getValue() != data.getScaleFactor()) {
			scaleFactorField.setValue(data.getScaleFactor());
		}
	}
}
