/*
 * Edits the dataset's coordinate definitions as a scrolling list of panels, one per coordinate
 * below a header, with a button that appends a blank one. Alongside the panels it keeps an
 * observable list of uuid-and-name records. Entries are added, renamed and removed as panels
 * change, so listeners on getTemporaryCoordinates can follow along. Nothing reaches the dataset
 * until apply, which writes every panel back, adds new coordinates and removes those whose panels
 * were deleted; dispose releases the panels.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.utils.collections.ObservableList;
import com.welrania.utils.swing.lists.JPanelList;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class SetupCoordinatesPanel extends VariantPanel {
	
	/**
	 * Uuid and current display name of one coordinate panel, including panels not yet applied to
	 * the dataset; toString returns the name so combo boxes and lists display it.
	 */
	static class TemporaryCoordinateInfo {
		final String uuid;
		String name;
		
		TemporaryCoordinateInfo(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private final XyDataset dataset;
	private JScrollPane scrollPane;
	private JButton btnAdd;
	private JPanelList list;
	/**
	 * Gets one record per CoordinatePanel in the order the panels are added, matched to panels by
	 * uuid.
	 */
	private ObservableList<TemporaryCoordinateInfo> temporaryCoordinates = new ObservableList<>();

	public SetupCoordinatesPanel(XyDataset dataset, ViaModel model) {
		super();
		this.dataset = dataset;
		
		scrollPane = new JScrollPane();
		
		btnAdd = new JButton("Add Coordinate");
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnAdd)
							.addPreferredGap(ComponentPlacement.RELATED)))
		));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnAdd))
		));

		setLayout(groupLayout);
		
		setupComponents(model);
	}

	private void setupComponents(ViaModel model) {
		list = new JPanelList();
		list.getComponent().setOpaque(false);
		scrollPane.setViewportView(list.getComponent());
		// The header is the first item, which is why later loops skip items that are not a
		// CoordinatePanel.
		list.addItem(new HeaderPanel());
		
		for (XyCoordinateInfo coordInfo : dataset.getCoordinateInfos()) {
			CoordinatePanel panel = new CoordinatePanel(dataset, coordInfo, model, this::deleteCoordinate);
			setupCoordinatePanel(panel);
			list.addItem(panel);
			temporaryCoordinates.add(new TemporaryCoordinateInfo(coordInfo.uuid, coordInfo.name));
		}
		

		btnAdd.addActionListener(e -> {
			// A null coordinate info marks a panel whose coordinate is not yet in the dataset;
			// apply later adds it and hands the panel the new info.
			CoordinatePanel panel = new CoordinatePanel(dataset, null, model, this::deleteCoordinate);
			setupCoordinatePanel(panel);
			list.addItem(panel);
			temporaryCoordinates.add(new TemporaryCoordinateInfo(panel.getUuid(), panel.getCoordinateName()));
		});
		
	}

	private void deleteCoordinate(String uuid) {
		// the last remaining coordinate cannot be deleted
		if (temporaryCoordinates.size() == 1) {
			return;
		}
		
		// Panel and record are looked up separately by uuid; the panel is removed and disposed
		// only if one was found.
		CoordinatePanel panel = null;
		for (JPanel p : list.getItems()) {
			if (!(p instanceof CoordinatePanel)) {
				continue;
			}
			CoordinatePanel cp = (CoordinatePanel) p;
			if (cp.getUuid().equals(uuid)) {
				panel = cp;
				break;
			}
		}
		TemporaryCoordinateInfo coord = null;
		for (TemporaryCoordinateInfo ci : temporaryCoordinates.getElements()) {
			if (ci.uuid.equals(uuid)) {
				coord = ci;
				break;
			}
		}
		
		if (panel != null) {
			list.removeItem(panel);
			panel.dispose();
		}
		temporaryCoordinates.remove(coord);
	}
	
	private void setupCoordinatePanel(CoordinatePanel panel) {

		panel.addNameChangeListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TemporaryCoordinateInfo info = null;
				String uuid = panel.getUuid();
				for (TemporaryCoordinateInfo t : temporaryCoordinates.getElements()) {
					if (uuid.equals(t.uuid)) {
						info = t;
						break;
					}
				}
				if (info != null) {
					info.name = panel.getCoordinateName();
					// update lets the list's change listeners see the new name on the same record,
					// so other pages can rename their entries without recreating them.
					temporaryCoordinates.update(info);
				}
			}
		});
		
	}

	public ObservableList<TemporaryCoordinateInfo> getTemporaryCoordinates() {
		return temporaryCoordinates;
	}
	
	public void apply() {
		// Copied before any change, so the final loop compares against the coordinates that
		// existed when apply began.
		List<XyCoordinateInfo> existingCoordInfos = new ArrayList<>(dataset.getCoordinateInfos());
		List<String> newUuids = new ArrayList<>();

		for (JPanel panel : list.getItems()) {
			if (panel instanceof CoordinatePanel) {

				CoordinatePanel cp = (CoordinatePanel) panel;
				
				XyCoordinateInfo coordInfo = cp.getCoordinateInfo();
				String uuid = cp.getUuid();
				String name = cp.getCoordinateName();
				String xAttributeName = cp.getXAttribute();
				String yAttributeName = cp.getYAttribute();
				Preferences.KnownCrs crs = cp.getCrs();
				
				int xAttributeIndex = dataset.getAttributeIndex(xAttributeName);
				int yAttributeIndex = dataset.getAttributeIndex(yAttributeName);
				
				XyCoordinateInfo newCoordInfo = new XyCoordinateInfo(uuid, name, xAttributeName, yAttributeName,
						crs, xAttributeIndex, yAttributeIndex);

				// A panel without an info is new: its coordinate is added, and the panel keeps the
				// new info so a second apply replaces it instead of adding it again.
				if (coordInfo == null) {
					dataset.addCoordinateInfo(newCoordInfo);
					cp.setCoordinateInfo(newCoordInfo);
				} else {
					dataset.replaceCoordinateInfo(newCoordInfo);
				}
				
				newUuids.add(uuid);
			}
		}

		// Example: the dataset had A and B, and the panels now show A and a new C; A was replaced
		// and C added above, and B is removed here.
		for (XyCoordinateInfo coordInfo : existingCoordInfos) {
			if (!newUuids.contains(coordInfo.uuid)) {
				dataset.removeCoordinateInfo(coordInfo);
			}
		}
		
	}

	/**
	 * Disposes every coordinate panel; the header is skipped.
	 */
	public void dispose() {
		for (JPanel panel : list.getItems()) {
			if (panel instanceof CoordinatePanel) {
				((CoordinatePanel) panel).dispose();
			}
		}
	}

	@Override
	public String getTitle() {
		return "Coordinates";
	}
}
