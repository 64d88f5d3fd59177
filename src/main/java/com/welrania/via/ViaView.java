package com.welrania.via;

import com.welrania.via.data.FloatInterpolator;
import com.welrania.via.queries.Position;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The view of VIA (i.e. the main panel).
 * 
 * Please note: The ViaFX (JavaFX) components always have a the origin at the
 * bottom-left corner (as ViaPlus before). The ViaFX coordinates can be obtained
 * from the ViaPlus coordinates by using {@link #modelToScreenX(double, double)}
 * and {@link #modelToScreenY(double, double)}.
 * 
 */
public interface ViaView {

	// ------------------------------------------------------------------------
	// Basics
	// ------------------------------------------------------------------------

	/** Refresh layers (if theseChanges) and force redrawing the scene. */
	void requestRedraw();

	/**
	 * Called before a frame is drawn.
	 */
	void prepareFrame();

	/**
	 * Called after a frame is drawn. It is meant to pair with prepareFrame.
	 */
	void finishFrame();

	// ------------------------------------------------------------------------
	// Size of the view
	// ------------------------------------------------------------------------

	/**
	 * Get the rectangle the view camera is currently looking at.
	 */
	Rectangle2D getVisibleRect();

	/**
	 * Get the TARGET rect.
	 * 
	 * @see #getVisibleRect()
	 */
	Rectangle2D getVisibleRectTarget();

	/**
	 * Set the height of the view panel.
	 * 
	 * @param height
	 *            the height of the view panel
	 */
	void setHeight(int height);

	/**
	 * Set the width of the view panel.
	 * 
	 * @param width
	 *            the width of the view panel
	 */
	void setWidth(int width);

	/**
	 * Get the height of the view panel.
	 * 
	 * @return the height of the view panel
	 */
	int getHeight();

	/**
	 * Get the width of the view panel.
	 * 
	 * @return the width of the view panel
	 */
	int getWidth();

	// ------------------------------------------------------------------------
	// Panning & Zooming
	// ------------------------------------------------------------------------

	/**
	 * Center the point.
	 */
	void center(float x, float y);

	/**
	 * Zoom to the point given.
	 */
	void zoomTo(float x1, float y1);

	/**
	 * Zoom to the rectangle given.
	 */
	@Deprecated
	void zoomTo(float left, float bottom, float right, float top);

	/**
	 * Zoom to the rectangle given.
	 */
	@Deprecated
	void zoomTo(double left, double bottom, double right, double top);

	/**
	 * Zoom to the rectangle given and an addiditional zoom factor.
	 */
	void zoomTo(float left, float bottom, float right, float top, float paddingPercent);

	/**
	 * Zoom to the rectangle given and an addiditional zoom factor.
	 */
	void zoomTo(double left, double bottom, double right, double top, double paddingPercent);
	
	
	/**
	 * Animates the view from the current visual rectangle to another. The animation can be interrupted by the user by 
	 * panning/in/out the view.
	 * @param left 
	 * @param top 
	 * @param right 
	 * @param bottom 
	 * @param paddingPercent 
	 * @param animationDuration Animation duration in milliseconds
	 * @param interpolator An interpolator to specify the duration of the animation. Might be null.
	 */
	void flyTo(double left, double top, double right, double bottom, double paddingPercent, int animationDuration,
			FloatInterpolator interpolator);

	/**
	 * Zoom to the whole.
	 */
	void zoomFullExtent();

	/**
	 * Get delta y (including width etc) (value > 0 means down = bottom!)
	 */
	float getDeltaY();

	/**
	 * Get delta x (including width etc)
	 */
	float getDeltaX();

	/**
	 * Zoom in with a default zoom level.
	 */
	void zoomIn();

	/**
	 * Zoom out with a default zoom level.
	 */
	void zoomOut();

	/**
	 * Sets the zoom to an absolute level, unlike zoomIn and zoomOut, which step by a default
	 * factor.
	 */
	void zoom(double level);

	/**
	 * Get the (total) zoom level (i.e. used to draw on the canvas, which will
	 * then be again zoomed using ViaPlus).
	 */
	float getZoomLevel();

	/**
	 * The current rotation of the view. The same angle field appears in Transformation.
	 */
	float getAngle();

	/**
	 * Sets the rotation of the view. Coordinate conversions such as modelToScreenX take both x and
	 * y, so they can account for it.
	 */
	void setAngle(float angle);

	// ------------------------------------------------------------------------
	// Coordinate / window stuff
	// ------------------------------------------------------------------------

	/**
	 * Return a position from a screen-coordinate.
	 */
	Position screenToPosition(double xIn, double yIn);

	/**
	 * Transforms a model x to a screen x.
	 * 
	 * @return the x screen-coordinate for a model-coordinate
	 */
	double modelToScreenX(double xIn, double yIn);

	/**
	 * Transforms a model y to a screen y.
	 * 
	 * @return the y screen-coordinate for a model-coordinate
	 */
	double modelToScreenY(double xIn, double yIn);

	/**
	 * Transforms a screen coordinate to a model coordinate.
	 * 
	 * @return the x model-coordinate for a screen-coordinate
	 */
	double screenToModelX(double xIn, double yIn);

	/**
	 * Transforms a screen coordinate to a model coordinate.
	 * 
	 * @return the y model-coordinate for a screen-coordinate
	 */
	double screenToModelY(double xIn, double yIn);

	/**
	 * Transforms a new x coordinate to the target coordinate system (from the
	 * current system).
	 * 
	 * @return the x coordinate in target system
	 */
	double screenToTargetX(double xIn, double yIn);

	/**
	 * Transforms a new y coordinate to the target coordinate system (from the
	 * current system).
	 * 
	 * @return the y coordinate in target system
	 */
	double screenToTargetY(double xIn, double yIn);

	/**
	 * Resize the ViA screen to a new size without changing the zoom-level.
	 */
	public void resizeTo(int w, int h);

	// ------------------------------------------------------------------------
	// Some more things
	// ------------------------------------------------------------------------

	/**
	 * Get a list of all elements that are on the left side.
	 * 
	 * @return a list of elements on the left side
	 */
	List<SideElement> getLeftSideElements();

	/**
	 * Set if the background is dark.
	 * 
	 * @param isDarkFlag
	 *            <code>true</code> if the background is dark,
	 *            <code>false</code> otherwise
	 */
	 void setDarkBackground(boolean isDarkFlag);
	 
	 /** If the background is dark. */
	 boolean isDarkBackground();

}
