/*
 * Replaces the layer's XY dataset with a copy holding only the points inside the area the view
 * currently shows. On a background thread it maps the four view corners to model coordinates and
 * builds a polygon from them. It then copies the attribute schema and the points inside that
 * polygon into a new dataset, and copies the coordinate infos under fresh UUIDs. Finally it
 * registers the new dataset with the model and hands it to the layer, raising the layer's busy
 * counter while the work runs.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.data.XyDatasetBuilder;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

import java.awt.event.ActionEvent;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;

public class XyCutterAction extends AbstractAction {
	
	private final XyLayer layer;
	private final ViaModel model;

	public XyCutterAction(final XyLayer layer, final ViaModel model) {
		super("Limit XY dataset to visible area");
		this.layer = layer;
		this.model = model;
	}

	public void actionPerformed(ActionEvent e) {
		// The cut runs in a separate thread named XyCutter, so the dataset swap and the busy
		// counter changes happen after actionPerformed has returned.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				layer.getGuiDelegate().incBusyness();
				
				int width = model.getView().getWidth();
				int height = model.getView().getHeight();
				
				// Each corner is mapped with both its screen x and y, so the polygon follows the
				// visible area even when the screen-to-model mapping is not a plain axis-aligned
				// scale. Corners go clockwise from the top-left.
				double x1 = model.getView().screenToModelX(0, 0);
				double x2 = model.getView().screenToModelX(width, 0);
				double x3 = model.getView().screenToModelX(width, height);
				double x4 = model.getView().screenToModelX(0, height);
				
				double y1 = model.getView().screenToModelY(0, 0);
				double y2 = model.getView().screenToModelY(width, 0);
				double y3 = model.getView().screenToModelY(width, height);
				double y4 = model.getView().screenToModelY(0, height);
				
				Path2D path = new Path2D.Double();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				path.lineTo(x3, y3);
				path.lineTo(x4, y4);
				path.lineTo(x1, y1);
				
				XyDataset oldDS = layer.getDataset();
				XyDatasetBuilder builder = new XyDatasetBuilder(oldDS.getName() + " (Cut)", layer.getModel());
				List<String> names = oldDS.getAttributeNames();
				List<Class<?>> types = oldDS.getAttributeTypes();
				int numAttrs = names.size();
				// Attributes are added in the old order, so index i names the same attribute in
				// both datasets. The per-point value copy and the copied coordinate-info x/y
				// indices both rely on this. Types other than Double, Float and String are
				// declared as string attributes.
				for (int i=0; i<numAttrs; i++) {
					String name = names.get(i);
					Class<?> type = types.get(i);
					if (type.equals(Double.class)) {
						builder.addDoubleAttribute(name);
					} else if (type.equals(Float.class)) {
						builder.addFloatAttribute(name);
					} else if (type.equals(String.class)) {
						builder.addStringAttribute(name);
					} else {
						builder.addStringAttribute(name);
					}
				}
				
				// Points are read with the layer's shown coordinate info. Only those whose x/y
				// fall inside the path are transferred, each with every attribute value.
				for (XyDataPoint pt : oldDS.allPoints(layer.getDisplaySettingsData().getShownCoordinate())) {
					if (path.contains(pt.getX(), pt.getY())) {
						// transfer point
						Object[] vals = new Object[numAttrs];
						for (int i=0; i<numAttrs; i++) {
							vals[i] = pt.getAttribute(i);
						}
						builder.addPoint(vals);
					}
				}				
				XyDataset ds = builder.finish();
				XyCoordinateInfo oldShownCoordinates = layer.getDisplaySettingsData().getShownCoordinate();
				XyCoordinateInfo newShownCoordinates = null;
				// Each coordinate info is copied with a new UUID but the same name, attribute
				// names, CRS and indices. The copy of the one that matched the old shown UUID
				// becomes the shown coordinate; if none matched, null is set.
				for (XyCoordinateInfo ci : oldDS.getCoordinateInfos()) {
					XyCoordinateInfo newci = new XyCoordinateInfo(UUID.randomUUID().toString(), ci.name, ci.xAttributeName, ci.yAttributeName, ci.crs, ci.xAttributeIndex, ci.yAttributeIndex);
					ds.addCoordinateInfo(newci); 
					if (ci.uuid.equals(oldShownCoordinates.uuid)) {
						newShownCoordinates = newci;
					}
				}
				layer.getDisplaySettingsData().setShownCoordinate(newShownCoordinates);
				model.addDataSource(ds, false);
				layer.setXyDataset(ds);
				
				layer.getGuiDelegate().decBusyness();
			}
		}, "XyCutter");
		th.start();
	}
}
