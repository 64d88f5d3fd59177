package com.welrania.via.extensions.rasterimage.webmap;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * A map style served by a WMS set by the user: each tile is a GetMap request for one layer, with
 * the tile's bounding box in WebMercator (EPSG:3857).
 */
public class CustomWmsMapStyle implements WebMapStyle {

	/** Half the circumference of the earth in WebMercator metres. */
	private static final double ORIGIN_SHIFT = 20037508.342789244;

	private final String key;
	private String name;
	private String url;
	private String layer;
	private final String attribution;

	/**
	 * A new style known by its URL and layer only. Its key is new as well: URL and layer can still
	 * be edited, and tiles are cached under the key, so two styles must never share one.
	 */
	public CustomWmsMapStyle(String url, String layer) {
		this("wms:" + UUID.randomUUID(), "Custom WMS", url, layer, "");
	}

	public CustomWmsMapStyle(String key, String name, String url, String layer, String attribution) {
		this.key = key;
		this.name = name;
		this.url = url;
		this.layer = layer;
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

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	@Override
	public String getAttribution() {
		return attribution;
	}

	/**
	 * E.g. tile 0/0/0 asks for the whole world, BBOX=-20037508.34,-20037508.34,20037508.34,20037508.34.
	 */
	@Override
	public String getTileUrl(int zoom, int x, int y) {
		// Tile side in metres: the world width (2 * ORIGIN_SHIFT) split into 2^zoom tiles, e.g.
		// 20037508.34 m at zoom 1. zoom must stay below 31, because 1 << zoom overflows an int
		// from 31 on.
		double size = 2 * ORIGIN_SHIFT / (1 << zoom);
		double minX = -ORIGIN_SHIFT + x * size;
		// Tile rows count down from the top edge (y = 0 is the north edge), so maxY is found first
		// and minY lies one tile below it.
		double maxY = ORIGIN_SHIFT - y * size;
		double maxX = minX + size;
		double minY = maxY - size;
		// Adds "&" when the URL already has a query and does not end in "?" or "&", and "?" when
		// it has no query yet.
		String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
		// Locale.ROOT keeps a dot as the decimal mark, since a comma would mix with the BBOX
		// separators. A null layer is sent as an empty LAYERS value.
		return url + separator
				+ "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap"
				+ "&LAYERS=" + URLEncoder.encode(layer == null ? "" : layer, StandardCharsets.UTF_8)
				+ "&STYLES=&SRS=EPSG:3857"
				+ String.format(Locale.ROOT, "&BBOX=%.2f,%.2f,%.2f,%.2f", minX, minY, maxX, maxY)
				+ "&WIDTH=" + getTileSize() + "&HEIGHT=" + getTileSize()
				+ "&FORMAT=image/png&TRANSPARENT=TRUE";
	}
}
