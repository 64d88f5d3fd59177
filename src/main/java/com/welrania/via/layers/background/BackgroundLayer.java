/*
 * Paints the view background each frame in one of three modes: a flat color, a cached off-screen
 * gradient image, or a color looked up from a numeric mapping at the current time. Each setter
 * stores its value, marks the cached gradient stale where needed, requests a redraw, rebuilds the
 * 16x16 legend icon and, once the settings panel exists, mirrors the value into it. saveStyle and
 * loadStyle write and read the same fields to a config Group. The nested script layer routes color
 * changes through the same setter.
 */
package com.welrania.via.layers.background;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.gui.setupdialog.panels.gradient.FixedGradientVariant.GradientType;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PGraphics;

public class BackgroundLayer extends AbstractLayer implements StylesLayer {

	public static final String LAYER_TYPE_NAME = "Background";

	/**
	 * Selects how display paints: COLOR fills with bgColor, GRADIENT paints the cached image, and
	 * MAPPING asks the active NumericColorMapping for a color at the current time.
	 */
	enum BackgroundType {
		COLOR,
		GRADIENT,
		MAPPING,
	}

	private int bgColor = ColorUtils.color2int(0, 0, 0, 255); // default to black

	/**
	 * Created lazily by getSettingsPanel; while it is null the setters skip the panel step.
	 */
	private BackgroundSettingsPanel settingsPanel = null;

	/**
	 * Rebuilt by setGradient when missing or when the applet size differs from it.
	 */
	private PGraphics bgGraphics = null;
	private BackgroundType bgType = BackgroundType.COLOR;
	private int[] gradientColors = new int[2];
	private GradientType gradientType = GradientType.LINEAR_UP;
	/**
	 * Set by every change that can alter the gradient image, so setGradient repaints the cache
	 * even when its size is unchanged.
	 */
	private boolean refreshBackground = false;
	/**
	 * One mapping per attribute name; only the entry under mappingAttributeName is drawn.
	 */
	private Map<String, ColorMapping> colorMappings = new HashMap<String, ColorMapping>();
	private String mappingAttributeName = "Time";

	private final ViaLegendEntry legendEntry;

	/**
	 * The defaults make GRADIENT and MAPPING paint dark before any setup, since the only Time stop
	 * is black. The legend entry is created before updateLegend runs because that method sets the
	 * entry's icon.
	 */
	public BackgroundLayer(ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		gradientColors[0] = 0xFF000000;
		gradientColors[1] = 0xFF333333;
		legendEntry = model.getLegend().addEntry(this, "background", null, LAYER_TYPE_NAME);
		updateLegend();
		NumericColorMapping defaultMapping = new NumericColorMapping();
		defaultMapping.addColor(0.0, 0xFF000000);
		colorMappings.put("Time", defaultMapping);
	}

    /**
     * Draws the background.
     *
     * @param drawer instance of ViaDrawer.
     * @param time   the current time.
     */
	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet applet = drawer.getPGraphics();
		switch (bgType) {
		case COLOR:
			// Brightness under 128 counts as dark; the default black gives 0, so the flag is set.
			model.getView().setDarkBackground(ColorUtils.brightness(bgColor) < 128);
			applet.background(bgColor);
			break;
		case GRADIENT:
			// Paints the cached image under an identity transform; popMatrix restores whatever
			// transform was active.
			applet.pushMatrix();
			applet.resetMatrix();
			setGradient(drawer, 0, 0, applet.width, applet.height);
			// Only the first gradient color decides the dark flag.
			model.getView().setDarkBackground(ColorUtils.brightness(gradientColors[0]) < 128);
			// A failure while painting the image becomes a new redraw request instead of
			// propagating out of display.
			try {
				applet.background(bgGraphics);
			} catch (RuntimeException ignore) {
				// retry on the next redraw
				model.requestRedraw();
			}
			applet.popMatrix();
			break;
		case MAPPING:
			ColorMapping m = colorMappings.get(mappingAttributeName);
			// A missing or non-numeric mapping falls back to the flat color and leaves the dark
			// flag as it was.
			if (m instanceof NumericColorMapping) {
				int c = ((NumericColorMapping) m).getColor(time);
				model.getView().setDarkBackground(ColorUtils.brightness(c) < 128);
				applet.background(c);
			} else {
				applet.background(bgColor);
			}
			break;
		}
	}

	void setBackgroundType(BackgroundType type) {
		bgType = type;
		refreshBackground = true;
		model.requestRedraw();
		updateLegend();

		if (settingsPanel != null) {
			settingsPanel.setBackgroundType(type);
		}
	}

	BackgroundType getBackgroundType() {
		return bgType;
	}

	void setBackgroundColor(int color) {
		bgColor = color;
		model.requestRedraw();
		updateLegend();

		if (settingsPanel != null) {
			settingsPanel.setBackgroundColor(color);
		}
	}

	int getBackgroundColor() {
		return bgColor;
	}

	/**
	 * Makes attributeName the active mapping and replaces any mapping stored under it; unlike the
	 * other setters, this one does not update the panel.
	 */
	void setColorMapping(String attributeName, ColorMapping mapping) {
		mappingAttributeName = attributeName;
		colorMappings.put(attributeName, mapping);
		model.requestRedraw();
		updateLegend();
	}

	/**
	 * Returns the live map, so changes made through it alter what display draws.
	 */
	Map<String, ColorMapping> getColorMappings() {
		return colorMappings;
	}

	void setGradientType(GradientType type) {
		gradientType = type;
		refreshBackground = true;
		model.requestRedraw();
		updateLegend();

		if (settingsPanel != null) {
			settingsPanel.setGradient(gradientColors, gradientType);
		}
	}

	GradientType getGradientType() {
		return gradientType;
	}

	/**
	 * Keeps the caller's array rather than a copy, and loadStyle later writes into it in place; it
	 * must hold at least two colors.
	 */
	void setGradientColors(int[] colors) {
		gradientColors = colors;
		refreshBackground = true;
		model.requestRedraw();
		updateLegend();

		if (settingsPanel != null) {
			settingsPanel.setGradient(gradientColors, gradientType);
		}
	}

	int[] getGradientColors() {
		return gradientColors;
	}

	/**
	 * In MAPPING mode the painter draws nothing onto the icon.
	 */
	public void updateLegend() {
		Icon icon = IconCreator.createIcon(16, 16, new IconCreator.IconPainter() {
			@Override
			public void paint(Graphics2D g) {
				switch (bgType) {
				case COLOR:
					g.setColor(ColorUtils.int2color(bgColor));
					g.fillRect(0, 0, 16, 16);
					break;
				case GRADIENT: {
					switch (gradientType) {
					case LINEAR_UP: {
						// Color 0 is at the bottom edge and color 1 at the top, the same order
						// setGradient uses for LINEAR_UP.
						GradientPaint gradient = new GradientPaint(0,16,ColorUtils.int2color(gradientColors[0]),
																   0,0,ColorUtils.int2color(gradientColors[1]));
						g.setPaint(gradient);
						g.fillRect(0,0,16,16);
						break;
					}
					case LINEAR_RIGHT: {
						GradientPaint gradient = new GradientPaint(0,0,ColorUtils.int2color(gradientColors[0]),
																   16,0,ColorUtils.int2color(gradientColors[1]));
						g.setPaint(gradient);
						g.fillRect(0,0,16,16);
						break;
					}
					case RADIAL: {
						float r = 8;
						float[] dist = {0.0f, 1.0f};
						Color[] colors = {ColorUtils.int2color(gradientColors[0]), ColorUtils.int2color(gradientColors[1])};
						// Centered at (8,8) with radius 10, so color 1 is reached before the
						// corners, which lie about 11.3 away.
						RadialGradientPaint gradient = new RadialGradientPaint(r,r,r+2,dist,colors);
						g.setPaint(gradient);
						g.fillRect(0,0,16,16);
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
			}
		});

		legendEntry.setIcon(icon);
	}

	/**
	 * x2 and y2 act as width and height; display passes 0, 0 and the applet size, so the cache is
	 * recreated whenever the screen size changes.
	 */
	private void setGradient(ViaDrawer drawer, int x1, int y1, int x2, int y2) {
		boolean needsRedraw = refreshBackground;
		if (bgGraphics == null) {
			bgGraphics = drawer.getPainter().createGraphics(x2, y2, "processing.awt.PGraphicsJava2D");
			needsRedraw = true;
		} else if (bgGraphics.width != x2 || bgGraphics.height != y2) {
			bgGraphics = drawer.getPainter().createGraphics(x2, y2, "processing.awt.PGraphicsJava2D");
			needsRedraw = true;
		}

		if (needsRedraw) {
			bgGraphics.beginDraw();
			if (gradientType == GradientType.LINEAR_UP) {
				// Rows run from y1 to y1 + y2 inclusive; with height 600, row 0 gets color 1
				// (inter 0), row 300 an even mix and row 600 color 0.
				for (int i = y1; i <= (y1 + y2); i++) {
					float inter = ViaPainter.map(i, y1, y1 + y2, 0, 1);
					int c = bgGraphics.lerpColor(gradientColors[1], gradientColors[0], inter);
					bgGraphics.stroke(c);
					bgGraphics.line(x1, i, x1 + x2, i);
				}
			} else if (gradientType == GradientType.LINEAR_RIGHT) {
				for (int i = x1; i <= x1 + x2; i++) {
					float inter = ViaPainter.map(i, x1, x1 + x2, 0, 1);
					int c = bgGraphics.lerpColor(gradientColors[0], gradientColors[1], inter);
					bgGraphics.stroke(c);
					bgGraphics.line(i, y1, i, y1 + y2);
				}
			} else if (gradientType == GradientType.RADIAL) {
				float cx = x2 / 2.0f;
				float cy = y2 / 2.0f;
				// Diameters are 3 * i, so the largest circle spans the diagonal; for 800x600 the
				// diagonal is 1000, maxRadius is 334 and the largest diameter is 1002.
				int maxRadius = ((int) (Math.sqrt(x2 * x2 + y2 * y2) / 3.0)) + 1;

				bgGraphics.noStroke();
				bgGraphics.ellipseMode(PApplet.CENTER);
				// Circles are drawn from largest to smallest so each one covers the middle of the
				// previous one; the outer ring is color 1 and i = 1 is nearly color 0.
				for (int i=maxRadius; i>0; i--) {
					float inter = ViaPainter.map(i, 0, maxRadius, 0, 1);
					int c = bgGraphics.lerpColor(gradientColors[0], gradientColors[1], inter);
					bgGraphics.fill(c);
					bgGraphics.ellipse(cx, cy, i*3, i*3);
				}
			}
			bgGraphics.endDraw();
		}
	}

	/**
	 * Sets the activation status of this layer
	 *
	 * @param isActive Whether the layer is active
	 */
	public void setActive(boolean isActive) {
		// The argument is ignored, so this layer cannot be switched off.
		super.setActive(true); // BackgroundLayer is always active
	}

	/**
	 * This is a no-op: it is not possible to change the layer's name
	 */
	@Override
	public void setName(String name) {
	}

	public Extent getExtent() {
		return null;
	}

	/**
	 * Colors are stored as decimal strings of the signed ARGB int, and the gradient stops are
	 * keyed by their positions 0.0 and 1.0.
	 */
	public void saveStyle(Group style) {
		style.addParam("color", Integer.toString(bgColor));
		style.addParam("type", bgType.name());
		style.addParam("gradient", gradientType.name());
		style.addParam("mappingAttribute", mappingAttributeName);
		Group gradColors = style.addGroup("gradientColors");
		gradColors.addParam("0.0", gradientColors[0]);
		gradColors.addParam("1.0", gradientColors[1]);
		Group g = style.addGroup("bgcolorMappings");
		ConfigUtils.storeColorMappings(g, colorMappings);
	}

	public void loadStyle(Group style) {
		// Unlike the parameters below, color is read without a default.
		bgColor = style.getIntParamValue("color");
		String type = style.getParamValue("type");
		if (type != null) {
			// valueOf throws IllegalArgumentException for an unknown name; a missing entry keeps
			// the current mode.
			bgType = BackgroundType.valueOf(type);
		}
		String gradient = style.getParamValue("gradient");
		if (gradient != null) {
			gradientType = GradientType.valueOf(gradient);
		}
		Group gradColors = (Group) style.get("gradientColors");
		if (gradColors != null) {
			// Writes into the existing array in place; a missing stop keeps its present value.
			gradientColors[0] = gradColors.getIntParamValue("0.0", gradientColors[0]);
			gradientColors[1] = gradColors.getIntParamValue("1.0", gradientColors[1]);
		}
		mappingAttributeName = style.getParamValue("mappingAttribute", mappingAttributeName);
		Group g = (Group) style.get("bgcolorMappings");
		if (g != null) {
			ConfigUtils.loadColorMappings(g, colorMappings);
		}
		// Loaded values bypass the setters, so the cache flag, redraw and legend are set by hand.
		// The panel's color is refreshed before the card is switched.
		refreshBackground = true;
		model.requestRedraw();
		updateLegend();
		if (settingsPanel != null) {
			settingsPanel.setBackgroundColor(bgColor);
			settingsPanel.setGradient(gradientColors, gradientType);
			settingsPanel.setBackgroundType(bgType);
		}		
	}

	public JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new BackgroundSettingsPanel(this);
		}
		return settingsPanel;
	}

	public void storeConfiguration(Group config) {
		// Base layer settings come before the style, in the same order on store and load.
		super.storeConfiguration(config);
		saveStyle(config);
	}

	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		loadStyle(config);
	}

	public ScriptLayer<BackgroundLayer> getScriptingLayer(ScriptContext context) {
		return new BgScriptLayer(context);
	}

	/**
	 * Its setters go through setBackgroundColor, so scripted changes still redraw and update the
	 * legend and panel.
	 */
	public class BgScriptLayer extends ScriptLayer<BackgroundLayer> {
		BgScriptLayer(ScriptContext context) {
			super(BackgroundLayer.this, context);
		}

		public int getColor() {
			return bgColor;
		}

		public void setColor(int color) {
			setBackgroundColor(color);
		}

		/**
		 * Narrowing keeps the low 32 bits, so a long such as 0xFF00FF00L, which exceeds
		 * Integer.MAX_VALUE, still gives the same ARGB bits.
		 */
		public void setColor(long color) {
			setBackgroundColor((int)color);
		}

		public void setColor(int r, int g, int b) {
			// Alpha is fixed at 255, fully opaque.
			setBackgroundColor(ColorUtils.color2int(r, g, b, 255));
		}
	}
}
