/*
 * Keeps only the layer's facilities that lie inside the area now visible in the view, working on a
 * background thread named FacilitiesCutter. The four screen corners are mapped to model
 * coordinates and joined into a closed quadrilateral. Each facility inside it is added to a new
 * dataset, which is registered with the model and then set as the layer's dataset, while the
 * layer's busy count is raised.
 */
package com.welrania.via.layers.facilities.actions;

import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;

import java.awt.event.ActionEvent;
import java.awt.geom.Path2D;

import javax.swing.AbstractAction;

public class FacilitiesCutterAction extends AbstractAction {

	private final FacilitiesLayerImpl layer;
	private final ViaModel model;
	

	public FacilitiesCutterAction(FacilitiesLayerImpl layer, ViaModel model) {
		super("Limit Facilities to visible area");
		this.layer=layer;
		this.model=model;
	}

	public void actionPerformed(ActionEvent e) {
		Thread th = new Thread(new Runnable() {
			public void run() {
				layer.getGuiDelegate().incBusyness();
				

				// Get clipping path
				int width = model.getView().getWidth();
				int height = model.getView().getHeight();

				// Each corner is mapped from both its x and y, so the path follows the visible
				// area even when the axes are not aligned; an 800 by 600 view gives corners (0,0),
				// (800,0), (800,600), (0,600).
				double x1 = model.getView().screenToModelX(0, 0);
				double x2 = model.getView().screenToModelX(width, 0);
				double x3 = model.getView().screenToModelX(width, height);
				double x4 = model.getView().screenToModelX(0, height);

				double y1 = model.getView().screenToModelY(0, 0);
				double y2 = model.getView().screenToModelY(width, 0);
				double y3 = model.getView().screenToModelY(width, height);
				double y4 = model.getView().screenToModelY(0, height);
				
				// Create the clipping path around the visible area
				Path2D path = new Path2D.Double();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				path.lineTo(x3, y3);
				path.lineTo(x4, y4);
				path.lineTo(x1, y1);

				
				// Create Facilities Dataset
				FacilitiesDataset fds = new FacilitiesDataset(layer.getFacilitiesDataset().getName() + " (Cut)");
				for (Facility f : layer.getFacilitiesDataset().getFacilities().values()) {
					
					if (path.contains(f.getX(), f.getY())) {
						fds.getFacilities().add(f);
					}
				}

				
				model.addDataSource(fds, false);
				layer.setFacilitiesDataset(fds);
				
				layer.getGuiDelegate().decBusyness();
			}
	    }, "FacilitiesCutter");
		th.start();
	}
}
