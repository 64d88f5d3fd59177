/*
 * Base for line caches that keeps the layer and builds the line settings once from its display
 * settings; subclasses read those fixed flags.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

public class XyLinesCache
{
	final XyLayer layer;
	
	protected final XyLineSettings dataSettings;
	
	
	public XyLinesCache(XyLayer layer)
	{
		this.layer = layer;

		dataSettings = new XyLineSettings(layer.getDisplaySettingsData());
	}
}
