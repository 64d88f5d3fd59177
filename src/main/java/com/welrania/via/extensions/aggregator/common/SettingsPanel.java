/*
 * Builds the control strip for an aggregator layer: a Setup button that opens the layer's setup
 * dialog, a query button wired into the model's mouse handling, and two small labels. updateForm
 * reads the zone style from the layer's display settings and runs once at the end of construction.
 * setInfoLabel lets other code replace the info text, which starts as "no data loaded".
 */
package com.welrania.via.extensions.aggregator.common;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.aggregator.data.GridAggregation;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.QueryHandler;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXLabel;

/**
 * Control strip of an aggregator layer: the setup dialog, the zone query and a line on the zone
 * style and the loaded data.
 */
public class SettingsPanel<L extends AbstractAggregatorLayer<?>> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final L layer;
	private final JLabel lblZones;
	private final JXLabel lblInfo;

	public SettingsPanel(L layer, QueryHandler queryHandler) {
		this.layer = layer;
		ViaModel model = layer.getModel();

		JButton btnSetup = new JButton("Setup\u2026");
		btnSetup.addActionListener(e -> layer.getAggregatorSetupDialog().show());

		JButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText(queryHandler.getName());
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		// The query button works through a DefaultQueryMouseHandler on the given query handler
		// with dragging turned off, and the pair is registered as a QueryMouseButton in the
		// model's registry.
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
		qml.setAllowDrag(false);
		model.registry().register(new QueryMouseButton(qml, btnQuery));

		lblZones = new JLabel();
		lblZones.setFont(UIManager.getFont("ToolTip.font"));
		lblInfo = new JXLabel("no data loaded");
		// Line wrapping lets a long info text grow downwards instead of widening the strip.
		lblInfo.setLineWrap(true);
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));

		GroupLayout groupLayout = new GroupLayout(this);
		// The gap between the two buttons may stretch without limit, which pushes the query button
		// to the right edge; the info label prefers 100 pixels of width but may grow.
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(btnSetup)
								.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
								.addComponent(btnQuery))
						.addComponent(lblZones)
						.addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
				.addContainerGap());
		// Vertically the buttons share one centred row, and the info label is held at its
		// preferred height, which with wrapping follows its text.
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(btnSetup)
						.addComponent(btnQuery))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(lblZones)
				.addComponent(lblInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap());
		setLayout(groupLayout);
		updateForm();
	}

	public void setInfoLabel(String text) {
		lblInfo.setText(text);
	}

	/**
	 * Shows the zone style of the layer's settings, e.g. after a configuration was loaded.
	 */
	public void updateForm() {
		String style = layer.getDisplaySettingsData().zoneStyleName;
		// With no style set the zones line is empty; grid aggregations also show the cell size, so
		// style S with size 500.0 reads "Zones: S, 500.0".
		if (style == null) {
			lblZones.setText("");
		} else if (layer.getAggregation() instanceof GridAggregation) {
			lblZones.setText("Zones: " + style + ", " + layer.getDisplaySettingsData().zoneGridSize);
		} else {
			lblZones.setText("Zones: " + style);
		}
	}
}
