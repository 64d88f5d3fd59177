/*
 * Provides a ViaDrawer for tests whose painter records calls instead of drawing. Filled shapes
 * become DrawnShape entries; text sizes, stroke colours and stroke weights are appended to public
 * lists that a test reads after a display call. The drawer hands out one Painter both as its
 * ViaPainter and as its PApplet, so both routes record into the same lists. The painter reports
 * zoom level 1, a fixed visible rectangle around the origin and no canvas, and its CRS and
 * transformation methods return null or do nothing.
 */
package com.welrania.via.extensions.aggregator;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.app.preferences.Preferences;

import java.awt.Canvas;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

/**
 * A drawer whose painter records the filled shapes instead of drawing: per shape its fill colour
 * and first vertex.
 */
public class TestDrawer implements ViaDrawer {

	/**
	 * One filled shape: the fill colour in effect at endShape and the first vertex given after
	 * beginShape.
	 */
	public static class DrawnShape {
		public final int fill;
		public final float x;
		public final float y;

		DrawnShape(int fill, float x, float y) {
			this.fill = fill;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Shapes in the order endShape was called.
	 */
	public final List<DrawnShape> shapes = new ArrayList<>();
	/** the text sizes set, in order; text is drawn only where the test gives the painter graphics */
	public final List<Float> textSizes = new ArrayList<>();
	/** the stroke colours and weights set, in order */
	public final List<Integer> strokes = new ArrayList<>();
	/**
	 * Filled independently of strokes by strokeWeight calls, so an index in one list need not
	 * match the same index in the other.
	 */
	public final List<Float> strokeWeights = new ArrayList<>();
	private final Painter painter = new Painter();

	@Override
	public ViaPainter getPainter() {
		return painter;
	}

	@Override
	public PApplet getPGraphics() {
		return painter;
	}

	@Override
	public void requestRedraw() {
	}

	private class Painter extends ViaPainter {
		/**
		 * Last colour passed to fill; the alpha is dropped, and noFill leaves this unchanged, so a
		 * shape drawn after noFill records the previous colour.
		 */
		private int fill;
		/**
		 * First vertex of the current shape, or null until vertex is called after beginShape.
		 */
		private float[] first = null;

		Painter() {
			super(new Preferences());
		}

		@Override
		public void textSize(float size) {
			textSizes.add(size);
			// Also passed on, so the painter's own text size stays in step with what was recorded.
			super.textSize(size);
		}

		@Override
		public void fill(int rgb, float alpha) {
			fill = rgb;
		}

		@Override
		public void noFill() {
		}

		@Override
		public void stroke(int rgb, float alpha) {
			// Only the colour is recorded; the alpha is dropped, and noStroke records nothing.
			strokes.add(rgb);
		}

		@Override
		public void noStroke() {
		}

		@Override
		public void strokeWeight(float weight) {
			strokeWeights.add(weight);
		}

		@Override
		public void beginShape() {
			// Reset so each shape records its own first vertex rather than one left over from the
			// previous shape.
			first = null;
		}

		@Override
		public void vertex(float x, float y) {
			// Later vertices of the same shape are ignored.
			if (first == null) {
				first = new float[] {x, y};
			}
		}

		@Override
		public void endShape(int mode) {
			// Needs at least one vertex since beginShape; with none, first is null and this throws
			// a NullPointerException. The mode is ignored.
			shapes.add(new DrawnShape(fill, first[0], first[1]));
		}

		@Override
		public Canvas getCanvas() {
			return null;
		}

		@Override
		public float getZoomLevel() {
			return 1;
		}

		@Override
		public void requestRedraw() {
		}

		@Override
		public Rectangle2D getVisibleRect() {
			// Covers x and y from -10000 to 10000.
			return new Rectangle2D.Double(-10000, -10000, 20000, 20000);
		}

		@Override
		public Preferences.KnownCrs getBaseCrs() {
			return null;
		}

		@Override
		public Preferences.KnownCrs getTargetCrs() {
			return null;
		}

		@Override
		public com.welrania.via.Transformation getBaseTransformation() {
			return null;
		}

		@Override
		public com.welrania.via.Transformation getTargetTransformation() {
			return null;
		}

		@Override
		public void setCoordinateTransformation(Preferences.KnownCrs srs1, Preferences.KnownCrs srs2) {
		}

		@Override
		public CoordinateTransformation getTargetCoordinateTransformation() {
			return null;
		}

		@Override
		public CoordinateTransformation getTargetToModelCoordinateTransformation() {
			return null;
		}

		@Override
		public void applyScreenCrs() {
		}

		@Override
		public void applyBaseCrs() {
		}

		@Override
		public void applyTargetCrs() {
		}
	}
}
