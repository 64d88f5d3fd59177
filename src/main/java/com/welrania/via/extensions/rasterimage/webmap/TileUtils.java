package com.welrania.via.extensions.rasterimage.webmap;

/**
 * Conversions between WGS84 coordinates and the fractional tile numbers of the WebMercator tile
 * grid, where zoom z has 2^z tiles per axis; the integer part is the tile index, the fraction the
 * position inside the tile.
 */
class TileUtils {

	private TileUtils() {
	}

	/**
	 * E.g. longitude 0 at zoom 1 gives 1.0, the western edge of the eastern tile.
	 */
	static double lon2tile(double lon, int zoom) {
		// zoom must stay below 31, since 1 << zoom is an int shift and overflows from there.
		return (lon + 180.0) / 360.0 * (1 << zoom);
	}

	/**
	 * E.g. latitude 0 at zoom 1 gives 1.0; y grows to the south.
	 */
	static double lat2tile(double lat, int zoom) {
		double latRad = Math.toRadians(lat);
		// Latitudes near ±90 give values far outside 0..2^zoom, because the Mercator projection
		// diverges at the poles.
		return (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << zoom);
	}
}
