package com.welrania.via.overlay.legend;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.StringUtils;
import com.welrania.via.SideElement;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendUtils;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PImage;

/**
 * An overlay showing the current legend items.
 * 
 */
public class LegendOverlay extends Overlay implements SideElement {
	
	/**
	 * Colors are packed ARGB ints; the high byte is alpha, so 0xf0 here makes the default
	 * background slightly translucent.
	 */
	private int bgColor = 0xf0ffffff;
	private int borderColor = 0xffffffff;
	private int fgColor = 0xff000000;
	private float borderWidth = 1;
	/**
	 * Null means the font name from the model's preferences is used at draw time, so a preference
	 * change takes effect without touching this field.
	 */
	private String fontName = null;
	private float fontSize = 14;
	/**
	 * Remembers the size entryFont was created with, so display can tell when the font must be
	 * rebuilt.
	 */
	private float lastUsedFontSize = fontSize;
	private final ViaLegend legend;
	private SettingsPanel settingsPanel = null;
	private PFont entryFont = null;
	private int width = 250;
	
	/**
	 * Keyed by Icon identity/equality; cleared wholesale by cleanCache once it exceeds 100
	 * entries.
	 */
	private final Map<Icon, PImage> iconCache = new HashMap<>();

	/**
	 * Constructor.
	 * 
	 * @param model the model
	 */
	public LegendOverlay(final ViaModel model) {
		super(model, "Legend");
		// Inserted at index 0 so the legend comes first among the left side elements.
		model.getView().getLeftSideElements().add(0, this);
		setActive(false);
		this.legend = model.getLegend();
		// Any legend change triggers a redraw even while the overlay is inactive.
		this.legend.addListener(model::requestRedraw);
	}
	
	@Override
	public JPanel getSettingsPanel() {
		// Built lazily on first request and then reused, so load can refresh it only if it exists.
		if ( settingsPanel == null ) {
			settingsPanel = new SettingsPanel(this);
		}
		return settingsPanel;
	}
	
	public void display(final ViaDrawer drawer) {
		List<ViaLegendUtils.RenderLegendItem> legendItems = ViaLegendUtils.getRenderList(legend, model);
		ViaPainter p = drawer.getPainter();
		String fontName = (this.fontName == null) ? model.getPreferences().getFontname() : this.fontName;  
		// Fonts are recreated only when the effective name or the size changed, since createFont
		// is called on every frame otherwise.
		if ( entryFont == null || !StringUtils.equal(entryFont.getName(), fontName) || fontSize != lastUsedFontSize ) {
			entryFont = p.createFont(fontName, fontSize);
			lastUsedFontSize = fontSize;
		}
		// Line height is 1.2 times the font's ascent plus descent, scaled by its size; for a 14 pt
		// font with ascent 0.8 and descent 0.2 that gives (int)(1.0 * 14 * 1.2) = 16 pixels.
		int lineFeed = (int) ((entryFont.ascent() + entryFont.descent()) * entryFont.getSize() * 1.2);
		// 20 pixels of padding are added to the item rows; with no items the box is still drawn,
		// 20 pixels high.
		int legendHeight = (legendItems.size() * lineFeed) + 20;
		
		// Icons are positioned by their center, which is why the x coordinate below adds half the
		// scaled icon width.
		p.imageMode(PConstants.CENTER);
		p.rectMode(PConstants.CORNER);
		p.stroke(borderColor, ColorUtils.getAlpha(borderColor));
		p.strokeWeight(borderWidth);
		p.fill(bgColor, ColorUtils.getAlpha(bgColor));
		p.rect(20, 20, width, legendHeight);
		p.fill(fgColor, ColorUtils.getAlpha(fgColor));
		// The first baseline sits one ascent below y = 35, i.e. 15 pixels inside the box top at y
		// = 20.
		float posY = 35 + (int) (entryFont.ascent() * entryFont.getSize());
		int baseX = 30;
		int indentSize = 20;
		p.textAlign(PConstants.LEFT);
		p.textFont(entryFont);
		for ( ViaLegendUtils.RenderLegendItem item : legendItems ) {
			Icon icon = item.icon;
			PImage pIcon = null;
			if (icon != null) {
				// Converting an Icon to a PImage is done once per icon and reused across frames.
				pIcon = iconCache.computeIfAbsent(icon, (k) -> new PImage(iconToImage(icon)));
			}
			if (pIcon != null) {
				// Icons are scaled relative to a 14 pt baseline, so at fontSize 21 an icon of 16
				// pixels is drawn 24 pixels wide.
				float scale = fontSize / 14.0f;
				// The icon is lifted by a third of the line height so its center roughly matches
				// the text's visual middle rather than its baseline.
				p.image(pIcon, baseX + item.indent * indentSize + pIcon.width * scale / 2, posY - lineFeed / 3.0f, pIcon.width * scale, pIcon.height * scale);
				// Label starts 5 pixels right of the scaled icon.
				p.text(item.label, baseX + item.indent * indentSize + pIcon.width * scale + 5, posY);
			} else {
				p.text( item.label, baseX + item.indent * indentSize, posY);
			}
			posY += lineFeed;
		}
		// Runs after drawing so the current frame's icons are already in use; a clear only costs
		// reconversion on the next frame.
		cleanCache();
	}

	/**
	 * Getter.
	 * 
	 * @return the background color of the overlay.
	 */
	public int getBackgroundColor() {
		return bgColor;
	}
	
	/**
	 * Setter.
	 * 
	 * @param bgColor the background color of the overlay.
	 */
	public void setBackgroundColor(final int bgColor) {
		this.bgColor = bgColor;
		model.requestRedraw();
	}

	/**
	 * Getter.
	 * 
	 * @return the border color of the overlay
	 */
	public int getBorderColor() {
		return borderColor;
	}
	
	/**
	 * Setter.
	 * 
	 * @param borderColor the border color of the overlay
	 */
	public void setBorderColor(final int borderColor) {
		this.borderColor = borderColor;
		model.requestRedraw();
	}
	
	/**
	 * Getter.
	 * 
	 * @return the foreground color of the overlay.
	 */
	public int getForegroundColor() {
		return fgColor;
	}
	
	/**
	 * Setter.
	 * 
	 * @param fgColor the foreground color of the overlay.
	 */
	public void setForegroundColor(final int fgColor) {
		this.fgColor = fgColor;
		model.requestRedraw();
	}
	
	/**
	 * Getter.
	 * 
	 * @return the border width of the overlay.
	 */
	public float getBorderWidth() {
		return borderWidth;
	}
	
	/**
	 * Setter.
	 * 
	 * @param borderWidth the border width of the overlay.
	 */
	public void setBorderWidth(final float borderWidth) {
		this.borderWidth = borderWidth;
		model.requestRedraw();
	}

	/**
	 * Setter.
	 * 
	 * @param fontName the fonts name of the overlay.
	 */
	public void setFont(final String fontName) {
		// Passing null reverts to the preferences font.
		this.fontName = fontName;
		model.requestRedraw();
	}
	
	/**
	 * Getter.
	 * 
	 * @return the font name of the overlay.
	 */
	public String getFont() {
		return fontName;
	}
	
	/**
	 * Setter.
	 * 
	 * @param fontSize the font size of the overlay.
	 */
	public void setFontSize(final double fontSize) {
		this.fontSize = (float) fontSize;
		model.requestRedraw();
	}
	
	/**
	 * Getter.
	 * 
	 * @return the font size of the overlay.
	 */
	public float getFontSize() {
		return fontSize;
	}
	
	@Override
	public int getWidth() {
		return width;
	}
	
	/**
	 * Setter.
	 * 
	 * @param width Width of this overlay.
	 */
	public void setWidth(final int width) {
		this.width = width;
		model.requestRedraw();
	}
	
	@Override
	public boolean isVisible() {
		return isActive();
	}
	
	/**
	 * Render a legend entry's icon as an AWT image.
	 * 
	 * @param icon the icon to render
	 * @return an AWT image of the icon
	 */
	private Image iconToImage(final Icon icon) {
		if ( icon instanceof ImageIcon ) {
			return ((ImageIcon) icon).getImage();
		} else {
			// Non-ImageIcon icons are painted once into an ARGB buffer, keeping transparent areas
			// transparent.
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
			// A null component is passed because the icon is not painted onto a live Swing
			// component here.
			icon.paintIcon(null, image.getGraphics(), 0, 0);
			return image;
		}
	}
	
	/**
	 * Make sure the internal icon cache is not growing without bounds. Just clear it if it grows to big.
	 */
	private void cleanCache() {
		if ( iconCache.size() > 100 ) {
			iconCache.clear();
		}
	}
	
	@Override
	public void save(final SaveHelper saveHelper) {
		// Base state is saved before the legend, and load reads in the same order.
		super.save(saveHelper);
		try {
			legend.save(saveHelper);
		} catch (IOException e) {
			// Wrapped unchecked because the overridden method does not declare IOException.
			throw new UncheckedIOException(e);
		}
		Group cfg = saveHelper.getConfigGroup();
		saveStyle(cfg);
	}
	
	@Override
	public void load(final LoadHelper loadHelper) {
		super.load(loadHelper);
		try {
			legend.load(loadHelper);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Group cfg = loadHelper.getConfigGroup();
		loadStyle(cfg);
		// Keeps an already opened settings panel in step with the loaded values.
		if ( settingsPanel != null ) {
			settingsPanel.updateControls();
		}
	}
	
	@Override
	public void saveStyle(final Group style) {
		style.addParam("bgColor", bgColor);
		style.addParam("fgColor", fgColor);
		style.addParam("borderColor", borderColor);
		style.addParam("borderWidth", borderWidth);
		style.addParam("width", width);
		style.addParam("font", fontName);
		style.addParam("fontSize", fontSize);
	}
	
	@Override
	public void loadStyle(final Group style) {
		// Each value falls back to its current setting when the key is absent, so a partial style
		// only changes what it contains.
		bgColor = style.getIntParamValue("bgColor", bgColor);
		fgColor = style.getIntParamValue("fgColor", fgColor);
		borderColor = style.getIntParamValue("borderColor", borderColor);
		borderWidth = style.getFloatParamValue("borderWidth", borderWidth);
		width = style.getIntParamValue("width", width);
		fontName = style.getParamValue("font", fontName);
		fontSize = style.getFloatParamValue("fontSize", fontSize);
	}
	
	/**
	 * Create the scripting access for this overlay.
	 * 
	 * @param context the script context
	 * @return the scriptable overlay
	 */
	public ScriptOverlay getScriptingOverlay(final ScriptContext context) {
		return new LegendOverlayScripting(context);
	}
	
	/**
	 * Scriptable legend overlay.
	 */
	public class LegendOverlayScripting extends ScriptOverlay {
		LegendOverlayScripting(final ScriptContext context) {
			super(LegendOverlay.this, context);
		}

		/**
		 * @see LegendOverlay#setForegroundColor(int)
		 */
		public void setFgColor(final long color) {
			// Script numbers arrive as long; the mask keeps the low 32 bits as ARGB.
			int c = (int) (color & 0xffffffff);
			int alpha = c & 0xff000000;
			// A value with zero alpha is treated as plain RGB and made fully opaque, so 0x336699
			// becomes 0xff336699; fully transparent colors cannot be set this way.
			if (alpha == 0) {
				c = c | 0xff000000;
			}
			LegendOverlay.this.setForegroundColor(c);
		}

		/**
		 * @see LegendOverlay#getForegroundColor()
		 */
		public long getFgColor() {
			// Returned as a signed int widened to long, so opaque colors come back negative and
			// not as the value passed in.
			return LegendOverlay.this.getForegroundColor();
		}

		/**
		 * @see LegendOverlay#setBackgroundColor(int)
		 */
		public void setBgColor(final long color) {
			int c = (int) (color & 0xffffffff);
			int alpha = c & 0xff000000;
			if (alpha == 0) {
				c = c | 0xff000000;
			}
			LegendOverlay.this.setBackgroundColor(c);
		}

		/**
		 * @see LegendOverlay#getBackgroundColor()
		 */
		public long getBgColor() {
			return LegendOverlay.this.getBackgroundColor();
		}

		/**
		 * @see LegendOverlay#setBorderWidth(float)
		 */
		public void setBorderWidth(final double width) {
			LegendOverlay.this.setBorderWidth((float) width);
		}
		
		/**
		 * @see LegendOverlay#getBorderWidth()
		 */
		public double getBorderWidth() {
			return LegendOverlay.this.getBorderWidth();
		}
		
		/**
		 * @see LegendOverlay#setWidth(int)
		 */
		public void setWidth(final double width) {
			LegendOverlay.this.setWidth((int) width);
		}

		/**
		 * @see LegendOverlay#getWidth()
		 */
		public int getWidth() {
			return LegendOverlay.this.getWidth();
		}
		
		/**
		 * @see LegendOverlay#setBorderColor(int)
		 */
		public void setBorderColor(final long color) {
			int c = (int) (color & 0xffffffff);
			int alpha = c & 0xff000000;
			if (alpha == 0) {
				c = c | 0xff000000;
			}
			LegendOverlay.this.setBorderColor(c);
		}

		/**
		 * @see LegendOverlay#getBorderColor()
		 */
		public long getBorderColor() {
			return LegendOverlay.this.getBorderColor();
		}

		/**
		 * @see LegendOverlay#setFont(String)
		 */
		public void setFont(final String fontName) {
			LegendOverlay.this.setFont(fontName);
		}

		/**
		 * @see LegendOverlay#getFont()
		 */
		public String getFont() {
			return LegendOverlay.this.getFont();
		}
		
		/**
		 * @see LegendOverlay#setFontSize(double)
		 */
		public void setFontSize(final double fontSize) {
			LegendOverlay.this.setFontSize(fontSize);
		}
		
		/**
		 * @see LegendOverlay#getFontSize()
		 */
		public double getFontSize() {
			return LegendOverlay.this.getFontSize();
		}
	}
	
}
