package com.welrania.via.extensions.roadpricing.layer;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.roadpricing.data.RoadPricingDataset;
import com.welrania.via.extensions.roadpricing.data.RoadPricingScheme;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;

import javax.swing.JPanel;

import processing.core.PApplet;

/**
 * A layer to display the tolled links of a road pricing scheme with a wide
 * yellow stroke.
 *
 */
public class RoadPricingLayer extends AbstractLayer {

	private RoadPricingScheme scheme = null;

	public RoadPricingLayer(final ViaModel model, final String name) {
		super(model, "Road Pricing", name);
	}

	public void loadRoadPricingScheme(final RoadPricingDataset rpDs) {
		this.scheme = rpDs.getRoadPricingScheme();
	}

	/**
	 * Draws the toll links on the network.
	 */
	@Override
	public void display(ViaDrawer drawer, float time) {
		// Links are drawn by the network layer, so without one nothing can be shown.
		NetworkLayer network = model.getLayer(NetworkLayer.class);
		if (network == null) {
			return;
		}
		boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
		if (useTargetCrs) {
			// Switch to the target coordinate system only when a target transformation exists, so
			// links line up with the network.
			drawer.getPainter().applyTargetCrs();
		}
		PApplet p = drawer.getPGraphics();
		float width = 3;
		// / Draw Links.
		p.stroke(0xFF, 0xFF, 0x00);
		// the scheme is null if the road pricing file could not be loaded
		if (this.scheme == null) {
			// Stroke and coordinate setup has already been applied even when returning here.
			return;
		}
		for (Id linkId : this.scheme.getLinkIds().keySet()) {
			// Tolled link ids missing from the loaded network are skipped silently.
			Link link = network.getLink(linkId);
			if (link != null) {
				// Links are drawn 3 units wide in yellow, on top of the normal network.
				network.drawLink(drawer, link, width, false);
			}
		}
	}

	/**
	 * @return Panel for plugin
	 */
	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	@Override
	public Extent getExtent() {
		// No extent of its own; the layer adds nothing to zoom-to-fit.
		return null;
	}
}
