/*
 * Map layer for the counts editor that holds an editable counts collection, offers an export
 * action for it and draws temporary highlights. setHighlights stores a coordinate plus an original
 * and a new link, and asks the model to redraw. display then paints a yellow dot at the
 * coordinate. Once network has been set, it also draws the original link in orange and the new
 * link in green. The settings panel is created with this layer and the same counts.
 */
package com.welrania.via.extensions.countsEditor.layer;

import com.welrania.utils.data.coords.Coord;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.carcounts.data.CountsImpl;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;

import javax.swing.Action;
import javax.swing.JPanel;

import processing.core.PApplet;

public class CountsEditorLayer extends AbstractLayer{
	
	// Data
	private final CountsImpl counts;
	private final CountsExportAction exportAction;
	
	// Temporary objects
	NetworkLayer network = null;
	private Link originalLink = null;
	private Link newLink = null;
	private Coord currentCoord = null;
	
	CountsEditorLayer(ViaModel model) 
	{
		super(model, "Car Counts Editor", "Car Counts Editor");
		counts = new CountsImpl();
		// The export action shares this counts object, so it writes whatever the editor holds at
		// the time of export.
		exportAction = new CountsExportAction(this.model, counts);
	}
	
	
	void setHighlights(Link originalLink, Link newLink, Coord currentCoord) {
		this.originalLink = originalLink;
		this.newLink = newLink;
		this.currentCoord = currentCoord;
		model.requestRedraw();
	}
	
	@Override
	public void display(ViaDrawer drawer, float time) {
		boolean usesTargetCrs = drawer.getPainter().getTargetTransformation()!=null;
		PApplet g = drawer.getPGraphics();	
		if (currentCoord!=null) {
			g.noStroke();
			g.fill(0xffffff00);
			// The diameter of 15 is divided by the zoom level, giving 7.5 at zoom 2.
			g.ellipse((float)currentCoord.getX(), (float)currentCoord.getY(), 15/drawer.getPainter().getZoomLevel(), 15/drawer.getPainter().getZoomLevel());
		}
		if (network==null) {
			return;
		}
		// The coordinate marker is drawn before the target CRS is applied; the links are drawn
		// after it.
		if (usesTargetCrs==true) drawer.getPainter().applyTargetCrs();
		if (originalLink!=null) {
			g.noFill();
			g.stroke(0xffff8800);
			network.drawLink(drawer, originalLink, 4, true);
		}
		if (newLink!=null) {
			g.noFill();
			g.stroke(0xff00ff00);
			network.drawLink(drawer, newLink, 4, true);
		}
	}

	@Override
	public JPanel getSettingsPanel() {
		return new SettingsPanel(model, counts, this);
	}

	@Override
	public Action[] getLayerActions() {
		return new Action[] { exportAction };
	}

	@Override
	public Extent getExtent() {
		return null;
	}
	
}
