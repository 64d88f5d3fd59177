/*
 * A small toolbar panel for the households layer with a scale slider, an identify button and a
 * setup button. The identify button wraps a HouseholdQuery in a drag-enabled
 * DefaultQueryMouseHandler and is registered in the model registry; dispose() removes it again.
 * The slider writes the symbol scale straight into the layer's display settings and asks for a
 * redraw. The setup button builds a fresh HouseholdsSetupDialog on each click.
 */
package com.welrania.via.layers.households;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.layers.households.query.HouseholdQuery;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

class SettingsPanel extends JPanel {

	private final HouseholdsLayer layer;
	private final JIconButton btnSetup;
	private final JIconButton btnQuery;
	private final JSlider sizeSlider;
	/**
	 * This field holds the exact instance that was registered, so that dispose() can remove that
	 * same object from the registry.
	 */
	private QueryMouseButton queryButton;

	public SettingsPanel(HouseholdsLayer layer) {
		this.layer = layer;

		btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);

		ViaModel model = layer.getModel();
		this.btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		this.btnQuery.setToolTipText("Identify Households");
		this.btnQuery.setUI(new SmallToolbarButtonUI());
		this.btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		HouseholdQuery queryhandler = new HouseholdQuery(model, layer);
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryhandler);
		qml.setAllowDrag(true);
		this.queryButton = new QueryMouseButton(qml, this.btnQuery);
		// This registration lasts until dispose() removes it; without that call the registry keeps
		// this panel's button.
		model.registry().register(this.queryButton);

		// The slider works in hundredths of the scale: a scale of 1.25 starts at 125, and the int
		// cast truncates, so 1.257 also gives 125.
		this.sizeSlider = new JSlider(0, 500, (int) (layer.displaySettingsData.scale * 100));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(sizeSlider, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnQuery)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnSetup)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(sizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(btnSetup)
							.addComponent(btnQuery)))
					.addContainerGap())
		);
		this.setLayout(groupLayout);

		setupComponents();
	}

	void dispose() {
		this.layer.getModel().registry().remove(this.queryButton);
	}

	private void setupComponents() {
		// Each click builds a new dialog seeded from the current settings and disposes it as soon
		// as showDialog returns.
		btnSetup.addActionListener(e -> new HouseholdsSetupDialog(layer).showDialog().dispose());

		sizeSlider.addChangeListener(e -> {
			// The float divisor keeps the fraction: a value of 250 gives 2.5, whereas integer
			// division would give 2.
			layer.displaySettingsData.scale = sizeSlider.getValue() / 100f;
			// The scale is changed in place, so the map redraws live while the slider is dragged,
			// without going through dataChanged().
			layer.getModel().requestRedraw();
		});
	}
}
