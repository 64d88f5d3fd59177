package com.welrania.via;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Canvas;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.event.KeyEvent;

/**
 * VIA-specific things beyond the basic processings.
 * 
 */
public abstract class ViaPainter extends PApplet {
	/**
	 * PApplet is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/** Prefs. */
	private final Preferences prefs;

	/**
	 * If set to false, no caching should be made (layer). So when rendering
	 * directly to the screen, there more be no caching, because as soon as the
	 * layer should be rendered again, it is possible that no screen is
	 * available.
	 */
	private boolean allowCaching = true;

	/**
	 * Set to true, if we are currently recording. Heavy operations (like
	 * listing all vehicle ids), can be done.
	 */
	private boolean isRecording = false;

	/**
	 * Metadata set that can be used by plugins using the Painter.
	 */
	private Map<String, Object> metadata = new HashMap<String, Object>();

	/**
	 * The preferences are stored as given and returned unchanged by getPreferences.
	 */
	public ViaPainter(Preferences prefs) {
		this.prefs = prefs;
	}
	
	public boolean getAllowCaching() {
		return allowCaching;
	}

	public void setAllowCaching(boolean allowCaching) {
		this.allowCaching = allowCaching;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setIsRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
	
	public Preferences getPreferences() {
		return this.prefs;
	}

	// ------------------------------------------------------------------------
	// "Real" implementation in every implementing class necessary
	// ------------------------------------------------------------------------

	/**
	 * Get the canvas, which can, e.g. be added to a JPanel.
	 * 
	 * @return the canvas
	 */
	public abstract Canvas getCanvas();

	public abstract float getZoomLevel();

	/**
	 * Should be implemented in every subclass and make sure that the scene is
	 * redrawn
	 */
	public abstract void requestRedraw();

	public abstract Rectangle2D getVisibleRect();

	/**
	 * Get the metadata map.
	 * 
	 * @return the metadata map
	 */
	public Map<String, Object> getMetadata() {
		// This is the live map, not a copy, so plugins share and change the same entries.
		return metadata;
	}

	// ------------------------------------------------------------------------

	public void line(double x1, double y1, double x2, double y2) {
		// delegate to implementation in PApplet
		super.line((float) x1, (float) y1, (float) x2, (float) y2);
	}

	/** ViaPlus does not need key events. */
	@Override
	protected void handleKeyEvent(KeyEvent event) {}

	/** Using the text function of processing. */
	@Override
	public void text(String str, float x, float y) {
		// temp translate
		this.translate(x, y);
		// The text is drawn at the origin after a temporary translate, so the current scale and
		// flip act about the label point. The translate is undone afterwards.
		super.text(str, 0, 0);
		this.translate(-x, -y);
	}

	/**
	 * @param str
	 * @param x
	 * @param y
	 * @param localfont
	 *            The font to use
	 * @param textSize
	 *            in model units
	 * @param textColorAsHex
	 *            the color of the text
	 * @param labelPosition
	 * @param drawingThickness
	 * @param isBackgroundActive
	 * @param bgColor
	 */
	public void label(String str, float x, float y, PFont localfont,
			float textSize, int textColorAsHex, LabelPosition labelPosition,
			float drawingThickness, boolean isBackgroundActive, int bgColor) {
		// Offsets below are in model units: screen sizes are divided by zoom. Example: at zoom 2 a
		// 100 px wide text is 50 units wide.
		float zoom = getZoomLevel();

		// modify the position of the label
		float offsetX = 0;
		float offsetY = 0;

		// due the stuff so these are around the symbol and do not cover the
		// symbol
		textFont(localfont);
		textSize(textSize);

		// Width is measured at textSize, while drawing later uses textSize / zoom. Dividing by
		// zoom here keeps the two in step.
		float textWidth = (textWidth(str)) / zoom;
		// Ascent only, used for middle alignment. The height below adds descent and sets the
		// background box.
		float textHeightReal = (localfont.ascent() * textSize) / zoom;
		float textHeight = (localfont.ascent() + localfont.descent()) * textSize
				/ zoom;

		// x alignment; = left
		if (labelPosition == LabelPosition.TOP_LEFT
				|| labelPosition == LabelPosition.MIDDLE_LEFT
				|| labelPosition == LabelPosition.BOTTOM_LEFT) {
			// Left positions put the whole text left of the point, with a 1.5 × thickness gap.
			// Example: thickness 2 and width 40 give -43.
			offsetX = -1.5f * drawingThickness - textWidth;
		}
		// x alignment; = centered
		if (labelPosition == LabelPosition.TOP_CENTER
				|| labelPosition == LabelPosition.MIDDLE_CENTER
				|| labelPosition == LabelPosition.BOTTOM_CENTER) {
			offsetX = -textWidth / 2;
		}
		// x alignment; = right
		if (labelPosition == LabelPosition.TOP_RIGHT
				|| labelPosition == LabelPosition.MIDDLE_RIGHT
				|| labelPosition == LabelPosition.BOTTOM_RIGHT) {
			offsetX = 1.1f * drawingThickness;
		}

		// y alignment; = top
		if (labelPosition == LabelPosition.TOP_LEFT
				|| labelPosition == LabelPosition.TOP_CENTER
				|| labelPosition == LabelPosition.TOP_RIGHT) {
			// Example: thickness 3 gives 3 / 0.6 + 2 = 7 units upwards.
			offsetY = drawingThickness / 0.6f + 2;
		}
		// y alignment; = middle
		if (labelPosition == LabelPosition.MIDDLE_LEFT
				|| labelPosition == LabelPosition.MIDDLE_CENTER
				|| labelPosition == LabelPosition.MIDDLE_RIGHT) {
			// Pulls the text down by a bit under a third of its ascent so it sits roughly on the
			// point's centre line.
			offsetY = -(textHeightReal) / (3.6f);
		}
		// y alignment; = bottom (so top of text! should be above that symbol)
		if (labelPosition == LabelPosition.BOTTOM_LEFT
				|| labelPosition == LabelPosition.BOTTOM_CENTER
				|| labelPosition == LabelPosition.BOTTOM_RIGHT) {
			// Lowers the label by about half its height plus the thickness and 3 more, so it sits
			// below the symbol.
			offsetY = -textHeight / 1.8f - 1.1f * drawingThickness - 3;
		}

		// if the background of the label is visible fill a rect as background
		if (isBackgroundActive) {
			noStroke();

			fill(bgColor);
			rectMode(CORNER);

			// Adds a margin of 2 screen px left and right, 4 px below and 2 px above the text,
			// converted to model units by / zoom.
			rect(x + offsetX - 2f / zoom, y + offsetY - 4f / zoom, textWidth
					+ 4f / zoom, textHeight + 6f / zoom);
		}

		// draw some text
		fill(textColorAsHex, ColorUtils.getAlpha(textColorAsHex));
		textFont(localfont);
		// Uses textSize / zoom so the glyphs keep the same screen size at any zoom.
		textSize(textSize / zoom);
		textAlign(LEFT);
		pushMatrix();
		// The y axis is flipped for drawing and would mirror the text. Flipping again and negating
		// y with its offset draws it upright at the same place.
		scale(1, -1);
		text(str, x + offsetX, -y - offsetY);
		popMatrix();
	}

	/**
	 * Draws the image with its corner at the given coordinate, moving the
	 * fractional part of the coordinate into a translation.
	 * 
	 * @param image
	 *            the image to be drawn
	 * @param x1
	 *            the x (root) coordinate where the image should be painted
	 * @param y1
	 *            the y (root) coordinate where the image should be painted
	 * @param width
	 *            the unscaled (model) width of this image
	 * @param height
	 *            the unscaled (model) height of this image
	 */
	public void betterImage(PImage image, double x1, double y1, double width,
			double height) {
		try {

			// The popMatrix in finally runs even if drawing throws, so the matrix stack stays
			// balanced.
			this.pushMatrix();

			double deltaX = x1;
			double deltaY = y1;

			// points don't like float values (so round them)
			int roundX = (int) deltaX;
			// The int cast truncates toward zero. Example: 3.7 gives 3 and -3.7 gives -3, leaving
			// fractions 0.7 and -0.7.
			int roundY = (int) deltaY;

			// if they had some, add them in translated stuff
			deltaX -= roundX;
			deltaY -= roundY;

			// draw on the point with the float values as translate
			super.translate((float) deltaX, (float) deltaY);

			// Flips y so the image is not upside down. The image is placed at -y1 - height so its
			// lower edge is at y1.
			super.scale(1, -1);

			imageMode(CORNER);
			super.image(image, (float) x1, (float) (-y1 - height),
					(float) width, (float) height);

		} finally {
			this.popMatrix();
		}

	}

	/**
	 * Tint a new image.
	 * 
	 * @param image
	 *            the image to be tinted
	 * @param tintColor
	 *            the tinting color
	 * @return the new tinted image
	 */
	public static PImage tintImage(PImage image, int tintColor) {
		// Only the alpha of each source pixel is kept. Its colour is replaced by the tint RGB.
		PImage tintedImage = new PImage(image.width, image.height, ARGB);
		int[] image1Pixels = image.pixels;
		int[] tintedImagePixels = tintedImage.pixels;
		int targetRGB = tintColor & 0x00FFFFFF;
		// Alpha is masked after the shift because >> copies the sign bit into the top bits.
		int targetAlpha = (tintColor >> 24) & 0xFF;
		for (int i = 0, n = image1Pixels.length; i < n; i++) {
			int pixel = image1Pixels[i];
			int a = (pixel >> 24) & 0xFF; // Alpha
			// Multiplication and division come before the shift, which comes before the OR.
			// Example: tint alpha 255 and pixel alpha 128 give 128; tint alpha 128 gives 64.
			tintedImagePixels[i] = targetAlpha * a / 255 << 24 | targetRGB;
		}
		return tintedImage;
	}
	
	// ------------------------------------------------------------------------
	// -- CORRDINATE SYSTEM CALCULATION --
	// ------------------------------------------------------------------------

	/**
	 * Get the {@link Preferences.KnownCrs} identifier of the base CRS (i.e. all
	 * data is now interpreted to be in this CRS).
	 * 
	 * @return the {@link Preferences.KnownCrs} identifier of the base CRS
	 */
	public abstract Preferences.KnownCrs getBaseCrs();

	/**
	 * Get the {@link Preferences.KnownCrs} identifier of the target CRS (i.e.
	 * all data will be transformed to this CRS).
	 * 
	 * @return the {@link Preferences.KnownCrs} identifier of the target CRS
	 */
	public abstract Preferences.KnownCrs getTargetCrs();

	/**
	 * Get the base transformation.
	 * 
	 * @return a valid {@link Transformation}
	 */
	public abstract Transformation getBaseTransformation();

	/**
	 * Get the target transformation.
	 * 
	 * @return a valid {@link Transformation}
	 */
	public abstract Transformation getTargetTransformation();

	/**
	 * Set the coordinate transformations that will be used for further
	 * rendering.
	 * 
	 * @param srs1
	 *            the first CRS to use
	 * @param srs2
	 *            the second CRS to use
	 */
	public abstract void setCoordinateTransformation(Preferences.KnownCrs srs1,
			Preferences.KnownCrs srs2);

	/**
	 * Get the transformation to transform from base CRS to target CRS.
	 */
	public abstract CoordinateTransformation getTargetCoordinateTransformation();

	/**
	 * Get the transformation to transform from target CRS to model CRS.
	 */
	public abstract CoordinateTransformation getTargetToModelCoordinateTransformation();

	/**
	 * Apply the transformation to transform from base CRS to screen
	 * coordinates.
	 */
	public abstract void applyScreenCrs();

	/**
	 * Apply the transformation to transform to base CRS. This reverts
	 * {@link #applyScreenCrs()}.
	 */
	public abstract void applyBaseCrs();

	/**
	 * Apply the transformation to transform to target CRS.
	 */
	public abstract void applyTargetCrs();

}
