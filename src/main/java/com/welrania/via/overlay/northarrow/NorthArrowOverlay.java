/*
 * Draws a compass in the top-left corner of the view: a filled disc with a rim, and an arrowhead
 * with an "N", all rotated by the view's angle. The size, colours and angle can be changed from a
 * Swing settings panel or from scripts. Each setter stores its value (the angle lives in the
 * model's view, not in this class), asks for a redraw only while the overlay is active, and then
 * copies every value back into the panel. The same four values are written and read by save/load
 * as config strings and by saveStyle/loadStyle as typed style parameters.
 */
package com.welrania.via.overlay.northarrow;

import com.welrania.via.SideElement;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * This is an overlay which draws a north arrow (a compass)
 */
public class NorthArrowOverlay extends Overlay {

	/**
	 * Kept because display reads the view's angle and left side elements from it, and the setters
	 * request redraws through it.
	 */
	final ViaModelImpl model;
	private String fontName = null;
	/**
	 * Radius in pixels: the disc is 2*size wide, and its centre sits size+20 from the top edge.
	 */
	private float size = 30;

	private int fgColor = 0xFFC8C8C8;
	private int bgColor = 0xC8000000;

	private final SettingsPanel settingsPanel;

	/**
	 * Constructor, defaults to disabled.
	 * @param model
	 */
	public NorthArrowOverlay(ViaModelImpl model)
	{
		super(model, "North Arrow");
		setActive(false);
		this.model = model;

		// Created last because the panel's constructor reads the overlay's current size, colours
		// and angle to initialise its controls.
		settingsPanel = new SettingsPanel(this);

	}

	public void display(ViaDrawer drawer) {
		PApplet pg = drawer.getPGraphics();

		fontName = drawer.getPainter().getPreferences().getFontname();

		// The rim is thicker only above 40, e.g. size 30 gives 1.5 and size 41 gives 3.
		float majorStrokeWidth = size > 40 ? 3 : 1.5f;

		// Each visible left side element pushes the compass right by its width plus a 20 pixel
		// gap, e.g. widths 100 and 50 give offsetX 190 and, with size 30, centerX 240.
		int offsetX = 0;
		for (SideElement elem : model.getView().getLeftSideElements())
		{
			if (elem.isVisible())
				offsetX += 20 + elem.getWidth();
		}

		float centerX = size + 20 + offsetX;
		float centerY = size + 20;
		float angle = model.getView().getAngle();

		// The background disc is painted first so the rim and the arrow land on top of it.
		pg.noStroke();
		pg.fill(bgColor, ColorUtils.getAlpha(bgColor));
		pg.ellipse(centerX, centerY, size * 2, size * 2);

		pg.stroke(fgColor, ColorUtils.getAlpha(fgColor));
		pg.strokeWeight(majorStrokeWidth);
		pg.noFill();
		pg.ellipse(centerX, centerY, size * 2, size* 2);

		// Translation and rotation apply only to the arrow and the letter; popMatrix at the end
		// restores the untouched transform.
		pg.pushMatrix();
		pg.translate(centerX, centerY);
		pg.rotate(angle);

		// draw north arrow
		double x;
		double y;

		// angle where arrow should end
		double a = Math.PI / 6;

		x = 0;
		y = 0;

		// The arrow is built in local coordinates with its tip pointing up, and a = π/6 spreads
		// the tails 30° from vertical; for size 30 the tip is (0,-30), the right tail (15, 25.98),
		// the notch (0,15) and the left tail (-15, 25.98).
		double endOfArrowX = 0, endOfArrowY = -size;
		double endOfLinesX = size * Math.sin(a), endOfLinesY = size * Math.cos(a);

		// middle point of arrow as polygon is filled on the right side
		double tempX = 0, tempY = size * 0.5;

		double tempX2 = -endOfLinesX, tempY2 = endOfLinesY;


		pg.fill(fgColor, ColorUtils.getAlpha(fgColor));
		pg.stroke(fgColor, ColorUtils.getAlpha(fgColor));
		pg.strokeWeight(0);


		// draw north arrow
		pg.quad((float) (x + endOfArrowX), (float) (y + endOfArrowY), (float) (x + endOfLinesX),
				(float) (y + endOfLinesY), (float) (x + tempX), (float) (y + tempY), (float) (x + tempX2),
				(float) (y + tempY2));

		// The font scales with the radius (size 30 gives about 17.1), and if no font is returned
		// the letter is skipped.
		float fontSize = size / 1.75f;
		PFont font = drawer.getPainter().createFont(fontName, fontSize);

		if (font != null) {
			pg.fill(bgColor, ColorUtils.getAlpha(bgColor));
			pg.textFont(font);
			pg.textAlign(PApplet.CENTER);// text align center
			String n = "N";
			// The baseline is lowered by a quarter of the font size so the centred "N" sits near
			// the disc centre, drawn in the background colour over the arrow and rotated with it.
			pg.text(n, (float) x, (float) (y + fontSize / 4));
		}

		pg.popMatrix();

	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	public ScriptOverlay getScriptingOverlay(ScriptContext context) {
		return new NorthArrowScripting(context);
	}

	void setFgColor(int fgColor) {
		this.fgColor = fgColor;
		if (isActive())
			model.requestRedraw();
		// Setting the panel's sliders can fire their change listeners, which call back into these
		// setters when a slider value actually changes.
		settingsPanel.updateControls(this);
	}

	int getFgColor() {
		return this.fgColor;
	}

	void setBgColor(int bgColor) {
		this.bgColor = bgColor;
		if (isActive())
			model.requestRedraw();
		settingsPanel.updateControls(this);
	}

	int getBgColor() {
		return this.bgColor;
	}

	void setSize(float size) {
		this.size = size;
		if (isActive())
			model.requestRedraw();
		settingsPanel.updateControls(this);
	}

	float getSize() {
		return this.size;
	}

	/**
	 * The angle is in radians and is stored in the view, so the compass rotation and the view's
	 * rotation are the same value.
	 */
	void setAngle(float angle) {
		model.getView().setAngle(angle);
		if (isActive())
			model.requestRedraw();
		settingsPanel.updateControls(this);
	}
	float getAngle() {
		return model.getView().getAngle();
	}

	@Override
	public void save(SaveHelper saveHelper) {
		super.save(saveHelper);
		Group cfg = saveHelper.getConfigGroup();

		// Colours are written as signed decimals, e.g. 0xFFC8C8C8 becomes "-3618616", which
		// Integer.parseInt reads back unchanged.
		cfg.addParam("size", Float.toString(this.size));
		cfg.addParam("angle", Float.toString(getAngle()));

		cfg.addParam("fgColor", Integer.toString(fgColor));
		cfg.addParam("bgColor", Integer.toString(bgColor));
	}
	@Override
	public void load(LoadHelper loadHelper) {
		super.load(loadHelper);
		Group cfg = loadHelper.getConfigGroup();

		String val = cfg.getParamValue("analog");
		val = cfg.getParamValue("size");
		// Each key is optional, and a missing key keeps the current value; the angle goes through
		// setAngle because it lives in the view.
		if (val != null) size = Float.parseFloat(val);
		val = cfg.getParamValue("angle");
		if (val != null) setAngle(Float.parseFloat(val));

		val = cfg.getParamValue("fgColor");
		if (val != null) fgColor = Integer.parseInt(val);
		val = cfg.getParamValue("bgColor");
		if (val != null) bgColor = Integer.parseInt(val);

		settingsPanel.updateControls(this);
	}
	@Override
	public void saveStyle(Group style) {
		style.addParam("size", size);
		style.addParam("angle", getAngle());
		style.addParam("fgColor", fgColor);
		style.addParam("bgColor", bgColor);
	}
	@Override
	public void loadStyle(Group style) {
		// The current values are passed as defaults, so absent style keys leave them unchanged.
		size = style.getFloatParamValue("size", size);
		setAngle(style.getFloatParamValue("angle", getAngle()));
		fgColor = style.getIntParamValue("fgColor", fgColor);
		bgColor = style.getIntParamValue("bgColor", bgColor);
	}

	public class NorthArrowScripting extends ScriptOverlay {

		public NorthArrowScripting(ScriptContext context) {
			super(NorthArrowOverlay.this, context);
		}

		public void setFgColor(long color) {
			// Only the low 32 bits are kept, and an alpha byte of zero is forced to opaque, e.g.
			// 0xFF0000 becomes 0xFFFF0000, so a script can pass plain RGB.
			int c = (int)(0xffffffffL & color); // map to unsigned
			int alpha = c & 0xff000000;
			if (alpha == 0)
				c |= 0xff000000;
			NorthArrowOverlay.this.setFgColor(c);
		}
		public long getFgColor() {
			return NorthArrowOverlay.this.fgColor;
		}

		public void setBgColor(long color) {
			int c = (int)(0xffffffffL & color); // map to unsigned
			int alpha = c & 0xff000000;
			if (alpha == 0)
				c |= 0xff000000;
			NorthArrowOverlay.this.setBgColor(c);
		}
		public long getBgColor() {
			return NorthArrowOverlay.this.bgColor;
		}

		public void setSize(float size) {
			NorthArrowOverlay.this.setSize(size);
		}
		public float getSize() {
			return NorthArrowOverlay.this.size;
		}

		public void setAngle(float angle) {
			NorthArrowOverlay.this.setAngle(angle);
		}
		public float getAngle() {
			return NorthArrowOverlay.this.getAngle();
		}
	}
}
