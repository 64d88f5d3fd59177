/*
 * Swing control panel for the facilities layer, with a size slider, a setup button that opens the
 * setup dialog, and two query buttons (identify facilities, and select facility analysis) whose
 * mouse handlers are registered with the model's registry. The slider works on a logarithmic
 * scale: slider value v stands for scale 2^(v / 5.5 - 10), and the constructor applies the inverse
 * to place the slider at the current scale. The listeners write straight into
 * layer.displaySettingsData and then request a redraw; the display visitors read these settings
 * when they are constructed.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.facilities.IdentifyFacilityQuery;
import com.welrania.via.queries.spider.SelectFacilityAnalysisQuery;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final FacilitiesLayerImpl layer;
	private final JIconButton btnSetup;
	private final JSlider scaleSlider;
	private final QueryMouseButton queryButton;
	private final QueryMouseButton spiderQueryButton;
	private final JIconButton btnSpiderQuery;

	SettingsPanel(final FacilitiesLayerImpl layer) {
		this.layer = layer;
		ViaModel  model = layer.getModel();

		btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);

		JLabel lblSize = new JLabel("Size");

		// Initial position is (log2(scale) + 10) * 5.5, truncated to int, so scale 1 gives 55.
		// JSlider rejects a value outside 0..100, so the stored scale must lie between 2^-10 and
		// about 2^8.18. Because the change listener is only added later, in setupComponents, this
		// initial placement does not write a truncated scale back.
		scaleSlider = new JSlider(0, 100, (int)((Math.log(layer.displaySettingsData.scale) / Math.log(2.0) + 10) * 5.5));
		scaleSlider.setOpaque(false);

		JIconButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
		btnQuery.setToolTipText("Identify facilities by clicking on them");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		// The identify handler allows dragging, while the facility analysis handler below does
		// not.
		IdentifyFacilityQuery queryHandler = new IdentifyFacilityQuery(model, this.layer);
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
		qml.setAllowDrag(true);
		queryButton = new QueryMouseButton(qml, btnQuery);
		model.registry().register(queryButton);

		btnSpiderQuery = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/sfaquery_24.png"));
		btnSpiderQuery.setToolTipText("Select Facility Analysis");
		btnSpiderQuery.setUI(new SmallToolbarButtonUI());
		btnSpiderQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		NetworkLayer networkLayer = layer.getNetworkLayer();
		// Without a network layer the analysis button starts disabled, but its query handler is
		// still built with the null network layer.
		if (networkLayer == null) {
			btnSpiderQuery.setEnabled(false);
		}
		SelectFacilityAnalysisQuery spiderQueryHandler = new SelectFacilityAnalysisQuery(model, this.layer, networkLayer);
		DefaultQueryMouseHandler spiderQml = new DefaultQueryMouseHandler(model, spiderQueryHandler);
		spiderQml.setAllowDrag(false);
		spiderQueryButton = new QueryMouseButton(spiderQml, btnSpiderQuery);
		model.registry().register(spiderQueryButton);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnSpiderQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnQuery))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblSize)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(scaleSlider, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblSize)
						.addComponent(scaleSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnSpiderQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addContainerGap())
		);
		setLayout(groupLayout);

		setupComponents();
	}

	/**
	 * Returns the raw slider position (0..100), not the scale; setRawScaleValue takes the same
	 * units.
	 */
	int getRawScaleValue() {
		int val = scaleSlider.getValue();
		return val;
	}

	/**
	 * When the value actually changes, JSlider notifies the change listener, which recomputes the
	 * layer scale and requests a redraw.
	 */
	void setRawScaleValue(int value) {
		scaleSlider.setValue(value);
	}

	/**
	 * Scans all agents on a new thread and enables the button only if the plans contain at least
	 * one Activity and at least one Leg, possibly in different agents. The scan stops as soon as
	 * both have been seen.
	 */
	private void checkDataAvailability(final JIconButton btnSpiderQuery) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hasActivities = false;
				boolean hasTrips = false;
				for (Agent agent : layer.getScenario().agents().values()) {
					for (PlanElement te : agent.getPlanElements()) {
						if (te instanceof Activity) {
							hasActivities = true;
						}
						if (te instanceof Leg) {
							hasTrips = true;
						}
					}
					if (hasActivities && hasTrips) {
						break;
					}
				}
				btnSpiderQuery.setEnabled(hasActivities && hasTrips);
			}
		}).start();
	}

	private void setupComponents() {
		ColorChooserMenu cm = new ColorChooserMenu("Facilities", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColorChooserMenu m = (ColorChooserMenu)e.getSource();
				// The chosen color is converted to an int and stored as the fixed facility color,
				// and a redraw follows so the change becomes visible.
				layer.displaySettingsData.facilityColorGroup.colorFixed = ColorUtils.color2int(m.getColor());
				layer.getModel().getView().requestRedraw();
			}
		});


		btnSetup.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A new dialog is built for every click and disposed after showDialog returns.
				FacilitiesSetupDialog dialog = new FacilitiesSetupDialog(layer);
				dialog.showDialog().dispose();
			}
		});

		scaleSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int val = ((JSlider)e.getSource()).getValue();
				// log2(this.scale) = val / 5.5 - 10 => this.scale = 2^(val / 5.5 - 10)
				layer.displaySettingsData.scale = (float)Math.pow(2, (val / 5.5f - 10));
				layer.getModel().getView().requestRedraw();
			}
		});

		updateForm();
	}

	/**
	 * Sets the button state directly and does not check for a network layer.
	 */
	public void setSpiderButtonEnabled(boolean value) {
		btnSpiderQuery.setEnabled(value);
	}

	public void updateForm() {
	}
}
