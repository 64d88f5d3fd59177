/*
 * Builds a two-row panel that lets the user pick one of the shared temporary coordinates to
 * display and a target coordinate system. The coordinate combo box is filled from an observable
 * list and kept in step with it by a change listener, so additions and removals made elsewhere
 * also appear here. Callers read the choices back through getSelectedCoordinateUuid and
 * getTargetCrs, and call dispose to pass disposal on to the CRS chooser.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.utils.collections.ObservableList;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.layer.setup.SetupCoordinatesPanel.TemporaryCoordinateInfo;
import com.welrania.via.gui.CrsComboBox;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class CoordinateOptions extends JPanel {
	private final JComboBox<TemporaryCoordinateInfo> coordChooser;
	private final CrsComboBox targetCrsChooser;

	/**
	 * Create the panel.
	 */
	public CoordinateOptions(final ViaModel model, final ObservableList<TemporaryCoordinateInfo> temporaryCoordinates,
			final XyCoordinateInfo shownCoordinate, final Preferences.KnownCrs targetCrs) {
		this.setOpaque(false);

		final JLabel lblCoordinateToDisplay = new JLabel("Coordinate to display:");

		coordChooser = new JComboBox<>();

		final JLabel lblTargetCrs = new JLabel("Target Coordinate System:");

		targetCrsChooser = new CrsComboBox(model, true);
		final GroupLayout groupLayout = new GroupLayout(this);
		// Each row is a label followed by a chooser held at a fixed preferred width of 192. The
		// trailing gap, with a minimum of 1 and no maximum, takes up any extra width, so the
		// choosers keep their size when the panel widens.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addComponent(lblCoordinateToDisplay).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(coordChooser, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(1, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(lblTargetCrs)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(targetCrsChooser, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(1, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblCoordinateToDisplay)
						.addComponent(coordChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblTargetCrs).addComponent(
						targetCrsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addContainerGap()));
		this.setLayout(groupLayout);

		this.setupComponents(temporaryCoordinates, shownCoordinate, targetCrs);
	}

	private void setupComponents(final ObservableList<TemporaryCoordinateInfo> temporaryCoordinates, final XyCoordinateInfo shownCoordinate, final Preferences.KnownCrs targetCrs) {
		// Registered before the initial fill. Added items are appended and removed ones are taken
		// out by equality. Changes to existing items only need a repaint, because the combo box
		// holds the same objects and just has to refresh how they are shown.
		temporaryCoordinates.addChangeListener(listChangeEvent -> {
            for(final TemporaryCoordinateInfo t: listChangeEvent.added){
                coordChooser.addItem(t);
            }
            for(final TemporaryCoordinateInfo t: listChangeEvent.removed){
                coordChooser.removeItem(t);
            }
            if(!listChangeEvent.changed.isEmpty()){
                coordChooser.repaint();
            }
        });
		// add all own coordinates
		for (final TemporaryCoordinateInfo t : temporaryCoordinates.getElements()) {
			coordChooser.addItem(t);

			// select the coordinate to display
			if (shownCoordinate != null && t.uuid.equals(shownCoordinate.uuid)) {
				this.coordChooser.setSelectedItem(t);
			}
		}

		// Requires at least one coordinate in the list, because selecting index 0 in an empty
		// combo box throws IllegalArgumentException.
		if (shownCoordinate == null) {
			this.coordChooser.setSelectedIndex(0);
		}

		this.targetCrsChooser.setCrs(targetCrs);
	}

	public String getSelectedCoordinateUuid() {
		final TemporaryCoordinateInfo info = (TemporaryCoordinateInfo) this.coordChooser.getSelectedItem();
		// Null when nothing is selected, for example when the list is empty.
		return info == null ? null : info.uuid;
	}

	public void dispose() {
		targetCrsChooser.dispose();
	}

	public Preferences.KnownCrs getTargetCrs() {
		return this.targetCrsChooser.getCrs();
	}
}
