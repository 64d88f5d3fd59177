package com.welrania.via.model;

import com.welrania.via.ViaModel;

import java.awt.geom.Rectangle2D;

/**
 * Holds all the relevant information about a view
 *
 */
public final class View {
	
	public String name;
	public final Rectangle2D visRect;
	public final float angle;
	/**
	 * The frame count is stored only; nothing in this class reads it except the getter.
	 */
	public int frames = 0;
	
	
	/**
	 * @deprecated see {@link #View(String, Rectangle2D, float)}
	 */
	@Deprecated
	public View(String name, Rectangle2D visRect){
		this(name, visRect, 0f);
	}
	
	public View(String name, Rectangle2D visRect, float angle){
		this.name = name;
		this.visRect = visRect;
		this.angle = angle;
	}
	
	/**
	 * Returns the correct Rectangle2D for the current view of the model
	 * 
	 * @return the new rectangle
	 */
	public static Rectangle2D getRectangleForView(ViaModel model){
		// it is more complicated when the view is rotated, because then the axis aligned bounding box is not equal to the visible rectangle
		
		int w = model.getView().getWidth();
		int h = model.getView().getHeight();
		
		// build the axis aligned bounding box around the rotated rectangle on the screen
		
		// corners of the rectangle
		double x = model.getView().screenToModelX(0, 0);
		double x2 = model.getView().screenToModelX(w, 0);
		double x3 = model.getView().screenToModelX(0, h);
		double x4 = model.getView().screenToModelX(w, h);
		
		double y = model.getView().screenToModelY(0, 0);
		double y2 = model.getView().screenToModelY(w, 0);
		double y3 = model.getView().screenToModelY(0, h);
		double y4 = model.getView().screenToModelY(w, h);
		
		// Rotating the four model-space corners by the view angle turns the rotated screen
		// rectangle back into axis-aligned coordinates before the min and max are taken.
		float angle = model.getView().getAngle();
		
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		
		// Each corner is rotated by the view angle; for example, with angle 0 the cos is 1 and the
		// sin is 0, so every corner keeps its own coordinates.
		double xRot = x * cos + y * sin;
		double yRot = -x * sin + y * cos;
		double x2Rot = x2 * cos + y2 * sin;
		double y2Rot = -x2 * sin + y2 * cos;
		double x3Rot = x3 * cos + y3 * sin;
		double y3Rot = -x3 * sin + y3 * cos;
		double x4Rot = x4 * cos + y4 * sin;
		double y4Rot = -x4 * sin + y4 * cos;
		
		// Four corners are needed because, once the view is rotated, any corner may be the extreme
		// one on either axis.
		double minX = Math.min(xRot, x2Rot);
		minX = Math.min(minX, x3Rot);
		minX = Math.min(minX, x4Rot);
		
		double maxX = Math.max(xRot, x2Rot);
		maxX = Math.max(maxX, x3Rot);
		maxX = Math.max(maxX, x4Rot);
		
		double minY = Math.min(yRot, y2Rot);
		minY = Math.min(minY, y3Rot);
		minY = Math.min(minY, y4Rot);
		
		double maxY = Math.max(yRot, y2Rot);
		maxY = Math.max(maxY, y3Rot);
		maxY = Math.max(maxY, y4Rot);
		
		// The box keeps its size along the turned axes but is placed around the view's centre in
		// model coordinates, the middle of the opposite corners (x, y) and (x4, y4), where the view
		// centres a box.
		double centreX = (x + x4) / 2;
		double centreY = (y + y4) / 2;
		// Width and height are never negative, because each maximum is taken over the same four
		// values as its minimum.
		Rectangle2D viewRect = new Rectangle2D.Double(centreX-(maxX-minX)/2,centreY-(maxY-minY)/2,maxX-minX,maxY-minY);
		
		return viewRect;
		
	}
	
	public void setFrameCount(int frameCount){
		this.frames = frameCount;
	}
	
	public int getFrameCount(){
		return frames;
	}


}
