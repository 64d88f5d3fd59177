/*
 * Hosts the network export dialog. The user picks an output format (MATSim XML, shape file nodes
 * or links, or GeoJSON) and its options here. On Export it builds and configures the matching
 * NetworkFileExporter, asks for a target file, and keeps the exporter for the caller to fetch
 * through getSelectedNetworkExporter. It does not write the network itself. A change listener
 * keeps the option controls enabled only for the formats that use them. The last directory and
 * format are kept in the preferences under the keys "networkExport" and "networkExport:format", so
 * the next dialog starts where the last export ended.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.CrsChooser;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.geom.Path2D;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class NetworkExportDialog extends EscapeDialog {

	private static final Logger log = LogManager.getLogger(ExportFormat.class);

	/**
	 * Constant names are saved to the preferences with toString and read back with valueOf.
	 * Renaming a constant makes old saved values unreadable, which logs an error and falls back to
	 * MATSim XML.
	 */
	private enum ExportFormat {
		MATSIM_XML, SHP_LINKS, SHP_NODES, GEOJSON
	}

	private final ViaModel model;
	private final NetworkLayerImpl layer;
	/**
	 * Stays null until a file is chosen in handleOk and is reset to null on cancel, so null tells
	 * the caller that nothing should be exported.
	 */
	private NetworkFileExporter selectedExporter = null;

	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton rdbtnExportAsMatsim, rdbtnShpExportNodes, rdbtnShpExportLinks, rdbtnGeojsonExport;
	private JCheckBox chckbxGeojsonExportNodes, chckbxGeojsonExportLinks;
	private final ButtonGroup buttonGroupGeojsonFormat = new ButtonGroup();
	private JRadioButton rdbtnGeojsonNewlineDelimited, rdbtnGeojsonFeatureCollection;
	private JCheckBox chckbxExportVisibleOnly, chckbxExportOffsets, chckbxExportCustomAttributes, chckbxExportAsPolygons;
	private JCheckBox chckbxGeojsonConvertToWGS84;
	private CrsChooser geojsonCrsChooser;
	private JButton btnCancel;
	private JButton btnExport;

	public NetworkExportDialog(ViaModel model, NetworkLayerImpl layer) {
		this.model = model;
		this.layer = layer;
		setTitle("Export Network");

		btnExport = new JButton("Export…");
		btnCancel = new JButton("Cancel");

		rdbtnExportAsMatsim = new JRadioButton("Export as MATSim XML");
		// MATSim XML is the starting choice, which is why every format-specific control below
		// begins disabled. setupComponents may replace it with the format from the last export.
		rdbtnExportAsMatsim.setSelected(true);
		buttonGroup.add(rdbtnExportAsMatsim);
		rdbtnShpExportNodes = new JRadioButton("Export Nodes as ESRI Shape File");
		buttonGroup.add(rdbtnShpExportNodes);
		rdbtnShpExportLinks = new JRadioButton("Export Links as ESRI Shape File");
		buttonGroup.add(rdbtnShpExportLinks);
		rdbtnGeojsonExport = new JRadioButton("Export as GeoJSON");
		buttonGroup.add(rdbtnGeojsonExport);

		chckbxGeojsonExportNodes = new JCheckBox("Export Nodes");
		chckbxGeojsonExportNodes.setEnabled(false);
		chckbxGeojsonExportLinks = new JCheckBox("Export Links");
		chckbxGeojsonExportLinks.setEnabled(false);
		// Links start checked and nodes unchecked, so a plain GeoJSON export writes links only.
		chckbxGeojsonExportLinks.setSelected(true);

		chckbxGeojsonConvertToWGS84 = new JCheckBox("Convert coordinates to WGS 84 from ");
		chckbxGeojsonConvertToWGS84.setEnabled(false);
		geojsonCrsChooser = new CrsChooser(model, false);
		geojsonCrsChooser.setEnabled(false);

		rdbtnGeojsonNewlineDelimited = new JRadioButton("Export as GeoJSON Lines (.geojsonl, newline delimited)");
		rdbtnGeojsonNewlineDelimited.setEnabled(false);
		buttonGroupGeojsonFormat.add(rdbtnGeojsonNewlineDelimited);
		// Newline-delimited GeoJSON Lines is the default container. The two format buttons share
		// their own group, separate from the main format group.
		rdbtnGeojsonNewlineDelimited.setSelected(true);
		rdbtnGeojsonFeatureCollection = new JRadioButton("Export as FeatureCollection (.geojson)");
		rdbtnGeojsonFeatureCollection.setEnabled(false);
		buttonGroupGeojsonFormat.add(rdbtnGeojsonFeatureCollection);

		JLabel lblOptions = new JLabel("Options");
		chckbxExportCustomAttributes = new JCheckBox("Export custom attributes");
		chckbxExportCustomAttributes.setEnabled(false);
		chckbxExportOffsets = new JCheckBox("Offset Links with current Offset");
		chckbxExportOffsets.setEnabled(false);
		chckbxExportAsPolygons = new JCheckBox("Export Links as Polygons");
		chckbxExportAsPolygons.setEnabled(false);
		// This is the only option left enabled in every format, because the visible-region filter
		// is passed to every exporter through configure.
		chckbxExportVisibleOnly = new JCheckBox("Export currently visible nodes/links only");

		// Horizontally, the buttons sit right-aligned, the format radios are in one column, the
		// GeoJSON controls are indented 29 pixels beneath them, and the options form their own
		// column. Vertically, everything stacks in one column with the buttons at the bottom.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING,
				groupLayout.createSequentialGroup().addContainerGap(0, Short.MAX_VALUE).addComponent(btnCancel)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnExport).addContainerGap())
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(rdbtnExportAsMatsim)
								.addComponent(rdbtnShpExportNodes).addComponent(rdbtnShpExportLinks)
								.addComponent(rdbtnGeojsonExport))
						.addContainerGap(0, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createSequentialGroup().addGap(29)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(chckbxGeojsonExportNodes).addComponent(chckbxGeojsonExportLinks)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(chckbxGeojsonConvertToWGS84)
												.addComponent(geojsonCrsChooser, 200, 300, Short.MAX_VALUE))
										.addComponent(rdbtnGeojsonNewlineDelimited)
										.addComponent(rdbtnGeojsonFeatureCollection)))
						.addContainerGap(0, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblOptions).addComponent(chckbxExportVisibleOnly)
						.addComponent(chckbxExportCustomAttributes).addComponent(chckbxExportOffsets)
						.addComponent(chckbxExportAsPolygons))
				.addContainerGap(0, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING,
				groupLayout.createSequentialGroup().addContainerGap().addComponent(rdbtnExportAsMatsim)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(rdbtnShpExportNodes)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(rdbtnShpExportLinks)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(rdbtnGeojsonExport)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxGeojsonExportNodes)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxGeojsonExportLinks)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.CENTER).addComponent(chckbxGeojsonConvertToWGS84)
								.addComponent(geojsonCrsChooser))
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(rdbtnGeojsonNewlineDelimited)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(rdbtnGeojsonFeatureCollection)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(lblOptions)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxExportVisibleOnly)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxExportCustomAttributes)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxExportOffsets)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxExportAsPolygons)
						.addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnExport).addComponent(btnCancel))
						.addContainerGap()));
		getContentPane().setLayout(groupLayout);

		// This must run after all controls exist, because the listener touches them. Restoring the
		// saved format fires that listener, so the enabled states match the restored choice.
		setupComponents();
		pack();
		SwingUtils.centerFrameOnScreen(this);
		// Called after centring, so a saved window position overrides the centred one.
		WindowPosition.loadWindowState("networkExport", this);
	}

	private void setupComponents() {
		setOkButton(btnExport);
		setCancelButton(btnCancel);

		// Every enabled state is recomputed from the current selection, whichever button fired.
		// For example, choosing SHP_LINKS enables offsets, custom attributes and polygons but
		// disables every GeoJSON control. Choosing MATSIM_XML or SHP_NODES disables them all.
		ChangeListener controlEnabler = event -> {
            boolean geojsonEnabled = rdbtnGeojsonExport.isSelected();
            boolean optionsEnabled = geojsonEnabled || rdbtnShpExportLinks.isSelected();
            chckbxExportOffsets.setEnabled(optionsEnabled);
            chckbxExportCustomAttributes.setEnabled(optionsEnabled);
            chckbxExportAsPolygons.setEnabled(optionsEnabled);
            rdbtnGeojsonFeatureCollection.setEnabled(geojsonEnabled);
            rdbtnGeojsonNewlineDelimited.setEnabled(geojsonEnabled);
            chckbxGeojsonExportLinks.setEnabled(geojsonEnabled);
            chckbxGeojsonExportNodes.setEnabled(geojsonEnabled);
            chckbxGeojsonConvertToWGS84.setEnabled(geojsonEnabled);
            geojsonCrsChooser.setEnabled(geojsonEnabled);
        };
		// Two listeners are enough. Any change that alters enablement selects or deselects one of
		// these buttons, and the ButtonGroup's deselection fires a change event as well.
		rdbtnShpExportLinks.addChangeListener(controlEnabler);
		rdbtnGeojsonExport.addChangeListener(controlEnabler);

		// select recent format
		String format = model.getPreferences().getRecentPath("networkExport:format");
		// Null means no earlier export was recorded, so the defaults set in the constructor stay
		// in place.
		if (format != null) {
			// This is the fallback when the stored string is not a constant name.
			var fmt = ExportFormat.MATSIM_XML;
			try {
				fmt = ExportFormat.valueOf(format);
			} catch (IllegalArgumentException e) {
				log.error("unknown format: "+format, e);
			}

			switch (fmt) {
				case MATSIM_XML -> rdbtnExportAsMatsim.setSelected(true);
				case SHP_LINKS -> rdbtnShpExportLinks.setSelected(true);
				case SHP_NODES -> rdbtnShpExportNodes.setSelected(true);
				case GEOJSON -> rdbtnGeojsonExport.setSelected(true);
			}
		}
	}

	/**
	 * Checks the buttons in a fixed order and falls back to MATSim XML if none reports selected.
	 */
	private ExportFormat getSelectedFormat() {
		if (rdbtnExportAsMatsim.isSelected())
			return ExportFormat.MATSIM_XML;
		if (rdbtnShpExportLinks.isSelected())
			return ExportFormat.SHP_LINKS;
		if (rdbtnShpExportNodes.isSelected())
			return ExportFormat.SHP_NODES;
		if (rdbtnGeojsonExport.isSelected())
			return ExportFormat.GEOJSON;
		return ExportFormat.MATSIM_XML;
	}

	@Override
	public void handleOk() {
		// The format is read before the file chooser opens, so the chooser's filter matches the
		// exporter built below.
		ExportFormat format = getSelectedFormat();
		ViaFileChooser dlg = new ViaFileChooser();
		String dir = model.getPreferences().getRecentPath("networkExport");
		if (dir != null) {
			dlg.setInitialDirectory(dir);
		}

		final NetworkFileExporter exporter;

		// Shape-file links and GeoJSON read the same options. The offset is the layer's current
		// offset or 0. The width attribute and width mapping are passed only when polygons are
		// checked and are null otherwise. MATSim XML and shape-file nodes ignore these checkboxes.
		switch (format) {
		case SHP_LINKS:
			exporter = new ShapeLinksExporter(layer);
			((ShapeLinksExporter) exporter).setOptions(chckbxExportOffsets.isSelected() ? layer.getOffset() : 0,
					chckbxExportCustomAttributes.isSelected(),
					chckbxExportAsPolygons.isSelected() ? layer.getWidthLinkAttribute() : null,
					chckbxExportAsPolygons.isSelected() ? layer.getLinkWidthMapping() : null);
			break;
		case MATSIM_XML:
			exporter = new MatsimXmlNetworkExporter();
			break;
		case SHP_NODES:
			exporter = new ShapeNodesExporter();
			break;
		case GEOJSON:
			exporter = new GeoJsonNetworkExporter(layer, chckbxGeojsonExportNodes.isSelected(), chckbxGeojsonExportLinks.isSelected(),
					rdbtnGeojsonNewlineDelimited.isSelected());
			((GeoJsonNetworkExporter) exporter).setOptions(chckbxExportOffsets.isSelected() ? layer.getOffset() : 0,
					chckbxExportCustomAttributes.isSelected(),
					chckbxExportAsPolygons.isSelected() ? layer.getWidthLinkAttribute() : null,
					chckbxExportAsPolygons.isSelected() ? layer.getLinkWidthMapping() : null);
			// The CRS chosen is the source system to convert from. Leaving the box unchecked makes
			// no conversion call on the exporter.
			if (chckbxGeojsonConvertToWGS84.isSelected()) {
				CoordinateReferenceSystem crs = geojsonCrsChooser.getCrs();
				((GeoJsonNetworkExporter) exporter).setConvertToWGS84(crs);
			}
			break;
		// No case reaches this now, since all four constants have one. A constant added without a
		// case would log an error and leave the dialog open.
		default:
			log.error("Unsupported format. "+format.toString());
			return;
		}

		// The description serves as both the filter key and its label. setInitialFileFilter finds
		// the filter by that same string.
		dlg.addFileFilter(exporter.getFileFormatDescription(), exporter.getFileFormatDescription(),
				exporter.getFileExtensions());
		dlg.setInitialFileFilter(exporter.getFileFormatDescription());
		File f = dlg.saveFile();

		// If saveFile returns null, the dialog stays open and selectedExporter is left unchanged,
		// so the user can change the format and try again.
		if (f != null) {
			selectedExporter = exporter;

			// Stays null unless visible-only is checked. Otherwise it becomes the view's outline
			// in model coordinates.
			Path2D region = null;
			if (chckbxExportVisibleOnly.isSelected()) {
				int width = model.getView().getWidth();
				int height = model.getView().getHeight();
				// Each screen corner is mapped on its own, because screenToModelX and
				// screenToModelY each take both screen coordinates. For an 800×600 view the
				// corners are (0,0), (800,0), (800,600) and (0,600).
				double x1 = model.getView().screenToModelX(0, 0);
				double x2 = model.getView().screenToModelX(width, 0);
				double x3 = model.getView().screenToModelX(width, height);
				double x4 = model.getView().screenToModelX(0, height);
				double y1 = model.getView().screenToModelY(0, 0);
				double y2 = model.getView().screenToModelY(width, 0);
				double y3 = model.getView().screenToModelY(width, height);
				double y4 = model.getView().screenToModelY(0, height);

				region = new Path2D.Double();
				region.moveTo(x1, y1);
				region.lineTo(x2, y2);
				region.lineTo(x3, y3);
				region.lineTo(x4, y4);
				// Drawing a line back to the first corner closes the four-sided outline.
				region.lineTo(x1, y1);
			}

			// Only the path and region are set here. Writing happens later, when the caller passes
			// the exporter a Network.
			exporter.configure(f.getAbsolutePath(), region);
			// Runs only after a successful choice, so a cancelled chooser never overwrites the
			// remembered directory or format.
			model.getPreferences().setRecentPath("networkExport", f.getParentFile().getAbsolutePath());
			model.getPreferences().setRecentPath("networkExport:format", format.toString());
			setVisible(false);
			// The window state is saved under the same key that the constructor loads from.
			WindowPosition.saveWindowState("networkExport", this);
		}
	}

	@Override
	public void handleCancel() {
		// Clearing the field makes a cancel after an earlier Export read as "nothing to export".
		selectedExporter = null;
		setVisible(false);
	}

	@Override
	public void dispose() {
		// Releases only the CRS chooser. In this class, hiding the window is done through
		// setVisible(false) in handleOk and handleCancel.
		geojsonCrsChooser.dispose();
	}

	/**
	 * Returns an exporter already configured with a file path and region, or null if the user
	 * cancelled or never confirmed a file.
	 */
	public NetworkFileExporter getSelectedNetworkExporter() {
		return selectedExporter;
	}
}
