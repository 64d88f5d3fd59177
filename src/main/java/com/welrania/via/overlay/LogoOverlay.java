/*
 * Draws a logo in the bottom-right corner, choosing one of two variants depending on whether any
 * layer has the type name "Network", "Facilities" or "Transit Schedule". Images and SVG shapes
 * load on a background thread, which then registers a layer-change listener, runs the check, sets
 * loaded and requests a redraw; display draws nothing until loaded is set. setActive is overridden
 * so the overlay stays active unless setAllowHiding enabled hiding.
 */
package com.welrania.via.overlay;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.Layer;
import com.welrania.via.overlays.Overlay;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PShape;

public class LogoOverlay extends Overlay {
	
	private PImage logoMATSim = null;
	private PImage logoWelrania = null;
	private PShape shapeMATSim = null;
	private PShape shapeWelrania = null;
	private boolean loaded = false;
	private boolean allowHiding = false;
	
	private boolean showMATSimLogo = false;
	
	public LogoOverlay(final ViaModel model, final ViaDrawer drawer) {
		super(model, "Logo");
		
		// Calls the superclass directly because the overridden setActive would force true while
		// allowHiding is still false.
		if ("false".equals(System.getProperty("via.logo"))) {			
			super.setActive(false);
		}
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				logoWelrania = drawer.getPainter().loadImage("com/welrania/via/images/logo_welrania_150px.png");
				logoMATSim = drawer.getPainter().loadImage("com/welrania/via/images/logo_matsim_welrania_150px.png");
				try {
					shapeWelrania = drawer.getPainter().loadShape("com/welrania/via/images/logo_welrania.svg");
					shapeMATSim = drawer.getPainter().loadShape("com/welrania/via/images/logo_matsim_welrania.svg");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// Re-running the check on every layer change keeps the logo variant in line with
				// layers being added or removed.
				model.registry().register((LayerChangeListener) event -> checkForMatsimLayer());
				checkForMatsimLayer();
				// Set only after images, shapes and the layer check are done, so display does not
				// draw half-loaded fields.
				loaded = true;
				model.requestRedraw();
			}
		}, "LogoOverlay-Init").start();
	}
	
	private void checkForMatsimLayer() {
		for (Layer layer : model.getLayers()) {
			String type = layer.getTypeName();			
			if ("Network".equals(type) 
					|| "Facilities".equals(type)
					|| "Transit Schedule".equals(type)) {
				showMATSimLogo = true;
				return;
			}
		}
		showMATSimLogo = false;
	}
	
	public void setAllowHiding(final boolean allowHiding) {
		this.allowHiding = allowHiding;
		// Turning hiding off reactivates an overlay that was hidden.
		if (!allowHiding && !isActive()) {
			setActive(true);
		}
	}
	
	@Override
	public void display(final ViaDrawer drawer) {
		final PApplet graphics = drawer.getPGraphics();
		if (loaded) {
			
			PImage logo = showMATSimLogo ? logoMATSim : logoWelrania;
			PShape shape = showMATSimLogo ? shapeMATSim : shapeWelrania;
			
			// The vector shape is used when the painter disallows caching and the SVG loaded,
			// scaled to the bitmap's size; otherwise the bitmap is drawn. Both sit 10 pixels from
			// the right and bottom edges.
			if (!drawer.getPainter().getAllowCaching() && shape != null) {
				graphics.shapeMode(PConstants.CORNER);
				graphics.shape(shape, graphics.width - logo.width - 10, graphics.height - logo.height - 10, logo.width, logo.height);
			} else {
				graphics.imageMode(PConstants.CORNER);
				graphics.image(logo, graphics.width - logo.width - 10, graphics.height - logo.height - 10, logo.width, logo.height);
			}
		}
	}
	
	@Override
	public void setActive(final boolean isActive) {
		// only hide logo if allowed
		if (allowHiding) {
			super.setActive(isActive);
		} else {
			super.setActive(true); // always true !!
		}
	}

	@Override
	public void saveStyle(Group style) {		
	}

	@Override
	public void loadStyle(Group style) {		
	}
	
}
