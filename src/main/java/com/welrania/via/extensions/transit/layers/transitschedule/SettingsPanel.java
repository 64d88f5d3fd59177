/*
 * Builds the schedule layer's settings strip: a size slider and a lock checkbox that edit stop
 * display size, a gear button that opens the setup dialog, two map buttons registered with the
 * model, and a data load panel that loads the layer's events dataset. The slider and checkbox
 * write straight into the layer's display settings object and then request a redraw, so that
 * object is state shared between this panel and the layer's drawing. updateForm goes the other way
 * and copies the stored settings back into the controls. Listeners are attached only in
 * setupComponents, which the constructor calls last.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.transit.queries.router.TransitRouterQuery;
import com.welrania.via.extensions.transit.queries.transitQuery.TransitQuery;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.QueryHandler;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Class for command panel of Layer.
 */
class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final TransitScheduleLayer layer;

	private final JSlider stopSizeSlider;
	private final JCheckBox stopZoomCheckbox;

	final DataLoadPanel dataLoadPanel;

	public SettingsPanel(final TransitScheduleLayer layer) {
		this.layer = layer;

		final ViaModel model = layer.getModel();

		JLabel lblStopSize = new JLabel("Size");
		// The slider shows five times the stored size, so its range 0..100 covers sizes 0 to 20; a
		// size of 2.5 starts the slider at 12 (12.5 truncated). The slider's range model rejects a
		// starting value outside 0..100, so stopGlobalSize must lie between 0 and 20 when the
		// panel is built.
		this.stopSizeSlider = new JSlider(0, 100, (int)(this.layer.displaySettingsData.stopGlobalSize * 5.0f));
		stopSizeSlider.setName("Stop size");
		stopSizeSlider.setPreferredSize(new Dimension(150, 25));
		stopSizeSlider.setOpaque(false);
		this.stopZoomCheckbox = new JCheckBox("Lock size relative to zoom");
		stopZoomCheckbox.setSelected(this.layer.getDisplaySettingsData().stopAbsoluteSize);
		stopZoomCheckbox.setOpaque(false);
		JButton setupButton = new JIconButton(DefaultViaIcons.GEAR_24);
		setupButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				new TransitSetupDialog(layer).show();
			}
		});
		// The panel, slider and checkbox are all non-opaque, so the parent container's background
		// shows through.
		setOpaque(false);

		// query button, so that user can identify stops by clicking on them
		JButton queryButton = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/stopquery_24.png"));
		queryButton.setToolTipText("Identify stops by clicking on them");
		queryButton.setUI(new SmallToolbarButtonUI());
		queryButton.setBorder(new EmptyBorder(2,2,2,2));
		// The stop query handler is wrapped in a mouse handler that allows dragging, and
		// registering the button with the model's registry ties it to that handler.
		final QueryHandler queryHandler = new TransitQuery(layer, model);
		final DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
		qml.setAllowDrag(true);
		model.registry().register(new QueryMouseButton(qml, queryButton));

		// router button, so that user can calculate a pt route by dragging a line
		JButton routerButton = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/transitRouter_32.png"));
		routerButton.setToolTipText("Calculate pt route");
		routerButton.setUI(new SmallToolbarButtonUI());
		routerButton.setBorder(new EmptyBorder(2,2,2,2));
		final QueryHandler routerQueryHandler = new TransitRouterQuery(model);
		final DefaultQueryMouseHandler rqml = new DefaultQueryMouseHandler(model, routerQueryHandler);
		rqml.setAllowDrag(true);
		// The router handler is set up like the stop query, except that it uses the LINE drag
		// mode.
		rqml.setDragMode(DefaultQueryMouseHandler.DragMode.LINE);
		model.registry().register(new QueryMouseButton(rqml, routerButton));

		this.dataLoadPanel = new DataLoadPanel();
		// Pressing load in the data load panel only calls load on the layer's events dataset; this
		// panel does nothing else in response.
		dataLoadPanel.addLoadActionListener(e -> layer.eventsDataset.load());

		// The horizontal layout has three rows: label, slider and gear button; then the checkbox,
		// with a stretchable gap that pushes the router and query buttons to the right edge; then
		// the data load panel across the full width.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
								.addComponent(lblStopSize, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(stopSizeSlider, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(setupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
								.addComponent(stopZoomCheckbox)
								.addPreferredGap(ComponentPlacement.UNRELATED, 1, Short.MAX_VALUE)
								.addComponent(routerButton)
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(queryButton))
						.addComponent(dataLoadPanel))
				.addContainerGap());
		// Rows are centred vertically, and only the data load panel can grow in height, up to
		// Short.MAX_VALUE.
		groupLayout.setVerticalGroup(
				groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblStopSize)
						.addComponent(stopSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(setupButton))
						.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
								.addComponent(stopZoomCheckbox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(routerButton)
								.addComponent(queryButton))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(dataLoadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addContainerGap());
		setLayout(groupLayout);
		setupComponents();
	}

	private void setupComponents() {
		// This sets the slider's starting enabled state, because the checkbox listener below runs
		// only when the checkbox changes.
		this.stopSizeSlider.setEnabled(!this.stopZoomCheckbox.isSelected());
		// Runs on every change of the slider value, including changes made by updateForm. The
		// stored size becomes the value divided by five, so a value of 12 stores 2.4.
		this.stopSizeSlider.addChangeListener(e -> {
			this.layer.getDisplaySettingsData().stopGlobalSize = stopSizeSlider.getValue() / 5.0f;
			this.layer.requestRedraw();
		});

		// Fires both on user clicks and when updateForm changes the selection, so the scale factor
		// is recomputed in either case.
		this.stopZoomCheckbox.addItemListener(e -> {
			updateStopZoomLocked();
			this.layer.requestRedraw();
		});
	}

	private void updateStopZoomLocked() {
		if (this.stopZoomCheckbox.isSelected()) {
			this.stopSizeSlider.setEnabled(false);
			// The scale factor is the inverse of the zoom at the moment the lock is turned on;
			// zoom 4 gives 0.25. Later zoom changes do not update it here, and a zoom of 0 gives
			// float Infinity, not an exception.
			float zoomLevel = this.layer.getModel().getView().getZoomLevel();
			this.layer.getDisplaySettingsData().stopSizeScaleFactor = 1.0f / zoomLevel;
		} else {
			this.stopSizeSlider.setEnabled(true);
			this.layer.getDisplaySettingsData().stopSizeScaleFactor = 1.0f;
		}

		this.layer.getDisplaySettingsData().stopAbsoluteSize = this.stopZoomCheckbox.isSelected();
	}

	/**
	 * Copies the stored settings into the controls. Because both listeners fire when a value
	 * changes, the stored size is then rewritten as the truncated slider value divided by five:
	 * 2.33 becomes slider 11, which is stored back as 2.2.
	 */
	void updateForm() {
		stopZoomCheckbox.setSelected(layer.getDisplaySettingsData().stopAbsoluteSize);
		stopSizeSlider.setValue((int) (this.layer.getDisplaySettingsData().stopGlobalSize * 5.0f));

		// This explicit update is needed when setSelected leaves the checkbox state unchanged,
		// because then no item event fires.
		if (stopZoomCheckbox.isSelected()) {
			stopSizeSlider.setEnabled(false);
		} else {
			stopSizeSlider.setEnabled(true);
		}
	}
}
