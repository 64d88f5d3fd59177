package com.welrania.via.extensions.rasterimage.webmap;

import java.util.UUID;

/**
 * A TMS map style with a URL set by the user, in which {z}, {x} and {y} stand for the zoom and the
 * tile numbers, e.g. http://a.tile.openstreetmap.org/{z}/{x}/{y}.png.
 */
public class CustomMapStyle implements WebMapStyle {

	private final String key;
	private String name;
	private String url;
	private String attribution;

	/**
	 * A new style known by its URL only. Its key is new as well: the URL can still be edited, and
	 * tiles are cached under the key, so two styles must never share one.
	 */
	public CustomMapStyle(String url) {
		// The key is "tms:" followed by a random 36-character UUID. It differs on every call, even
		// for equal URLs.
		this("tms:" + UUID.randomUUID(), "Custom TMS", url, "");
	}

	public CustomMapStyle(String key, String name, String url, String attribution) {
		this.key = key;
		this.name = name;
		this.url = url;
		this.attribution = attribution;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	@Override
	public String getTileUrl(int zoom, int x, int y) {
		return url.replace("{z}", Integer.toString(zoom))
				.replace("{x}", Integer.toString(x))
				.replace("{y}", Integer.toString(y));
	}
}
