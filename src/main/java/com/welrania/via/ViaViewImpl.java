/*
 * Maps between screen pixels and model coordinates for a map-like view, and keeps the zoom, center
 * and rotation those mappings use. zoomTo, doZoom, moveOnScreen and center change that state and
 * then ask the registered ViaDrawer for a redraw. The conversion methods and getVisibleRect read
 * the state back. flyTo starts an animated move that prepareFrame advances one step per call
 * through the nested Zoomer, which calls zoomTo with intermediate rectangles until it reaches the
 * target. An optional second "target" transformation, with its own zoom and center but the same
 * angle, gives a parallel set of conversions. requestRedraws lets a caller block until a given
 * number of manually controlled redraws have been acknowledged.
 */
package com.welrania.via;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.data.FloatInterpolator;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.model.View;
import com.welrania.via.queries.Position;
import com.welrania.via.timeline.interpolation.LinearInterpolator;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PVector;

/**
 * <p>
 * ViaViewImpl class.
 * </p>
 *
 */
public class ViaViewImpl implements ViaView {

    /**
     * Supplies the drawer registry, the extent, the WGS84 flag and the view that the Zoomer
     * drives.
     */
    private final ViaModel model;

    /**
     * Screen pixels per model unit. zoomTo and doZoom clamp it to at least Float.MIN_VALUE, so the
     * divisions by it in the conversions never divide by zero.
     */
    private double zoomLevel = 1d;

    /**
     * Model x coordinate shown at the center of the screen; deltaY below is the matching y.
     */
    private float deltaX = 0;

    private float deltaY = 0;

    /**
     * Rotation in radians. Change it only through setAngle, which also refreshes the cached cos
     * and sin that the conversion methods use.
     */
    private double angle = 0d;

    // cosine of #angle
    private double cos = Math.cos(angle);

    // sine of #angle
    private double sin = Math.sin(angle);

    /**
     * Screen size in pixels. The view center is at width/2, height/2, and zoomTo fits rectangles
     * to this size.
     */
    private int width, height;

    private boolean darkBackground;
    /**
     * Volatile because the manual-redraw state is shared across threads: requestRedraws blocks its
     * caller until another thread calls manualRedrawDone.
     */
    private volatile boolean manualControl = false;

    /**
     * Number of redraws still allowed under manual control. requestRedraws sets it, and
     * doManualRedraw takes one per call.
     */
    private volatile int manualRedrawCount = 0;

    /**
     * The running flyTo animation, or null when none is running. prepareFrame advances it and
     * drops it once it is finished.
     */
    private Zoomer zoomer = null;

    /**
     * Counts down once per manualRedrawDone call; requestRedraws waits on it.
     */
    private volatile CountDownLatch manualRedrawLatch = null;

    /**
     * Copy-on-write, so resizeTo iterates a snapshot and listeners added during a notification do
     * not disturb the loop.
     */
    private final List<ResizeListener> resizeListeners = new CopyOnWriteArrayList<>();

    private final List<SideElement> leftSideElements = new ArrayList<>();

    /**
     * Looked up lazily from the model registry and cached after the first successful lookup.
     */
    private ViaDrawer viaDrawer = null;

    /**
     * <p>
     * Constructor for ViaViewImpl.
     * </p>
     *
     * @param model a {@link com.welrania.via.ViaModel} object.
     * @param width a int.
     * @param height a int.
     */
    public ViaViewImpl(ViaModel model, int width, int height) {
        // Zoom starts at 1, with model origin at the screen center and no rotation.
        this.model = model;
        this.width = width;
        this.height = height;
    }

    /** {@inheritDoc} */
    @Override
    public void requestRedraw() {
        // The lookup is repeated on every call until the registry returns a drawer; while it
        // returns null, redraw requests are dropped.
        if (viaDrawer == null) {
            viaDrawer = model.registry().find(ViaDrawer.class);
        }
        if (viaDrawer != null) {
            viaDrawer.requestRedraw();
        }
    }

    /**
     * <p>
     * prepareFrame.
     * </p>
     */
    public void prepareFrame() {
        // Applies one animation step per call. It then either ends the animation or asks for
        // another redraw, so the next step follows without outside input.
        if (zoomer != null) {
            zoomer.doZoom();
            // Checked after doZoom, so the final step, which sets the exact end rectangle, is
            // applied before the zoomer is dropped.
            if (zoomer.finished()) {
                zoomer = null;
            } else {
                model.getView().requestRedraw();
            }
        }
    }

    /**
     * <p>
     * finishFrame.
     * </p>
     */
    public void finishFrame() {

    }

    /** {@inheritDoc} */
    @Override
    public float getZoomLevel() {
        return (float) zoomLevel;
    }

    /** {@inheritDoc} */
    @Override
    public float getAngle() {
        return (float) angle;
    }

    /**
     * <p>
     * Setter for the field <code>angle</code>.
     * </p>
     *
     * @param angle a float.
     */
    public void setAngle(float angle) {
        // A NaN or infinite angle falls back to 0, so cos and sin, and every conversion using
        // them, stay finite.
        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            angle = 0f;
        }
        this.angle = angle;
        cos = Math.cos(angle);
        sin = Math.sin(angle);
    }

    /** {@inheritDoc} */
    @Override
    public float getDeltaX() {
        return deltaX;
    }

    /** {@inheritDoc} */
    @Override
    public float getDeltaY() {
        return deltaY;
    }

    /**
     * <p>
     * zoomIn.
     * </p>
     */
    public void zoomIn() {
        // Each step scales the zoom by 1.5. The fix position 0.5, 0.5 is the screen center, so the
        // model point there stays put.
        doZoom(zoomLevel * 1.5d, 0.5f, 0.5f);
    }

    /**
     * <p>
     * zoomOut.
     * </p>
     */
    public void zoomOut() {
        doZoom(zoomLevel / 1.5d, 0.5f, 0.5f);
    }

    /**
     * <p>
     * zoomIn.
     * </p>
     *
     * @param fixPositionX a float.
     * @param fixPositionY a float.
     */
    public void zoomIn(float fixPositionX, float fixPositionY) {
        // The fix position is a fraction of width and height, and the model point under it keeps
        // its screen position.
        doZoom(zoomLevel * 1.5d, fixPositionX, fixPositionY);
    }

    /**
     * <p>
     * zoomOut.
     * </p>
     *
     * @param fixPositionX a float.
     * @param fixPositionY a float.
     */
    public void zoomOut(float fixPositionX, float fixPositionY) {
        doZoom(zoomLevel / 1.5d, fixPositionX, fixPositionY);
    }

    /**
     * <p>
     * zoom.
     * </p>
     *
     * @param factor a double.
     */
    public void zoom(double factor) {
        // The factor multiplies the current zoom about the screen center; 2 doubles the
        // magnification.
        doZoom(zoomLevel * (float) factor, 0.5f, 0.5f);
    }

    /**
     * <p>
     * zoom.
     * </p>
     *
     * @param factor a double.
     * @param fixPositionX a float.
     * @param fixPositionY a float.
     */
    void zoom(double factor, float fixPositionX, float fixPositionY) {
        doZoom(zoomLevel * factor, fixPositionX, fixPositionY);
    }

    /**
     * <p>
     * zoomFullExtent.
     * </p>
     */
    public void zoomFullExtent() {
        AbstractLayer.Extent extent = model.recalcExtent();
        // A null extent resets the zoom to 1 and the center to the origin, and keeps the current
        // angle.
        if (extent == null) {
            zoomLevel = 1d;
            deltaX = 0;
            deltaY = 0;
            requestRedraw();
        } else {
            // The extent is adjusted by placedForView for the current angle, and the result is
            // fitted with that same angle.
            extent = extent.placedForView(angle);
            zoomTo(extent.minX, extent.minY, extent.maxX, extent.maxY, angle);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void center(float x, float y) {
        // Sets the model point shown at the screen center; zoom and angle are unchanged.
        deltaX = x;
        deltaY = y;
        requestRedraw();
    }

    /**
     * <p>
     * zoomTo.
     * </p>
     *
     * @param x a float.
     * @param y a float.
     */
    public void zoomTo(float x, float y) {
        // Fits a small square around the point: ±0.00001 when the model is WGS84, ±1000 otherwise.
        // On an 800 by 600 view the 2000-unit square gives zoom min(0.4, 0.3) = 0.3.
        if (model.isWgs84()) {
            zoomTo(x - 0.00001d, y - 0.00001d, x + 0.00001d, y + 0.00001d, getAngle());
        } else {
            zoomTo(x - 1000f, y - 1000f, x + 1000f, y + 1000f, getAngle());
        }
    }

    /**
     * <p>
     * zoomTo.
     * </p>
     *
     * @param minX a float.
     * @param minY a float.
     * @param maxX a float.
     * @param maxY a float.
     */
    @Deprecated
    public void zoomTo(float minX, float minY, float maxX, float maxY) {
        // Unlike the five-argument form, this resets the angle to 0.
        zoomTo(minX, minY, maxX, maxY, 0d);
    }

    /**
     * <p>
     * zoomTo.
     * </p>
     *
     * @param minX a double.
     * @param minY a double.
     * @param maxX a double.
     * @param maxY a double.
     */
    @Deprecated
    public void zoomTo(double minX, double minY, double maxX, double maxY) {
        zoomTo(minX, minY, maxX, maxY, 0d);
    }

    /** {@inheritDoc} */
    @Override
    public void zoomTo(double minX, double minY, double maxX, double maxY, double angle) {
        setAngle((float) angle);
        // The zoom for each axis is screen size over rectangle span, and abs lets min and max
        // arrive swapped. A zero span gives infinity, or NaN when the screen size is also 0.
        double zoomH = Math.abs(width / (maxX - minX));
        double zoomV = Math.abs(height / (maxY - minY));
        // When both spans are zero the zoom becomes 1. When only one is zero, that axis is marked
        // NaN so the other axis decides alone.
        if (Double.isInfinite(zoomH) && Double.isInfinite(zoomV)) {
            zoomH = 1;
            zoomV = 1;
        } else if (Double.isInfinite(zoomH)) {
            zoomH = Double.NaN;
        } else if (Double.isInfinite(zoomV)) {
            zoomV = Double.NaN;
        }
        // Math.min picks the tighter axis so the whole rectangle fits. For example, an 800 by 600
        // view and a 400 by 100 rectangle give zoomH 2 and zoomV 6, so the zoom is 2. If both are
        // NaN, the previous zoom is kept.
        if (Double.isNaN(zoomH)) {
            if (!Double.isNaN(zoomV)) {
                zoomLevel = zoomV;
            }
        } else if (Double.isNaN(zoomV)) {
            zoomLevel = zoomH;
        } else {
            zoomLevel = Math.min(zoomH, zoomV);
        }
        if (zoomLevel < Float.MIN_VALUE) {
            zoomLevel = Float.MIN_VALUE;
        }
        // The center is the rectangle's midpoint whichever axis decided the zoom, so the other
        // axis shows extra margin.
        deltaX = (float) ((maxX + minX) / 2d);
        deltaY = (float) ((maxY + minY) / 2d);
        requestRedraw();
    }

    /** {@inheritDoc} */
    @Override
    public void zoomTo(float minX, float minY, float maxX, float maxY, float angle) {
        zoomTo((double) minX, (double) minY, maxX, maxY, angle);
    }

    /**
     * <p>
     * flyTo.
     * </p>
     *
     * @param minX a double.
     * @param minY a double.
     * @param maxX a double.
     * @param maxY a double.
     * @param angle a double.
     * @param frameCount a int.
     * @param interpolator a
     *            {@link com.welrania.via.data.FloatInterpolator} object.
     */
    public void flyTo(double minX, double minY, double maxX, double maxY, double angle, int frameCount,
            FloatInterpolator interpolator) {
        // The start rectangle comes from View.getRectangleForView, and the start angle is the
        // view's current angle. A new call replaces any running animation.
        zoomer = new Zoomer(model.getView(), View.getRectangleForView(model), new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY),
                model.getView().getAngle(),
                (float) angle, frameCount, interpolator);
        // Gets the first step drawn; while the zoomer runs, prepareFrame requests the frames that
        // follow.
        requestRedraw();
    }

    /**
     * <p>
     * doZoom.
     * </p>
     *
     * @param newZoom a double.
     * @param fixPositionX a float.
     * @param fixPositionY a float.
     */
    private void doZoom(double newZoom, float fixPositionX, float fixPositionY) {
        // Keeps the point at the fix position on the same model coordinate. With width 800, zoom
        // going from 1 to 1.5 and fixPositionX 0.75: f = 1.5, dX = 0.25 × (1200 − 800) = 100, and
        // deltaX grows by 100 / 1.5 ≈ 66.7. That point, 200 px right of center, was at deltaX +
        // 200 and is now at deltaX + 66.7 + 200 / 1.5 = deltaX + 200.
        double oldZoom = zoomLevel;
        if (newZoom < Float.MIN_VALUE) {
            zoomLevel = Float.MIN_VALUE;
        } else {
            zoomLevel = newZoom;
        }
        // f is taken after clamping, so the shift matches the zoom actually applied.
        double f = zoomLevel / oldZoom;
        float dX = (float) ((fixPositionX - 0.5d) * (width * f - width));
        float dY = (float) ((fixPositionY - 0.5d) * (height * f - height));

        deltaX += dX / zoomLevel;
        // Subtracted because screen y grows downward while model y grows upward.
        deltaY -= dY / zoomLevel;
        requestRedraw();
    }

    /**
     * <p>
     * moveOnScreen.
     * </p>
     *
     * @param dX a double.
     * @param dY a double.
     */
    public void moveOnScreen(double dX, double dY) {
        // Rotating the pixel offset by the angle converts it to model axes the same way
        // screenToModelX/Y do. The center therefore moves by the model distance that (dX, dY)
        // pixels span; at angle 0 and zoom 2, deltaX changes by dX / 2.
        double rotatedX = dX * Math.cos(-angle) - dY * Math.sin(-angle);
        double rotatedY = dX * Math.sin(-angle) + dY * Math.cos(-angle);

        deltaX += rotatedX / zoomLevel;
        deltaY -= rotatedY / zoomLevel;
        requestRedraw();
    }

    /** {@inheritDoc} */
    @Override
    public int getWidth() {
        return width;
    }

    /** {@inheritDoc} */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * <p>
     * Setter for the field <code>width</code>.
     * </p>
     *
     * @param width a int.
     */
    public void setWidth(int width) {
        // Changes only the stored size; listeners hear of a resize through resizeTo, not here.
        this.width = width;
    }

    /**
     * <p>
     * Setter for the field <code>height</code>.
     * </p>
     *
     * @param height a int.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /** {@inheritDoc} */
    @Override
    public Position screenToPosition(double x, double y) {
        double mx = screenToModelX(x, y);
        double my = screenToModelY(x, y);

        Position pos;
        // Model coordinates are always filled in. Target and transformed coordinates are added
        // only when a target-to-model transformation is set.
        boolean hasTarget = (target2modelTransformation != null);

        if (hasTarget) {
            // These return NaN if targetTransformation itself is unset.
            double tx = screenToTargetX(x, y);
            double ty = screenToTargetY(x, y);
            Coordinate c = target2modelTransformation.transform(tx, ty);
            double cx = c.x;
            double cy = c.y;

            pos = new Position((float) x, (float) y, (float) mx, (float) my, (float) tx, (float) ty,
                    (float) cx, (float) cy);
        } else {
            pos = new Position((float) x, (float) y, (float) mx, (float) my);
        }
        return pos;
    }

    /** {@inheritDoc} */
    @Override
    public double screenToModelX(double x, double y) {
        // Moves the origin to the screen center, scales to model units, flips y because screen y
        // grows downward, rotates by the angle and adds the center. Example: an 800 by 600 view,
        // zoom 2, center (100, 50), angle 0. Screen (500, 300) gives 100 / 2 = 50, so model x is
        // 150.
        double viewX = x - width / 2d;
        double viewY = y - height / 2d;
        double offsetX = viewX / zoomLevel;
        double offsetY = -viewY / zoomLevel;
        double rotationX = cos * offsetX - sin * offsetY;
        return deltaX + rotationX;
    }

    /** {@inheritDoc} */
    @Override
    public double screenToModelY(double x, double y) {
        double viewX = x - width / 2d;
        double viewY = y - height / 2d;
        double offsetX = viewX / zoomLevel;
        // In the same example, screen (400, 100) gives viewY −200 and offsetY 100, so model y is
        // 150.
        double offsetY = -viewY / zoomLevel;
        double rotationY = sin * offsetX + cos * offsetY;
        return deltaY + rotationY;
    }


    /**
     * <p>
     * screenToTargetX.
     * </p>
     *
     * @param x a double.
     * @param y a double.
     * @return a double.
     */
    public double screenToTargetX(double x, double y) {
        // Same steps as screenToModelX, but with targetTransformation's zoom and center while
        // sharing this view's angle. Returns NaN when no target is set.
        if (targetTransformation == null) {
            return Double.NaN;
        }

        double viewX = x - width / 2d;
        double viewY = y - height / 2d;
        double offsetX = viewX / targetTransformation.zoom;
        double offsetY = -viewY / targetTransformation.zoom;
        double rotationX = cos * offsetX - sin * offsetY;
        return targetTransformation.deltaX + rotationX;
    }

    /**
     * <p>
     * screenToTargetY.
     * </p>
     *
     * @param x a double.
     * @param y a double.
     * @return a double.
     */
    public double screenToTargetY(double x, double y) {
        if (targetTransformation == null) {
            return Double.NaN;
        }

        double viewX = x - width / 2d;
        double viewY = y - height / 2d;
        double offsetX = viewX / targetTransformation.zoom;
        double offsetY = -viewY / targetTransformation.zoom;
        double rotationY = sin * offsetX + cos * offsetY;
        return targetTransformation.deltaY + rotationY;
    }

    /** {@inheritDoc} */
    @Override
    public double modelToScreenX(double x, double y) {
        // Inverse of screenToModelX: subtract the center, rotate by −angle, scale to pixels and
        // move the origin back to the top-left corner. In the example, model x 150 maps back to
        // screen x 500.
        double rotationX = x - deltaX;
        double rotationY = y - deltaY;
        double offsetX = cos * rotationX + sin * rotationY;
        double viewX = offsetX * zoomLevel;
        return viewX + width / 2d;
    }

    /** {@inheritDoc} */
    @Override
    public double modelToScreenY(double x, double y) {
        double offsetX = x - deltaX;
        double offsetY = y - deltaY;
        double rotationY = -sin * offsetX + cos * offsetY;
        // Negated because model y grows upward. In the example, model y 150 gives rotationY 100
        // and viewY −200, so screen y is 100.
        double viewY = -rotationY * zoomLevel;
        return viewY + height / 2d;
    }

    /**
     * <p>
     * targetToScreenX.
     * </p>
     *
     * @param x a double.
     * @param y a double.
     * @return a double.
     */
    public double targetToScreenX(double x, double y) {
        // Inverse of screenToTargetX using the target zoom and center; NaN when no target is set.
        if (targetTransformation == null) {
            return Double.NaN;
        }

        double rotationX = x - targetTransformation.deltaX;
        double rotationY = y - targetTransformation.deltaY;
        double offsetX = cos * rotationX + sin * rotationY;
        double viewX = offsetX * targetTransformation.zoom;
        return viewX + width / 2d;
    }

    /**
     * <p>
     * targetToScreenY.
     * </p>
     *
     * @param x a double.
     * @param y a double.
     * @return a double.
     */
    public double targetToScreenY(double x, double y) {
        if (targetTransformation == null) {
            return Double.NaN;
        }

        double offsetX = x - targetTransformation.deltaX;
        double offsetY = y - targetTransformation.deltaY;
        double rotationY = -sin * offsetX + cos * offsetY;
        double viewY = -rotationY * targetTransformation.zoom;
        return viewY + height / 2d;
    }

    /** {@inheritDoc} */
    @Override
    public Rectangle2D getVisibleRect() {
        // Bounding box of the screen corners in model space. At angle 0 two opposite corners bound
        // it, but a rotated screen needs all four. With the 800 by 600 view, zoom 2 and center
        // (100, 50), the corners map to (−100, 200) and (300, −100), giving x from −100 to 300 and
        // y from −100 to 200.
        double minX = screenToModelX(0, 0);
        double maxX = minX;
        double minY = screenToModelY(0, 0);
        double maxY = minY;
        double tmpX = screenToModelX(width, height);
        minX = Math.min(minX, tmpX);
        maxX = Math.max(maxX, tmpX);
        double tmpY = screenToModelY(width, height);
        minY = Math.min(minY, tmpY);
        maxY = Math.max(maxY, tmpY);
        if (angle != 0d) {
            tmpX = screenToModelX(0, height);
            minX = Math.min(minX, tmpX);
            maxX = Math.max(maxX, tmpX);
            tmpY = screenToModelY(0, height);
            minY = Math.min(minY, tmpY);
            maxY = Math.max(maxY, tmpY);
            tmpX = screenToModelX(width, 0);
            minX = Math.min(minX, tmpX);
            maxX = Math.max(maxX, tmpX);
            tmpY = screenToModelY(width, 0);
            minY = Math.min(minY, tmpY);
            maxY = Math.max(maxY, tmpY);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * <p>
     * getVisibleRectTarget.
     * </p>
     *
     * @return a {@link java.awt.geom.Rectangle2D} object.
     */
    public Rectangle2D getVisibleRectTarget() {
        // With no target, every corner is NaN, and Math.min/max carry the NaN into the rectangle.
        double minX = screenToTargetX(0, 0);
        double maxX = minX;
        double minY = screenToTargetY(0, 0);
        double maxY = minY;
        double tmpX = screenToTargetX(width, height);
        minX = Math.min(minX, tmpX);
        maxX = Math.max(maxX, tmpX);
        double tmpY = screenToTargetY(width, height);
        minY = Math.min(minY, tmpY);
        maxY = Math.max(maxY, tmpY);
        if (angle != 0d) {
            tmpX = screenToTargetX(0, height);
            minX = Math.min(minX, tmpX);
            maxX = Math.max(maxX, tmpX);
            tmpY = screenToTargetY(0, height);
            minY = Math.min(minY, tmpY);
            maxY = Math.max(maxY, tmpY);
            tmpX = screenToTargetX(width, 0);
            minX = Math.min(minX, tmpX);
            maxX = Math.max(maxX, tmpX);
            tmpY = screenToTargetY(width, 0);
            minY = Math.min(minY, tmpY);
            maxY = Math.max(maxY, tmpY);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * <p>
     * Getter for the field <code>leftSideElements</code>.
     * </p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<SideElement> getLeftSideElements() {
        // Returned directly rather than copied, so callers change the view's own list.
        return leftSideElements;
    }

    /**
     * Animates from a start rectangle and angle to an end rectangle and angle, one doZoom call per
     * frame. Size changes geometrically, the center follows the size change, and the angle changes
     * linearly along the shorter way round.
     */
    private static final class Zoomer {

        private final int nOfFrames;

        /**
         * Frames applied so far; the animation is finished once this reaches nOfFrames.
         */
        private int frameCnt = 0;

        private final ViaView view;

        /**
         * The end rectangle is kept as corners so the last frame can set it exactly.
         */
        private final float endMinX, endMaxX, endMinY, endMaxY;

        private final float startCenterX, startCenterY;

        private final float startDimensionX, startDimensionY;

        /**
         * Per-frame size factor, (end span / start span)^(1/nOfFrames). Going from width 1000 to
         * 10 over 2 frames gives 0.1, so the widths are 1000, 100, 10 and each frame zooms by the
         * same ratio.
         */
        private final float dimensionRateX, dimensionRateY;

        /**
         * angleRate is the wrapped angle difference divided by nOfFrames.
         */
        private final float startAngle, endAngle, angleRate;

        private final FloatInterpolator interpolator;

        /**
         * Always used for the center. The caller's interpolator only shapes the step that drives
         * the size.
         */
        private final FloatInterpolator linearInterpolator = new LinearInterpolator();

        public Zoomer(ViaView view, Rectangle2D startRect, Rectangle2D endRect,
                      float startAngle, float endAngle, int nOfFrames, FloatInterpolator interpolator) {
            this.nOfFrames = nOfFrames;
            this.view = view;
            this.endMinX = (float) endRect.getMinX();
            this.endMaxX = (float) endRect.getMaxX();
            this.endMinY = (float) endRect.getMinY();
            this.endMaxY = (float) endRect.getMaxY();
            this.interpolator = interpolator;
            this.startCenterX = (float) (startRect.getMinX() + startRect.getMaxX()) / 2f;
            this.startCenterY = (float) (startRect.getMinY() + startRect.getMaxY()) / 2f;
            this.startDimensionX = (float) (startRect.getMaxX() - startRect.getMinX());
            this.startDimensionY = (float) (startRect.getMaxY() - startRect.getMinY());
            double dimensionX = endMaxX - endMinX;
            double dimensionY = endMaxY - endMinY;
            this.dimensionRateX = (float) Math.pow(dimensionX
                    / startDimensionX, 1d / nOfFrames);
            this.dimensionRateY = (float) Math.pow(dimensionY / startDimensionY,
                    1d / nOfFrames);
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            float deltaAngle = endAngle - startAngle;
            // Wraps the difference into [−π, π] so the turn goes the short way: from 0.1 to 6.2,
            // the raw 6.1 becomes about −0.18.
            while (deltaAngle > Math.PI) {
                deltaAngle -= Math.PI * 2d;
            }
            while (deltaAngle < -Math.PI) {
                deltaAngle += Math.PI * 2d;
            }
            this.angleRate = deltaAngle / nOfFrames;
            // When the rectangles are identical, frameCnt starts at nOfFrames, so the first doZoom
            // goes straight to the end state, including the end angle.
            if (startRect.getX() == endRect.getX()
                    && startRect.getY() == endRect.getY()
                    && startRect.getHeight() == endRect.getHeight()
                    && startRect.getWidth() == endRect.getWidth()) {
                frameCnt = nOfFrames;
            }
        }

        public void doZoom() {
            // Incremented before use, so frames run from 1 to nOfFrames. The last call, or any
            // call when nOfFrames ≤ 1, takes the else branch.
            frameCnt++;
            double dimensionX = endMaxX - endMinX;
            double dimensionY = endMaxY - endMinY;
            if (frameCnt < nOfFrames) {
                double f = ((double) frameCnt) / nOfFrames;
                // The interpolator maps progress f to a step between 0 and nOfFrames, and each
                // size is start × rate^step.
                double step = interpolator.interpolate(f, 0f, nOfFrames);
                PVector newDimension = new PVector(
                        (float) (startDimensionX * Math.pow(dimensionRateX, step)),
                        (float) (startDimensionY * Math.pow(dimensionRateY, step)));
                // The center moves by the fraction of the size change already done. With start
                // width 1000, end 10 and current 100, that is (100 − 1000) / (10 − 1000) ≈ 0.91 of
                // the way, so center and size arrive together.
                float newCenterX = linearInterpolator.interpolate((newDimension.x - startDimensionX)
                                / (dimensionX - startDimensionX), startCenterX,
                        (endMinX + endMaxX) / 2f);
                float newCenterY = linearInterpolator.interpolate((newDimension.y - startDimensionY)
                                / (dimensionY - startDimensionY), startCenterY,
                        (endMinY + endMaxY) / 2f);

                // When a span changes by less than one unit, that fraction's denominator is near
                // zero, so the center follows step / nOfFrames instead.
                if (Math.abs(dimensionX - startDimensionX) < 1.0d) {
                    newCenterX = linearInterpolator.interpolate(step / nOfFrames,
                            startCenterX, (endMinX + endMaxX) / 2f);
                }
                if (Math.abs(dimensionY - startDimensionY) < 1.0d) {
                    newCenterY = linearInterpolator.interpolate(step / nOfFrames,
                            startCenterY, (endMinY + endMaxY) / 2f);
                }
                view.zoomTo(newCenterX - newDimension.x / 2f, newCenterY - newDimension.y / 2f,
                        newCenterX + newDimension.x / 2f, newCenterY + newDimension.y / 2f,
                        startAngle + angleRate * frameCnt);
            } else {
                // The last frame sets the exact end rectangle and angle, free of accumulated
                // rounding.
                view.zoomTo(endMinX, endMinY, endMaxX, endMaxY, endAngle);
            }
        }

        public boolean finished() {
            return frameCnt >= nOfFrames;
        }
    }

    /**
     * <p>
     * ResizeListener interface.
     * </p>
     *
     */
    public interface ResizeListener {
        /**
         * <p>
         * sizeChanged.
         * </p>
         *
         * @param width a int.
         * @param height a int.
         */
        public void sizeChanged(int width, int height);
    }

    /**
     * <p>
     * resizeTo.
     * </p>
     *
     * @param width a int.
     * @param height a int.
     */
    public void resizeTo(int width, int height) {
        // Only notifies the listeners; this view's width and height change through setWidth and
        // setHeight.
        for (ResizeListener l : resizeListeners) {
            l.sizeChanged(width, height);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setDarkBackground(boolean darkBackground) {
        this.darkBackground = darkBackground;
    }

    /**
     * <p>
     * isDarkBackground.
     * </p>
     *
     * @return a boolean.
     */
    public boolean isDarkBackground() {
        return darkBackground;
    }

    /**
     * <p>
     * Setter for the field <code>manualControl</code>.
     * </p>
     *
     * @param manualControl a boolean.
     */
    public void setManualControl(boolean manualControl) {
        this.manualControl = manualControl;
    }

    /**
     * <p>
     * isManualControl.
     * </p>
     *
     * @return a boolean.
     */
    public boolean isManualControl() {
        return manualControl;
    }

    /**
     * <p>
     * Getter for the field <code>manualRedrawCount</code>.
     * </p>
     *
     * @return a int.
     */
    public int getManualRedrawCount() {
        return manualRedrawCount;
    }

    /**
     * <p>
     * doManualRedraw.
     * </p>
     *
     * @return a boolean.
     */
    public boolean doManualRedraw() {
        // Takes one unit of the budget set by requestRedraws, and returns false once the budget is
        // used up.
        if (manualRedrawCount > 0) {
            manualRedrawCount--;
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * manualRedrawDone.
     * </p>
     */
    public void manualRedrawDone() {
        // Does nothing when requestRedraws has not set a latch.
        if (manualRedrawLatch != null) {
            manualRedrawLatch.countDown();
        }
    }

    /**
     * <p>
     * requestRedraws.
     * </p>
     *
     * @param count a int.
     */
    public void requestRedraws(int count) {
        // A count of 0 or less returns at once. The latch is assigned before the count, and both
        // fields are volatile, so a thread that sees the new count also sees the new latch.
        if (count > 0) {
            manualRedrawLatch = new CountDownLatch(count);
            manualRedrawCount = count;
            requestRedraw();
            try {
                // Blocks until manualRedrawDone has been called count times. On interrupt, manual
                // control is switched off, the latch is cleared and a RuntimeException is thrown.
                manualRedrawLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                manualControl = false;
                manualRedrawLatch = null;
                throw new RuntimeException("got interrupted.");
            }
        }
    }

    /**
     * <p>
     * addResizeListener.
     * </p>
     *
     * @param listener a {@link com.welrania.via.ViaViewImpl.ResizeListener}
     *            object.
     */
    public void addResizeListener(ResizeListener listener) {
        resizeListeners.add(listener);
    }

    /**
     * <p>
     * Setter for the field <code>targetTransformation</code>.
     * </p>
     *
     * @param targetTransformation a
     *            {@link com.welrania.via.Transformation} object.
     * @param target2modelCoordinateTransformation a
     *            {@link com.welrania.utils.geotools.CoordinateTransformation} object.
     */
    void setTargetTransformation(Transformation targetTransformation,
                                 CoordinateTransformation target2modelCoordinateTransformation) {
        // Both are set together. screenToPosition checks the second, while the target conversions
        // check the first.
        this.targetTransformation = targetTransformation;
        this.target2modelTransformation = target2modelCoordinateTransformation;
    }

    private Transformation targetTransformation;

    private CoordinateTransformation target2modelTransformation;

}
