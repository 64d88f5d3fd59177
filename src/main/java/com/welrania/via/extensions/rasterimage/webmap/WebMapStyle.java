package com.welrania.via.extensions.rasterimage.webmap;

/**
 * A web map style that determines how a web map looks like.
 */
public interface WebMapStyle {
	String getName();
	
	/**
	 * A unique key for this style used for (re)storing styles
	 */
	String getKey();
	
	/**
	 * Get url of tile at the given WebMercator coordinates
	 */
	String getTileUrl(int zoom, int x, int y);
	
	String getAttribution();
	
	/**
	 * Size of one tile.
	 * Should be a power of two. Default is 256.
	 */
	default public int getTileSize() {
		return 256;
	}
	
	/**
	 * Offset to apply to the calculated zoom level.
	 * Default is 0.
	 */
	default public int getZoomOffset() {
		return 0;
	}
	
	/**
	 * Path fragment zoom/x/y, e.g. zoom 3, x 4, y 2 gives "3/4/2".
	 */
	default String getZoomString(int zoom, int x, int y) {
		return zoom + "/" + x + "/" + y;
	}
	
	/**
	 * Method to determine if the map displays a dark style.
	 * This is used to switch the view to a dark background.
	 * @return <code>true</code> if this style shows a map with mainly dark colors.
	 */
	default public boolean isDark() {
		// The default is light, so dark styles must override this to get a dark background.
		return false;
	}
}
