/*
 * Draws a tiled web map as a background layer. On each frame, display rebuilds its TileMap when
 * the painter, display settings or style change. It then converts the view's center and width into
 * WGS84 longitude, latitude and a tile zoom, and lets the map draw itself. Every tile passes
 * through applyTransformations, which applies the grayscale, brightness, contrast and transparency
 * options held in the shared WebMapDisplaySettingsData. setCRS must run before anything is drawn,
 * because it creates both coordinate transformations. A nested script facade and a fixed
 * attribution overlay read and write the same settings object.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.data.StringUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.extensions.rasterimage.ImageUtils;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.DummyLayerDataReader;
import com.welrania.via.layers.DummyLayerDataWriter;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Coordinate;

import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PImage;

public class WebMapLayer extends AbstractLayer implements StylesLayer {
	private static final Logger LOG = LogManager.getLogger(WebMapLayer.class);
	public static final String LAYER_TYPE_NAME = "Web Map";
	
	/**
	 * Cached tile map; setMapStyle sets it to null so the next display builds a new one with the
	 * new style.
	 */
	private TileMap map = null;
	/**
	 * Together with lastSettingsKey, records what the cached map was built for; a different
	 * painter or settings key forces a rebuild.
	 */
	private ViaPainter lastPainter = null;
	private String lastSettingsKey = null;
	private SettingsPanel settingsPanel = null;
	
	/**
	 * Package-private so the attribution overlay can read it directly for the attribution text.
	 */
	WebMapStyle mapStyle = new DefaultMapStyles.OSMDefault();

	/**
	 * Both transformations stay null until setCRS is called, and display draws nothing while the
	 * to-WGS84 one is null.
	 */
	private CoordinateTransformation coordTransformToWgs84;

	private CoordinateTransformation coordTransformFromWgs84;

	/**
	 * Target CRS passed to the painter every frame, so the map is projected from the layer's CRS
	 * into Web Mercator.
	 */
	private final Preferences.KnownCrs webMercator = new Preferences.KnownCrs("WebMercator", "EPSG:3857");
	
	private final WebMapDisplaySettingsData displaySettingsData = new WebMapDisplaySettingsData();

	/**
	 * Visible rectangle of the previous frame; null forces repositioning, which setCRS relies on
	 * to re-center the map after a CRS change.
	 */
	private Rectangle2D lastRect = null;
	/**
	 * Result of the last positioning, kept between frames, so a view that was out of range stays
	 * blank until the view changes again.
	 */
	private boolean validLocation = false;


    /**
     * Registered as a fixed overlay on the model in the constructor and removed again in
     * removeData.
     */
    private final AttributionOverlay overlay;

	
	public WebMapLayer(ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		this.coordTransformToWgs84 = null;
		this.coordTransformFromWgs84 = null;
        overlay = new AttributionOverlay(model, this);
        model.addFixedOverlay(overlay);
	}
	
	@Override
	public void display(ViaDrawer drawer, float time) {
		ViaPainter painter = drawer.getPainter();
		if (painter == null || coordTransformToWgs84 == null) {
			return;
		}
		
		
		model.getView().setDarkBackground(this.mapStyle.isDark());
		
		painter.setCoordinateTransformation(this.displaySettingsData.crs, this.webMercator);
		
		painter.imageMode(PConstants.CORNER);
		
		// The matrix is reset so the tile map draws without the view transform; popMatrix at the
		// end restores it.
		painter.pushMatrix();
		painter.resetMatrix();
		
		boolean needPositioning = false;

		TileMap map = this.map;
		String settingsKey = displaySettingsData.settingsKey();
		// A new TileMap is built when the painter differs, the settings key changed, or
		// setMapStyle cleared the map, and a new map always needs repositioning.
		if (this.lastPainter != painter || !settingsKey.equals(this.lastSettingsKey) || map == null) {
			map = new TileMap(painter, model, mapStyle, this::applyTransformations);
			this.map = map;
			this.lastPainter = painter;
			this.lastSettingsKey = settingsKey;
			needPositioning = true;
		}
		
		Rectangle2D rect = painter.getVisibleRect();
		Rectangle2D lr = lastRect;
		// All four edges are compared exactly, so any pan or zoom, or the first frame, triggers
		// repositioning; an unchanged view reuses the map's previous zoom and center.
		if (lr != null) {
			if (lr.getMinX() != rect.getMinX() 
					|| lr.getMaxX() != rect.getMaxX()
					|| lr.getMinY() != rect.getMinY() 
					|| lr.getMaxY() != rect.getMaxY()) {
				needPositioning = true;
			}
		}
		else {
			needPositioning = true;
		}
		lastRect = rect;
		
		if (needPositioning) {
			map.setRotation(model.getView().getAngle()); //TODO: clockwise vs. counterclockwise
			
			// The zoom is estimated from a horizontal span of 2*dx = 256 view units, divided by
			// the view zoom level, around the center, measured in longitudes.
			double dx = 128;
			double baseZoom = model.getView().getZoomLevel();
			
			double centerX = model.getView().getDeltaX();
			double centerY = model.getView().getDeltaY();
			
			double left = centerX - dx/baseZoom;
			double right = centerX + dx/baseZoom;

			Coordinate c = new Coordinate();
			try {
				this.coordTransformToWgs84.reproject(centerX, centerY, c);
				
				double centerLon = c.x;
				double centerLat = c.y;
				
				this.coordTransformToWgs84.reproject(left, centerY, c);
				double lonLeft = c.x;
				
				this.coordTransformToWgs84.reproject(right, centerY, c);
				double lonRight = c.x;
				
				double degrees = Math.abs(lonRight - lonLeft);
				// Tile zoom is log2 of how often the measured span fits into 360 degrees: a span
				// of 1.40625 degrees gives 360/1.40625 = 256 and zoom 8, while a span wider than
				// 360 degrees gives a negative zoom.
				double zoom = Math.log(360d / degrees) / Math.log (2);
				
				// Only a non-negative zoom and a center inside the longitude and latitude ranges
				// are accepted; otherwise the map keeps its old position and is not drawn.
				this.validLocation  = zoom >= 0 && centerLon >= -180 && centerLon <= 180 && centerLat >= -90 && centerLat <= 90;
				if (this.validLocation) {
					map.setZoom(zoom);
					map.setCenter(centerLon, centerLat);
				}
			} catch (Exception curveException) {
				this.validLocation = false;
			}
		}
		
		if (this.validLocation) {
			map.draw();
		}
		// The stored height matches the overlay's bar height of 5 + font size, e.g. ceil(5 + 14) =
		// 19 for a 14 point font.
		if (Boolean.TRUE.equals(isShowAttribution())) {
			painter.getMetadata().put("webmap.attribution.height", (int) Math.ceil(5.f + overlay.fontSize));
		}
		
		painter.popMatrix();
	}
	
	WebMapDisplaySettingsData getDisplaySettingsData() {
		return displaySettingsData;
	}

	/**
	 * Used by every TileMap as the per-tile image hook. It returns the input unchanged when no
	 * option is on; otherwise it returns a new image whose pixels went through each enabled
	 * operation in the order grayscale, brightness, contrast, transparency.
	 */
	private PImage applyTransformations(PImage img) {
		if (img == null) {
			return null;
		}
		if (!isImageTransformationActive()) {
			return img;
		}
		img.loadPixels();
		int pixels[] = img.pixels;
		int newPixels[] = new int[pixels.length];
		// Factors are computed once per image. The 2.55 scale maps a setting of 100 to about 255,
		// and transparency is inverted, so a setting of 30 becomes an alpha argument of 70.
		int brightnessFactor = Math.round(2.55f*displaySettingsData.brightnessGroup.floatFixed);
		float alphaFactor = ImageUtils.getAlphaFactor(Math.round(100.f - displaySettingsData.transparencyGroup.floatFixed));
		float constrastFactor = ImageUtils.getContrastFactor(Math.round(2.55f*displaySettingsData.contrastGroup.floatFixed));
		for (int p = 0; p < pixels.length; p++) {
			int argb = pixels[p];
			if (displaySettingsData.useGrayScale) {
				argb = ImageUtils.toGrayScale(argb);
			}
			if (displaySettingsData.useBrightness) {
				argb = ImageUtils.modBrightness(argb, brightnessFactor);
			}
			if (displaySettingsData.useContrast) {
				argb = ImageUtils.modContrast(argb, constrastFactor);
			}
			if (displaySettingsData.useTransparency) {
				argb = ImageUtils.modAlpha(argb, alphaFactor);
			}
			newPixels[p] = argb;
		}
		// The source image is left as it is; a new image of the same size and format receives the
		// converted pixels.
		PImage newImg = new PImage(img.width, img.height, img.format);
		newImg.pixels = newPixels;
		newImg.updatePixels();
		return newImg;
	}

	private boolean isImageTransformationActive() {
		if (this.displaySettingsData.useGrayScale) {
			return true;
		}
		if (this.displaySettingsData.useTransparency) {
			return true;
		}
		if (this.displaySettingsData.useBrightness) {
			return true;
		}
		if (this.displaySettingsData.useContrast) {
			return true;
		}
		return false;
	}
	
	@Override
	public void removeData() {
		super.removeData();
        model.removeFixedOverlay(overlay);
		if (this.settingsPanel != null) {
			this.settingsPanel.dispose();
		}
	}
	
	/**
	 * Builds a KnownCrs from the CRS name code and the text of its first identifier, then
	 * delegates to the other overload.
	 */
	public void setCRS(CoordinateReferenceSystem crs) {
		String name = crs.getName().getCode();
		String epsg = crs.getIdentifiers().iterator().next().toString();
		setCRS(new KnownCrs(name, epsg));
	}
	
	/**
	 * Replaces both transformations using the CRS description, clears lastRect so the next frame
	 * recomputes the map position, and refreshes the settings panel if it exists.
	 */
	public void setCRS(KnownCrs crs) {
		System.out.println("[webmap] change crs to: " + crs);
		this.displaySettingsData.crs = crs;
		this.coordTransformToWgs84 = CoordinateTransformationFactory.getTransformation(crs.getDescription(), "WGS84");
		this.coordTransformFromWgs84 = CoordinateTransformationFactory.getTransformation("WGS84", crs.getDescription());
		this.lastRect  = null;
		if (this.settingsPanel != null) {
			this.settingsPanel.updateControls();
		}
		requestRedraw();
	}
	
	KnownCrs getCrs() {
		return this.displaySettingsData.crs;
	}
	
	/**
	 * Both converters need setCRS to have run first, because the transformations start as null.
	 */
	void convertFromWgs84(double lon, double lat, Coordinate coord) {
		this.coordTransformFromWgs84.reproject(lon, lat, coord);
	}
	
	void convertToWgs84(double lon, double lat, Coordinate coord) {
		this.coordTransformToWgs84.reproject(lon, lat, coord);
	}
	
	/**
	 * A null style is only stored; a non-null style drops the cached map so the next frame
	 * rebuilds the tiles from the new style.
	 */
	public void setMapStyle(WebMapStyle style) {
		this.mapStyle = style;
		if (style != null) {
			LOG.info("[webmap] Change map style to: " + style.getKey());
			this.map = null;
			requestRedraw();
			if (this.settingsPanel != null) {
				this.settingsPanel.updateControls();
			}
		}
	}
	
	WebMapStyle getMapStyle() {
		return this.mapStyle;
	}
	
	public void setShowAttribution(boolean showAttribution) {
		this.displaySettingsData.showAttribution = showAttribution;
	}
	
	public boolean isShowAttribution() {
	    return displaySettingsData.showAttribution;
	}
	
	public void setAttributionBgColor(int attributionBgColor) {
		this.displaySettingsData.attributionBgColor = attributionBgColor;
	}
	
	public int getAttributionBgColor() {
		return this.displaySettingsData.attributionBgColor;
	}

	public void setAttributionFgColor(int attributionFgColor) {
		this.displaySettingsData.attributionFgColor = attributionFgColor;
	}
	
	public int getAttributionFgColor() {
		return this.displaySettingsData.attributionFgColor;
	}
	
	void requestRedraw() {
		model.requestRedraw();
	}
	
	/**
	 * Created lazily once and then reused; the other methods only refresh it when it already
	 * exists.
	 */
	@Override
	public JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new SettingsPanel(this, model);
		}
		return settingsPanel;
	}
	
	@Override
	public Extent getExtent() {
		return null;
	}
	
	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		WebMapIO.storeConfiguration(config, this);
	}
	
	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		WebMapIO.loadConfiguration(config, this);
		if (settingsPanel != null) {
			settingsPanel.updateControls();
		}
		requestRedraw();
	}
	
	@Override
	public void saveStyle(Group style) {
		WebMapIO.saveStyle(style, this);
	}

	@Override
	public void loadStyle(Group style) {
		WebMapIO.loadStyle(style, this);
		if (settingsPanel != null) {
			settingsPanel.updateControls();
		}
		requestRedraw();
	}
	
	/**
	 * The layer keeps no data of its own, so dummy reader and writer are used; writer version 1 is
	 * the version the factory requires when it recreates this layer.
	 */
	@Override
	public LayerDataWriter getDataWriter() {
		return new DummyLayerDataWriter(1);
	}
	
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		return new DummyLayerDataReader();
	}
	
	@Override
	public ScriptLayer<? extends Layer> getScriptingLayer(ScriptContext context) {
		return new WebMapScriptLayer(context);
	}
	
	@Override
	public Action[] getLayerActions() {
		return null;
	}
	
	/**
	 * Script facade over the same settings object; unlike the layer's own attribution setters, its
	 * setters request a redraw themselves.
	 */
	public class WebMapScriptLayer extends ScriptLayer<WebMapLayer>{

		public WebMapScriptLayer(ScriptContext context) {
			super(WebMapLayer.this, context);
		}
		/**
		 * Looks the string up among the known CRS in the preferences; an unknown string is used as
		 * both name and description.
		 */
		public void setCrs(String crs) {
			KnownCrs kcrs = model.getPreferences().findKnownCrs(crs);
			if (kcrs == null) {
				kcrs = new KnownCrs(crs, crs);
			}
			setCRS(kcrs);
		}
		
		public String getCrs() {
			return WebMapLayer.this.getCrs().getDescription();
		}
		
		/**
		 * Registered style keys are matched first. A string starting with http that matches no key
		 * becomes a custom style, and any other string leaves the style unchanged.
		 */
		public void setStyle(String map) {
			for (WebMapStyle m: model.registry().findAll(WebMapStyle.class)) {
				if (map.equals(m.getKey())) {
					setMapStyle(m);
					return;
				}
			}
			if (map.startsWith("http")) {
				setMapStyle(new CustomMapStyle(map));
			}
		}
		
		public String getStyle() {
			return getMapStyle().getKey();
		}
		
		public List<String> getAvailableStyles() {
			List<String> maps = new ArrayList<>();
			for (WebMapStyle m: model.registry().findAll(WebMapStyle.class)) {
				maps.add(m.getKey());
			}
			return maps;
		}
		
		public boolean isShowAttribution() {
			return displaySettingsData.showAttribution;
		}
		
		public void setShowAttribution(boolean showAttribution) {
			displaySettingsData.showAttribution = showAttribution;
			model.requestRedraw();
		}
		
		public int getAttributionTextColor() {
			return displaySettingsData.attributionFgColor;
		}
		
		/**
		 * A color whose alpha byte is 0 is taken as RGB and made opaque, so 0x336699 becomes
		 * 0xff336699; any nonzero alpha is kept.
		 */
		public void setAttributionTextColor(int color) {
			if ((color & 0xff000000) == 0) {
				displaySettingsData.attributionFgColor = 0xff000000 | color;
			}
			else {
				displaySettingsData.attributionFgColor = color;
			}
			model.requestRedraw();
		}
		
		/**
		 * If no bit above the low 24 is set, all high bits are filled so the int cast gives an
		 * opaque color, e.g. 0x336699L becomes 0xff336699; otherwise the low 32 bits are kept, so
		 * 0x80336699L stays 0x80336699.
		 */
		public void setAttributionTextColor(long color) {
			if ((color & 0xffffffffff000000l) == 0) {
				displaySettingsData.attributionFgColor = (int)(0xffffffffff000000l | color);
			}
			else {
				displaySettingsData.attributionFgColor = (int)color;
			}
			model.requestRedraw();
		}
		
		public void setAttributionTextColor(int r, int g, int b) {
			displaySettingsData.attributionFgColor = ColorUtils.color2int(r, g, b, 0xff);
			model.requestRedraw();
		}
		
		public int getAttributionBackgroundColor() {
			return displaySettingsData.attributionBgColor;
		}
		
		/**
		 * Same alpha rule as the text color setters.
		 */
		public void setAttributionBackgroundColor(int color) {
			if ((color & 0xff000000) == 0) {
				displaySettingsData.attributionBgColor = 0xff000000 | color;
			}
			else {
				displaySettingsData.attributionBgColor = color;
			}
			model.requestRedraw();
		}
		
		public void setAttributionBackgroundColor(long color) {
			if ((color & 0xffffffffff000000l) == 0) {
				displaySettingsData.attributionBgColor = (int)(0xffffffffff000000l | color);
			}
			else {
				displaySettingsData.attributionBgColor = (int)color;
			}
			model.requestRedraw();
		}
		
		public void setAttributionBackgroundColor(int r, int g, int b) {
			displaySettingsData.attributionBgColor = ColorUtils.color2int(r, g, b, 0xff);
			model.requestRedraw();
		}
	}


    /**
     * Draws the current style's attribution text on a filled bar in the bottom-left corner, while
     * the layer is active and attribution is switched on.
     */
    private static class AttributionOverlay extends Overlay {
        private final WebMapLayer layer;
        private PFont font = null;
        private String fontName = null;
        /**
         * The font size also sets the attribution height that the layer stores in the painter
         * metadata.
         */
        private float fontSize = 14.f;

        public AttributionOverlay(ViaModel model, WebMapLayer layer) {
            super(model, "WebMap Attribution");
            this.layer = layer;
        }

        @Override
        public void display(ViaDrawer drawer) {
            if (!this.layer.isActive()) {
                return;
            }
            if (Boolean.TRUE.equals(this.layer.displaySettingsData.showAttribution)) {
                ViaPainter painter = drawer.getPainter();
                // The font is rebuilt only when none exists yet or when the preferred font name or
                // size differs from the cached one.
                if (this.font == null || !StringUtils.equal(this.fontName, drawer.getPainter().getPreferences().getFontname()) || this.fontSize != drawer.getPainter().getPreferences().getFontsize()) {
                    this.fontName = drawer.getPainter().getPreferences().getFontname();
                    this.fontSize = drawer.getPainter().getPreferences().getFontsize();
                    this.font = drawer.getPainter().createFont(this.fontName, this.fontSize);
                }
                
                String attribution = this.layer.mapStyle == null ? "" : this.layer.mapStyle.getAttribution();
                // The painter's rect mode is saved here and restored at the end, so the overlay
                // leaves it as it found it.
                int oldMode = painter.g.rectMode;
                painter.rectMode(0);
                painter.noStroke();
                painter.fill(this.layer.displaySettingsData.attributionBgColor);
                painter.textFont(this.font);
                painter.textSize(this.fontSize);
                
                // The bar gives the text 5 units of padding on each side and is fontSize + 5 tall,
                // ending at the bottom edge; the text baseline sits 5 units above the bottom.
                painter.rect(0.f, painter.height - 5 - this.fontSize, 10.f + painter.textWidth(attribution), 5.f + this.fontSize);
                painter.fill(this.layer.displaySettingsData.attributionFgColor);
                painter.textAlign(37);
                painter.text(attribution, 5.f, painter.height - 5.f);
                painter.rectMode(oldMode);
            }
        }
        
        @Override
		public void saveStyle(Group style) {}
        
        @Override
        public void loadStyle(Group style) {}
    }
}
