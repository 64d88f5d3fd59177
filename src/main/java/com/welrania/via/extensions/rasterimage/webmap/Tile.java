package com.welrania.via.extensions.rasterimage.webmap;

/**
 * The number of one map tile: its zoom level and its x and y index in the WebMercator tile grid
 * (x grows to the east, y to the south), and the pixel size of its image. Tiles are cache keys, so
 * equal numbers give equal tiles.
 */
public class Tile {
	/**
	 * The tile size is part of the identity, so the same zoom, x and y at another size is a
	 * separate cache entry.
	 */
	final int zoom;
	final int x;
	final int y;
	final int tileSize;

	Tile(int zoom, int x, int y, int tileSize) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.tileSize = tileSize;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Tile)) {
			return false;
		}
		Tile other = (Tile) obj;
		return zoom == other.zoom && x == other.x && y == other.y && tileSize == other.tileSize;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal tiles hash alike.
		int result = zoom;
		result = 31 * result + x;
		result = 31 * result + y;
		result = 31 * result + tileSize;
		return result;
	}

	@Override
	public String toString() {
		// The size is left out, so two unequal tiles can print the same.
		return zoom + "/" + x + "/" + y;
	}
}
