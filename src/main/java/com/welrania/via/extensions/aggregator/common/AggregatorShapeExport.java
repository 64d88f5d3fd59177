/*
 * Exports the aggregator layer's zones as a user action. actionPerformed asks for a target file
 * and records its directory as the next starting point. It then calls write with the model's
 * current time. write turns each zone's first ring into a closed polygon feature and fills its
 * fields from the zone attributes. An IOException is logged and reported in an error dialog.
 */
package com.welrania.via.extensions.aggregator.common;

import com.welrania.utils.geotools.PolygonFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

/**
 * Writes the zones holding data as polygons to a shape file, with the values of all zone
 * attributes at the current time as fields.
 */
public class AggregatorShapeExport extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(AggregatorShapeExport.class);

	private final AbstractAggregatorLayer<?> layer;

	public AggregatorShapeExport(AbstractAggregatorLayer<?> layer) {
		super("Export zones as shape file\u2026");
		this.layer = layer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ViaModel model = layer.getModel();
		ViaFileChooser dlg = new ViaFileChooser();
		// The key "aggregatorExport" is also the one setRecentPath stores under below, so the
		// chooser reopens where the last export went; null leaves the chooser's default.
		String dir = model.getPreferences().getRecentPath("aggregatorExport");
		if (dir != null) {
			dlg.setInitialDirectory(dir);
		}
		dlg.addFileFilter("shp", "ESRI Shape file (*.shp)", "*.shp");
		File f = dlg.saveFile();
		// A null file ends the action before the preferences are changed or anything is written.
		if (f == null) {
			return;
		}
		model.getPreferences().setRecentPath("aggregatorExport", f.getParentFile().getAbsolutePath());
		try {
			write(f, model.timeModel().getCurrentTime());
		} catch (IOException ex) {
			log.error("Exporting the zones failed.", ex);
			JOptionPane.showMessageDialog(null, "The zones could not be written: " + ex.getMessage(), "Export failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * One polygon feature per zone (its first ring), with a field per zone attribute.
	 */
	void write(File file, float time) throws IOException {
		List<AggregationZoneAttribute> attributes = layer.getAggregationZoneAttributes();
		// Insertion order keeps the fields in attribute order; attributes sharing a name collapse
		// into one field, and the later attribute's type and value win.
		Map<String, Class<?>> fields = new LinkedHashMap<>();
		for (AggregationZoneAttribute attribute : attributes) {
			fields.put(attribute.getName(), attribute instanceof NumericAggregationZoneAttribute ? Double.class : String.class);
		}
		PolygonFeatureCreator creator = new PolygonFeatureCreator.Builder().setAttributes(fields).create();
		ShapeFileWriter writer = new ShapeFileWriter(file.getAbsolutePath(), creator.getFeatureType());
		// One map serves every zone; it is cleared before each fill so a feature gets only its own
		// zone's values.
		Map<String, Object> values = new HashMap<>();
		for (AggregationZone zone : layer.getZones()) {
			// A zone without rings has no polygon and is left out of the file.
			if (zone.getRings().length == 0) {
				continue;
			}
			double[] ring = zone.getRings()[0];
			// The ring holds flat x,y pairs, and one extra slot repeats the first point to close
			// the polygon: a ring of 8 numbers gives 4 points plus the repeat, 5 coordinates, and
			// an odd trailing number is skipped.
			Coordinate[] coords = new Coordinate[ring.length / 2 + 1];
			for (int i = 0; i + 1 < ring.length; i += 2) {
				coords[i / 2] = new Coordinate(ring[i], ring[i + 1]);
			}
			coords[coords.length - 1] = coords[0];
			values.clear();
			for (AggregationZoneAttribute attribute : attributes) {
				if (attribute instanceof NumericAggregationZoneAttribute) {
					values.put(attribute.getName(), ((NumericAggregationZoneAttribute) attribute).getValue(zone, time));
				} else if (attribute instanceof DiscreteAggregationZoneAttribute) {
					values.put(attribute.getName(), ((DiscreteAggregationZoneAttribute) attribute).getValue(zone, time));
				}
			}
			writer.addFeature(creator.createPolygon(coords, values, zone.getId().toString()));
		}
		// Features are only collected until this call, and any IOException it throws reaches
		// actionPerformed's handler.
		writer.write();
	}
}
