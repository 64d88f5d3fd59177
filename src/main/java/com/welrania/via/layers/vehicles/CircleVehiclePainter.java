/*
 * Draws each vehicle as a filled circle with no outline, centred on its position and sized by both
 * a painter-wide scale and the per-call size; the direction (dx, dy) is not used.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.Icon;

import processing.core.PApplet;

public class CircleVehiclePainter
	implements VehiclePainter
{
	private ViaDrawer drawer = null;
	
	private float size = 1;
	private final Icon icon;
	
	public CircleVehiclePainter(){
		// The icon resource is looked up relative to TriangleVehiclePainter's class, not this one.
		icon = ViaResource.getIcon( TriangleVehiclePainter.class , "vehicleCircleStyle.png" );
	}
	
	@Override
	public String getIdentifier(){
		return "circle";
	}
	
	@Override
	public String getName(){
		return "Circle";
	}
	
	@Override
	public void setPainter( ViaDrawer drawer ){
		this.drawer = drawer;
	}

	@Override
	public void setSize( float size ){
		this.size = size;
	}

	@Override
	public void displayVehicle( VehicleTrack vehicle , float x , float y , float dx , float dy , int color , float size ){
		
		// setPainter must have been called first, because drawer starts as null.
		final PApplet g = drawer.getPGraphics();
		
		g.noStroke();
		g.fill( color , ColorUtils.getAlpha( color ));
		
		// The diameter is 2 × painter size × call size; for example, 1 and 3 give a diameter of 6.
		g.ellipse( x, y , this.size*2*size , this.size*2*size );
	}

	@Override
	public Icon getIcon() {
		return icon;
	}
	
}
