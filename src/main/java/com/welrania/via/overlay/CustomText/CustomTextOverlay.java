/*
 * Draws a user-entered line of text in a filled box along the bottom-left of the view, with
 * colors, text and font size saved as style parameters and editable from a settings panel and from
 * scripts. display recreates the font only when the painter preferences' font name or size differ
 * from the cached values. loadStyle and the script setters push values into the SettingsPanel
 * through updateControls, while the panel writes straight back into the package-private fields
 * fgColor, bgColor and text. The overlay starts inactive.
 */
package com.welrania.via.overlay.CustomText;

import com.welrania.utils.data.StringUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;

import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

public class CustomTextOverlay extends Overlay {

	private final SettingsPanel settingsPanel;
	private PFont font;
	private String fontName;
	private float fontSize;

	/**
	 * Colors are ARGB ints: opaque black text on an opaque white box by default.
	 */
	int fgColor = 0xff000000;
	int bgColor = 0xffffffff;
	String text = "";

	public CustomTextOverlay(final ViaModel model) {
		super(model, "Custom Text");
		font = null;
		fontName = null;
		fontSize = 14f;
		setActive(false);
		settingsPanel = new SettingsPanel(this);
	}

	/**
	 * Package access so SettingsPanel can request redraws.
	 */
	ViaModel getModel() {
		return model;
	}

	@Override
	public void display(final ViaDrawer drawer) {
		if (font == null
				|| !StringUtils.equal(fontName, drawer.getPainter()
						.getPreferences().getFontname())
				|| fontSize != drawer.getPainter().getPreferences()
						.getFontsize()) {
			fontName = drawer.getPainter().getPreferences().getFontname();
			fontSize = drawer.getPainter().getPreferences().getFontsize();
			font = drawer.getPainter().createFont(fontName, fontSize);
		}

		final PApplet graphics = drawer.getPGraphics();

		// The current rect mode is read from the underlying graphics and switched to CORNER so
		// rect takes x, y, width and height.
		int oldMode = graphics.g.rectMode;
		graphics.rectMode(PConstants.CORNER);
		graphics.textAlign(PConstants.LEFT);
		graphics.noStroke();
		graphics.fill(bgColor);
		// The box covers the left half of the view and is fontSize + 5 high; with height 600 and
		// fontSize 14 it spans y 581 to 600 and the text baseline sits at y 595.
		graphics.rect(0, graphics.height - 5 - fontSize, graphics.width / 2f,
				5f + fontSize);
		graphics.fill(fgColor);
		graphics.textFont(font);
		graphics.textSize(fontSize);
		graphics.text(text, 5f, graphics.height - 5f);
		// Restores the rect mode that was active before drawing.
		graphics.rectMode(oldMode);
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	@Override
	public void save(final SaveHelper saveHelper) {
		super.save(saveHelper);
		// Style parameters are stored in the same config group as the base overlay settings.
		saveStyle(saveHelper.getConfigGroup());
	}

	@Override
	public void load(final LoadHelper loadHelper) {
		super.load(loadHelper);
		loadStyle(loadHelper.getConfigGroup());
	}

	@Override
	public void saveStyle(final Group style) {
		style.addParam("fontName", fontName);
		style.addParam("fontSize", fontSize);
		style.addParam("bgColor", bgColor);
		style.addParam("fgColor", fgColor);
		style.addParam("text", text);
	}

	@Override
	public void loadStyle(final Group style) {
		// Parameters missing from the group keep their current values, which serve as defaults.
		fontName = style.getParamValue("fontName", fontName);
		fontSize = style.getFloatParamValue("fontSize", fontSize);
		bgColor = style.getIntParamValue("bgColor", bgColor);
		fgColor = style.getIntParamValue("fgColor", fgColor);
		text = style.getParamValue("text", text);
		settingsPanel.updateControls();
	}

	/** for scripting */
	private void setFgColor(final int fgColor) {
		this.fgColor = fgColor;
		settingsPanel.updateControls();
	}

	/** for scripting */
	private void setBgColor(final int bgColor) {
		this.bgColor = bgColor;
		settingsPanel.updateControls();
	}

	/** for scripting */
	private void setText(final String text) {
		this.text = text;
		settingsPanel.updateControls();
	}

	/** for scripting */
	private void setFontSize(final double size) {
		this.fontSize = (float) size;
		settingsPanel.updateControls();
	}

	@Override
	public ScriptOverlay getScriptingOverlay(final ScriptContext context) {
		return new TextOverlayScripting(context);
	}

	public class TextOverlayScripting extends ScriptOverlay {

		TextOverlayScripting(final ScriptContext context) {
			super(CustomTextOverlay.this, context);
		}

		/**
		 * The int cast keeps the low 32 bits; if the alpha byte is zero the color is made opaque,
		 * so 0x00ff00 becomes 0xff00ff00 and a fully transparent color cannot be set from a
		 * script.
		 */
		public void setFgColor(final long color) {
			int c = (int) ((~0x0L) & color);
			int b = c & ~0xffffff;
			if (b == 0) {
				c |= 0xff000000;
			}
			CustomTextOverlay.this.setFgColor(c);
		}

		/**
		 * The int is sign-extended to long, so opaque colors come back negative: 0xff000000 is
		 * returned as -16777216.
		 */
		public long getFgColor() {
			return CustomTextOverlay.this.fgColor;
		}

		public void setBgColor(final long color) {
			int c = (int) ((~0x0L) & color);
			if ((c & ~0xffffff) == 0) {
				c |= 0xff000000;
			}
			CustomTextOverlay.this.setBgColor(c);
		}

		public long getBgColor() {
			return CustomTextOverlay.this.bgColor;
		}

		public void setText(final String text) {
			CustomTextOverlay.this.setText(text);
		}

		public String getText() {
			return CustomTextOverlay.this.text;
		}

		public void setSize(final double fontSize) {
			CustomTextOverlay.this.setFontSize(fontSize);
		}

		public float getSize() {
			return CustomTextOverlay.this.fontSize;
		}
	}
}
