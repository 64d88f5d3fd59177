/*
 * Painter for the "empty" style: it draws nothing for vehicles and only provides a small text
 * icon, so vehicles assigned to it leave no mark.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.scenario.VehicleTrack;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class EmptyVehiclePainter
	implements VehiclePainter
{
	private final ImageIcon icon = new ImageIcon();
	
	public EmptyVehiclePainter(){
        // The icon is a 60×12 ARGB image that starts fully transparent; the text uses the default
        // font two points smaller, with its baseline at y=10.
        BufferedImage image = new BufferedImage( 60, 12, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = (Graphics2D) image.getGraphics();
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    	g.setColor( Color.BLACK );
    	Font origFont = g.getFont();
    	Font font = origFont.deriveFont( Font.PLAIN, origFont.getSize()-2 );
    	g.setFont( font );
    	g.drawString( "[no symbol]",  2, 10 );
        g.dispose();
        
        icon.setImage( image );
	}
				
	@Override
	public String getIdentifier(){
		return "empty";
	}
	
	@Override
	public String getName(){
		return "Empty";
	}
	
	/**
	 * The drawer and size are ignored because nothing is ever drawn.
	 */
	@Override
	public void setPainter( ViaDrawer drawer ){
	}

	@Override
	public void setSize( float size ){
	}

	@Override
	public void displayVehicle( VehicleTrack vehicle , float x , float y , float dx , float dy , int color , float size ){
	}

	@Override
	public Icon getIcon() {
		return icon;
	}
}
