/*
 * Plain mutable holder for the export choices, filled by the dialog's handleOk and read by the
 * export code. Its defaults match the dialog's initial ticks, with stops rather than routes
 * selected. The dialog never sets format, so it stays SHP.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import com.welrania.mistam.pt.transitSchedule.TransitLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for shp(=shape)export
 */
class ExportSettings {
	public enum ExportFormat {
		SHP, GEOJSONL, GEOJSONFC
	}

	public ExportFormat format = ExportFormat.SHP;

	public boolean exportStops = true;
	public boolean exportStopsPerRoute = true;

	public boolean exportStopCounts = true;

	public boolean exportRoutes = false;
	public boolean exportRoutesOnNetwork = true;
	public boolean exportRoutesSplitted = true;
	public boolean exportRoutesCounts = true;

	public List<TransitLine> selectedLines = new ArrayList<>();
}
