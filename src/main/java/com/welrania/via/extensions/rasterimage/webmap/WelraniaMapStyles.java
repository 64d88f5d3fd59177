/*
 * Defines the web map styles of one remote tile service. A shared abstract base builds display
 * names, cache keys and PNG tile URLs from a style key, and each nested class supplies only its
 * name and key. Satellite overrides the URL and Dark Matter overrides the dark flag. All styles
 * report 512-pixel tiles and a zoom offset of -1.
 */
package com.welrania.via.extensions.rasterimage.webmap;

public class WelraniaMapStyles {

	private static final String APIKEY = "YOUR_MAPTILER_API_KEY";

	public static abstract class AbstractMapTilerStyle implements WebMapStyle {

		private final String name;
		private final String key;

		public AbstractMapTilerStyle(String name, String key) {
			this.name = name;
			this.key = key;
		}

		@Override
		public String getName() {
			return "MapTiler " + name;
		}
		
		/**
		 * The prefix separates these keys from those of other styles, e.g. "maptiler:streets" for
		 * MapTilerStreets.
		 */
		@Override
		public String getKey() {
			return "maptiler:" + key;
		}

		@Override
		public String getTileUrl(int zoom, int x, int y) {
			// The style key forms the path segment, e.g. key "basic" gives maps/basic/ followed by
			// the zoom string and ".png".
			return "https://api.maptiler.com/maps/"+key+"/" + getZoomString(zoom, x, y) + ".png?key=" + APIKEY;
		}

		@Override
		public boolean isDark() {
			return false;
		}

		@Override
		public String getAttribution() {
			return "© MapTiler © OpenStreetMap contributors";
		}
		
		@Override
		public int getTileSize() {
			return 512;
		}

		@Override
		public int getZoomOffset() {
			return -1;
		}

	}

	public static class MapTilerBasic extends AbstractMapTilerStyle {

		public MapTilerBasic() {
			super("Basic", "basic");
		}

	}

	public static class MapTilerStreets extends AbstractMapTilerStyle {

		public MapTilerStreets() {
			super("Streets", "streets");
		}

	}

	public static class MapTilerBright extends AbstractMapTilerStyle {

		public MapTilerBright() {
			super("Bright", "bright");
		}

	}

	public static class MapTilerPastel extends AbstractMapTilerStyle {

		public MapTilerPastel() {
			super("Pastel", "pastel");
		}

	}

	public static class MapTilerSatellite extends AbstractMapTilerStyle {

		public MapTilerSatellite() {
			// The display name is "Satellite", but the key and URL use "hybrid", and its tiles are
			// requested as JPEG instead of PNG.
			super("Satellite", "hybrid");
		}
		
		@Override
		public String getTileUrl(int zoom, int x, int y) {
			return "https://api.maptiler.com/maps/hybrid/" + getZoomString(zoom, x, y) + ".jpg?key=" + APIKEY;
		}

	}

	public static class MapTilerTopo extends AbstractMapTilerStyle {

		public MapTilerTopo() {
			super("Topo", "topo");
		}

	}

	public static class MapTilerTopographique extends AbstractMapTilerStyle {

		public MapTilerTopographique() {
			super("Topographique", "topographique");
		}

	}

	public static class MapTilerVoyager extends AbstractMapTilerStyle {

		public MapTilerVoyager() {
			super("Voyager", "voyager");
		}

	}

	public static class MapTilerDarkMatter extends AbstractMapTilerStyle {

		public MapTilerDarkMatter() {
			super("Dark Matter", "darkmatter");
		}

		@Override
		public boolean isDark() {
			// Marks this style as dark; every other style in this class inherits false.
			return true;
		}

	}

	public static class MapTilerPositron extends AbstractMapTilerStyle {

		public MapTilerPositron() {
			super("Positron", "positron");
		}

	}
}
