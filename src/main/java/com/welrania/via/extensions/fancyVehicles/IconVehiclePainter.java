/*
 * Draws each vehicle as a bitmap rotated to its direction of travel. The constructor loads a style
 * icon and a car image from resources and copies the image's ARGB pixels into a Processing PImage.
 * setSize derives the drawn width and height, keeping the image's aspect ratio. displayVehicle
 * reads drawer, so setPainter must be called first.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.layers.vehicles.VehiclePainter;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

public class IconVehiclePainter implements VehiclePainter {

	private ViaDrawer drawer;
	private final Icon icon;
	private String name;

	/**
	 * width and height stay 1 until setSize is called.
	 */
	private float size = 5;
	private float width = 1;
	private float height = 1;
	
	private final PImage image;

	public IconVehiclePainter(String name) {
		this.icon = ViaResource.getIcon(IconVehiclePainter.class, "nightcarStyle.png");
		this.name = name;

		BufferedImage img = ViaResource.getAsImage(IconVehiclePainter.class, "nightcar.png");
		this.image = new PImage(img.getWidth(), img.getHeight(), PConstants.ARGB);
		// getRGB writes ARGB ints row by row (scan size = image width) straight into the PImage's
		// pixel array. updatePixels then applies them.
		img.getRGB(0, 0, img.getWidth(), img.getHeight(), this.image.pixels, 0, img.getWidth());
		this.image.updatePixels();
	}

	@Override
	public void setPainter(ViaDrawer drawer) {
		this.drawer = drawer;
	}

	@Override
	public String getIdentifier() {
		return name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public void setSize(float size) {
		this.size = size;
		this.width = size*10;
		// The height keeps the aspect ratio, e.g. size 2 on a 40x20 image gives width 20 and
		// height 10.
		this.height = image.height * (size*10 / image.width);
	}

	@Override
	public void displayVehicle(VehicleTrack vehicle, float x, float y, float dx, float dy, int color, float size) {
		PApplet p = drawer.getPGraphics();
		
		
		// calculate in which direction the vehicle moves
		p.pushMatrix();
		// atan2(dy, dx) is the heading in radians. Rotating by it lines the image's x-axis up with
		// the motion.
		float rad = (float) Math.atan2(dy, dx);
		p.translate(x, y);
		p.rotate(rad);
		
		// display car, centered at the front of the car
		p.imageMode(PConstants.CENTER);
		
		// Shifts the image forward by 18 source pixels, scaled to the drawn width.
		float toCenter = 18*(this.width/this.image.width);
		p.translate(toCenter, 0);

		p.image(image, 0, 0, width*size, height*size);
		
		// Restores the transform so later drawing is not translated or rotated.
		p.popMatrix();
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

}
