package com.welrania.via.extensions.rasterimage.webmap;

/**
 * The map styles offered without any setting by the user.
 */
public class DefaultMapStyles {

	/**
	 * Not instantiable; the class only groups the nested styles.
	 */
	private DefaultMapStyles() {
	}

	/**
	 * The standard map of OpenStreetMap.
	 */
	public static class OSMDefault implements WebMapStyle {

		@Override
		public String getName() {
			return "OpenStreetMap";
		}

		@Override
		public String getKey() {
			// A fixed key, so this style's cached tiles are found again after a restart, unlike
			// the random key of a new custom style.
			return "osm";
		}

		@Override
		public String getTileUrl(int zoom, int x, int y) {
			return "https://tile.openstreetmap.org/" + getZoomString(zoom, x, y) + ".png";
		}

		@Override
		public String getAttribution() {
			return "© OpenStreetMap contributors";
		}

		@Override
		public boolean isDark() {
			return false;
		}
	}
}
