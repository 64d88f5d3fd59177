package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.scharts.api.AbstractSChart;
import com.welrania.scharts.api.SChart;
import com.welrania.scharts.api.SChartChangeEvent;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;

/**
 * Transit Line Analyses Implementation for a Route Grid
 * <br>
 * A grid with one row per departure and one column per stop, each cell colored by the number of
 * passengers entering, leaving or departing with the vehicle, or by the share of the vehicle's
 * capacity in use when it departs. Cells of stops a departure does not serve stay empty.
 * <br>
 * Supports either a single selected route or multiple ones provided through the queries settings,
 * as well as stop areas.
 */
public class RouteGridAnalysis implements TransitRouteAnalysis {

	/**
	 * The value shown in the grid cells.
	 */
	public enum GridData {
		COUNT_BOARDING, COUNT_ALIGHTING, COUNT_DEPARTURE, DEPARTURE_LOAD
	}

	private final Transit transit;
	private final Vehicles vehicles;
	private final AbstractDisplaySettingsData displaySettingsData;
	private final TransitRouteAnalysisData data;

	private final GridChart chart;
	private final JTable table;
	private RouteGridChartSettings settings = null;
	private GridData dataShown = GridData.COUNT_BOARDING;

	// result of the last update, [departure][stop]; NaN where a departure does not serve a stop
	private double[][] boardings = new double[0][0];
	private double[][] alightings = new double[0][0];
	private double[][] departing = new double[0][0];
	private double[][] capacityUsed = new double[0][0];
	private final List<DepartureData> departureList = new ArrayList<>();
	private String period = "";

	/**
	 * Constructor for single route analysis
	 *
	 * @param transitLine The selected transit line
	 * @param transitRoute The selected transit route
	 * @param transit The Transit data
	 * @param vehicles The vehicles, for the capacities; may be null
	 */
	@Deprecated
	public RouteGridAnalysis(TransitLine transitLine, TransitRoute transitRoute, Transit transit, Vehicles vehicles) {
		this.transit = transit;
		this.vehicles = vehicles;
		this.displaySettingsData = null;
		this.data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(transitLine, transitRoute);

		this.chart = new GridChart();
		this.table = new JTable(new CustomTableModel(0, 0).makeReadOnly());
		// Sets the title and labels, so the chart has columns before the first update.
		initSingleRoute();
	}

	/**
	 * Generic constructor
	 *
	 * @param transit The global transit data
	 * @param vehicles The vehicles, for the capacities; may be null
	 * @param displaySettingsData The display data, telling whether stop areas are used
	 * @param data The analysed routes and stops
	 */
	public RouteGridAnalysis(Transit transit, Vehicles vehicles, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
		this.transit = transit;
		this.vehicles = vehicles;
		this.displaySettingsData = displaySettingsData;
		this.data = data;

		this.chart = new GridChart();
		this.table = new JTable(new CustomTableModel(0, 0).makeReadOnly());
		initMultipleRoutes();
	}

	/**
	 * The columns are the stops of the first selected route, in route order; a stop served twice
	 * gets two columns.
	 */
	private List<TransitRouteStop> initSingleRoute() {
		// At least one selected route is required; only the first is used.
		TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
		chart.setTitle(analyzedTransitRoute.transitLine.getId() + " / " + analyzedTransitRoute.transitRoute.getId());
		List<TransitRouteStop> stops = analyzedTransitRoute.transitRoute.getStops();
		initLabels(stops, stop -> TransitUtils.getStopName(stop.getStopFacility()), stop -> stop.getStopFacility().getId().toString());
		return stops;
	}

	/**
	 * The columns are the stop areas when stop areas are used, else the selected stop facilities.
	 * Returns the column of each stop facility id.
	 */
	private Object2IntOpenHashMap<Id> initMultipleRoutes() {
		chart.setTitle("Multiple Transit Routes");

		Object2IntOpenHashMap<Id> columns = new Object2IntOpenHashMap<>();
		// Facilities in no column map to -1, which update skips.
		columns.defaultReturnValue(-1);
		if (displaySettingsData.useStopAreas()) {
			Collection<StopArea> areas = displaySettingsData.getStopAreas();
			// Without areas there are no columns and the grid is empty.
			List<StopArea> stopAreas = areas == null ? Collections.emptyList() : new ArrayList<>(areas);
			int index = 0;
			for (StopArea area : stopAreas) {
				for (TransitStopFacility stop : area.getStops()) {
					// A facility in several areas keeps the column of the last area holding it.
					columns.put(stop.getId(), index);
				}
				index++;
			}
			initLabels(stopAreas, area -> TransitUtils.getStopAreaName(area), area -> area.getId().toString());
		} else {
			List<TransitStopFacility> stops = TransitRouteAnalysisDataUtils.getSelectedStopFacilities(data);
			List<TransitStopFacility> columnStops = new ArrayList<>();
			for (TransitStopFacility stop : stops) {
				// a facility selected twice gets one column
				if (!columns.containsKey(stop.getId())) {
					columns.put(stop.getId(), columnStops.size());
					columnStops.add(stop);
				}
			}
			initLabels(columnStops, stop -> TransitUtils.getStopName(stop), stop -> stop.getId().toString());
		}
		return columns;
	}

	private <A> void initLabels(List<A> list, Function<A, String> labelCreator, Function<A, String> subLabelCreator) {
		String[] labels = new String[list.size()];
		String[] sublabels = new String[list.size()];
		int cnt = 0;
		for (A item : list) {
			labels[cnt] = labelCreator.apply(item);
			sublabels[cnt] = subLabelCreator.apply(item);
			cnt++;
		}
		chart.setLabels(labels);
		chart.setSublabels(sublabels);
	}

	@Override
	public String getName() {
		return "Route Grid";
	}

	@Override
	public JFreeChart getChart() {
		// This analysis draws only through getSChart.
		return null;
	}

	@Override
	public SChart getSChart() {
		return chart;
	}

	@Override
	public RouteGridChartSettings getChartSettings() {
		// Created once, on first request, and then reused.
		if (settings == null) {
			settings = new RouteGridChartSettings(this, chart);
		}
		return settings;
	}

	@Override
	public JTable getDataTable() {
		return table;
	}

	@Override
	public JPanel getTableSettings() {
		return null;
	}

	/**
	 * Shows the given values in the grid and the table, from the data of the last update.
	 */
	public void setDataShown(GridData dataShown) {
		this.dataShown = dataShown;
		fillChartAndTable();
	}

	/**
	 * Shows the scheduled departures of the analysed routes from startTime (inclusive) to stopTime
	 * (exclusive), in seconds.
	 */
	@Override
	public void update(double startTime, double stopTime) {
		// Decided on each update, so a change of the stop-area setting takes effect on the next
		// one.
		boolean useSingleRouteAnalysis = isSingleRouteAnalysis();
		List<DepartureData> departures = new ArrayList<>();
		if (useSingleRouteAnalysis) {
			TransitRouteAnalysisData.AnalyzedTransitRoute a = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
			addDepartures(departures, a.transitLine, a.transitRoute, startTime, stopTime);
		} else {
			for (TransitRouteAnalysisData.AnalyzedTransitRoute a : TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data)) {
				addDepartures(departures, a.transitLine, a.transitRoute, startTime, stopTime);
			}
		}
		int cnt = departures.size();
		// e.g. "1 departure between ..." in the singular, "3 departures between ..." otherwise.
		String period = cnt + " departure" + (cnt == 1 ? "" : "s") + " between " + Time.writeTime(startTime) + " and " + Time.writeTime(stopTime);
		update(departures, useSingleRouteAnalysis, period);
	}

	@Override
	public void update(TransitLine l, TransitRoute r, Departure d) {
		DepartureData dd = new DepartureData();
		dd.transitLine = l;
		dd.transitRoute = r;
		dd.departure = d;
		update(Collections.singletonList(dd), isSingleRouteAnalysis(), "Departure at " + Time.writeTime(d.getDepartureTime()));
	}

	/**
	 * Stop areas always take the multiple-route path, because the single-route columns are route
	 * stops and cannot be merged into areas.
	 */
	private boolean isSingleRouteAnalysis() {
		// Without display settings (the deprecated constructor) the analysis is always
		// single-route.
		return displaySettingsData == null || (!displaySettingsData.useStopAreas() && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data));
	}

	private static void addDepartures(List<DepartureData> departures, TransitLine line, TransitRoute route, double startTime, double stopTime) {
		for (Departure d : route.getDepartures()) {
			// The range is half-open, so a departure at exactly stopTime falls into the next
			// period.
			if (d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime) {
				DepartureData dd = new DepartureData();
				dd.transitLine = line;
				dd.transitRoute = route;
				dd.departure = d;
				departures.add(dd);
			}
		}
	}

	private void update(List<DepartureData> departures, boolean useSingleRouteAnalysis, String period) {
		// column of each route stop
		Function<TransitRouteStop, Integer> columnProvider;
		int columnCount;
		if (useSingleRouteAnalysis) {
			// Labels are rebuilt on every update, so the column indices below always match the
			// chart labels.
			List<TransitRouteStop> stops = initSingleRoute();
			Object2IntOpenHashMap<TId<TransitRouteStop>> columns = new Object2IntOpenHashMap<>();
			columns.defaultReturnValue(-1);
			for (TransitRouteStop stop : stops) {
				// Keys are route stop ids, so a facility served twice gets two columns, and each
				// new key's index equals its position in the route.
				columns.put(stop.getRouteStopId(), columns.size());
			}
			columnProvider = stop -> columns.getInt(stop.getRouteStopId());
			columnCount = stops.size();
		} else {
			Object2IntOpenHashMap<Id> columns = initMultipleRoutes();
			columnProvider = stop -> columns.getInt(stop.getStopFacility().getId());
			// initMultipleRoutes just set the labels, so their count is the column count.
			columnCount = chart.getLabels().length;
		}

		// rows by departure time, then line id, then route id
		List<DepartureData> list = new ArrayList<>(departures);
		// This order fixes the row index shared by the grids, the row labels and departureList.
		list.sort((o1, o2) -> {
			int d = Double.compare(o1.departure.getDepartureTime(), o2.departure.getDepartureTime());
			if (d == 0) {
				int t = o1.transitLine.getId().compareTo(o2.transitLine.getId());
				if (t == 0) {
					return o1.transitRoute.getId().compareTo(o2.transitRoute.getId());
				}
				return t;
			}
			return d;
		});

		// boardings and alightings per route stop, for each departure
		Map<Id, Map<Id, Map<Id, DepartureData>>> rows = new HashMap<>();
		for (DepartureData dd : list) {
			rows.computeIfAbsent(dd.transitLine.getId(), k -> new HashMap<>())
				.computeIfAbsent(dd.transitRoute.getId(), k -> new HashMap<>())
				.put(dd.departure.getId(), dd);
		}
		Map<Id, Map<Id, DepartureData>> emptyOuterMap = Collections.emptyMap();
		Map<Id, DepartureData> emptyInnerMap = Collections.emptyMap();
		for (List<TransitLeg> legs : transit.getTransitLegs().values()) {
			for (TransitLeg leg : legs) {
				// The empty maps stand in for missing lines and routes; legs of departures outside
				// the list find no entry and are skipped.
				DepartureData dd = rows.getOrDefault(leg.lineId, emptyOuterMap).getOrDefault(leg.routeId, emptyInnerMap).get(leg.departureId);
				if (dd != null) {
					// Missing keys start at 0, so stops without legs read 0 below, not null.
					dd.enterCounts.addTo(leg.boardingStopId, 1);
					dd.leaveCounts.addTo(leg.leavingStopId, 1);
				}
			}
		}

		double[][] boardings = newGrid(list.size(), columnCount);
		double[][] alightings = newGrid(list.size(), columnCount);
		double[][] departing = newGrid(list.size(), columnCount);
		double[][] capacityUsed = newGrid(list.size(), columnCount);
		int row = 0;
		for (DepartureData dd : list) {
			int capacity = getCapacity(dd.departure);
			int passengers = 0;
			for (TransitRouteStop stop : dd.transitRoute.getStops()) {
				int nrEntering = dd.enterCounts.getInt(stop.getRouteStopId());
				int nrLeaving = dd.leaveCounts.getInt(stop.getRouteStopId());
				// Leaving passengers go before entering ones, so this is the load departing from
				// the stop; e.g. 12 aboard, 3 leave and 5 enter gives 14.
				passengers = passengers - nrLeaving + nrEntering;
				int col = columnProvider.apply(stop);
				// -1 marks a stop with no column; it still changes the load above, so later
				// columns stay right.
				if (col >= 0) {
					// Stops of one column (an area, or a facility served twice) add up their
					// entering and leaving passengers; the load is the one of the last visit.
					boardings[row][col] = Double.isNaN(boardings[row][col]) ? nrEntering : boardings[row][col] + nrEntering;
					alightings[row][col] = Double.isNaN(alightings[row][col]) ? nrLeaving : alightings[row][col] + nrLeaving;
					departing[row][col] = passengers;
					// e.g. 30 passengers in a vehicle with 40 seats and 60 standing places: 30 %
					capacityUsed[row][col] = capacity > 0 ? 100.0 * passengers / capacity : Double.NaN;
				}
			}
			row++;
		}

		// The results are stored only once complete, so setDataShown switches between grids of the
		// same update.
		this.departureList.clear();
		this.departureList.addAll(list);
		this.boardings = boardings;
		this.alightings = alightings;
		this.departing = departing;
		this.capacityUsed = capacityUsed;
		this.period = period;

		boolean hasMultipleTransitLines = list.stream().map(dd -> dd.transitLine).distinct().count() > 1;
		// Several lines imply the route ids are shown too, since route ids alone would not tell
		// rows apart.
		boolean hasMultipleTransitRoutes = hasMultipleTransitLines || list.stream().map(dd -> dd.transitRoute).distinct().count() > 1;
		String[] rowLabels = new String[list.size()];
		row = 0;
		for (DepartureData dd : list) {
			String label = Time.writeTime(dd.departure.getDepartureTime());
			if (hasMultipleTransitLines) {
				label = label + " / " + dd.transitLine.getId();
			}
			if (hasMultipleTransitRoutes) {
				label = label + " / " + dd.transitRoute.getId();
			}
			rowLabels[row++] = label;
		}
		chart.setRowLabels(rowLabels);

		fillChartAndTable();
	}

	/**
	 * Seats plus standing room of the departure's vehicle; 0 if the vehicle or its type is not
	 * known.
	 */
	private int getCapacity(Departure d) {
		// Capacity 0 makes the load cells empty.
		if (vehicles == null || d.getVehicleId() == null) {
			return 0;
		}
		Vehicle vehicle = vehicles.getVehicle(d.getVehicleId());
		if (vehicle == null || vehicle.getVehicleType() == null) {
			return 0;
		}
		return vehicle.getVehicleType().getSeats() + vehicle.getVehicleType().getStandingRoom();
	}

	private static double[][] newGrid(int rows, int columns) {
		double[][] grid = new double[rows][columns];
		// NaN marks stops the departure does not serve; the first visit replaces it, later visits
		// add up.
		for (double[] r : grid) {
			Arrays.fill(r, Double.NaN);
		}
		return grid;
	}

	private double[][] getShownData() {
		switch (dataShown) {
			case COUNT_ALIGHTING:
				return alightings;
			case COUNT_DEPARTURE:
				return departing;
			case DEPARTURE_LOAD:
				return capacityUsed;
			case COUNT_BOARDING:
			default:
				return boardings;
		}
	}

	private String getShownDataName() {
		switch (dataShown) {
			case COUNT_ALIGHTING:
				return "# Leaving";
			case COUNT_DEPARTURE:
				return "# Departing";
			case DEPARTURE_LOAD:
				return "% Capacity used";
			case COUNT_BOARDING:
			default:
				return "# Entering";
		}
	}

	/**
	 * The table holds one row per departure: line, route and departure time, then one column per
	 * stop with the shown values; empty cells for stops the departure does not serve.
	 */
	private void fillChartAndTable() {
		// The chart and the table show the same grid.
		double[][] values = getShownData();
		chart.setSubtitle(getShownDataName() + ", " + period);
		chart.setData(values);

		String[] labels = chart.getLabels();
		String[] sublabels = chart.getSublabels();
		// The three extra columns are line, route and departure time.
		CustomTableModel model = new CustomTableModel(departureList.size(), labels.length + 3).makeReadOnly();
		String[] columnNames = new String[labels.length + 3];
		columnNames[0] = "Line";
		columnNames[1] = "Route";
		columnNames[2] = "Departure";
		for (int i = 0; i < labels.length; i++) {
			columnNames[i + 3] = labels[i] + " (" + sublabels[i] + ")";
		}
		model.setColumnIdentifiers(columnNames);
		int row = 0;
		for (DepartureData dd : departureList) {
			model.setValueAt(dd.transitLine.getId().toString(), row, 0);
			model.setValueAt(dd.transitRoute.getId().toString(), row, 1);
			model.setValueAt(Time.writeTime(dd.departure.getDepartureTime()), row, 2);
			for (int col = 0; col < labels.length; col++) {
				double v = values[row][col];
				if (!Double.isNaN(v)) {
					// Loads stay as percentages with decimals; counts hold whole numbers and show
					// as ints.
					model.setValueAt(dataShown == GridData.DEPARTURE_LOAD ? (Object) v : (Object) (int) v, row, col + 3);
				}
			}
			row++;
		}
		// A new model replaces the old one, whose size may differ.
		table.setModel(model);
	}

	/**
	 * One departure of a route, with the passengers entering and leaving at each route stop.
	 */
	private static class DepartureData {
		TransitLine transitLine;
		TransitRoute transitRoute;
		Departure departure;
		final Object2IntOpenHashMap<TId<TransitRouteStop>> enterCounts = new Object2IntOpenHashMap<>();
		final Object2IntOpenHashMap<TId<TransitRouteStop>> leaveCounts = new Object2IntOpenHashMap<>();
	}

	/**
	 * A grid of colored cells with row labels on the left, column labels above and column
	 * sublabels below the grid, and a legend of the color range on the right. Cells holding NaN
	 * stay empty. The colors run from the smallest to the largest value in the grid.
	 */
	public static class GridChart extends AbstractSChart {

		private static final int INSET = 10;
		private static final int GAP = 5;
		private static final int LEGEND_BAR_WIDTH = 15;

		private String title = null;
		private String subtitle = null;
		private String[] labels = new String[0];
		private String[] sublabels = new String[0];
		private String[] rowLabels = new String[0];
		private double[][] data = new double[0][0];
		private double minValue = 0;
		private double maxValue = 0;

		private Color[] colors = new Color[] {Color.blue, Color.red, Color.yellow};
		private double[] fractions = new double[] {0, 0.5, 1};
		private boolean showLegend = true;
		private boolean showSublabels = true;

		private final Font titleFont;
		private final Font subtitleFont;
		private final Font labelsFont;
		private final Font sublabelsFont;

		public GridChart() {
			Font baseFont = Font.decode("SansSerif");
			titleFont = baseFont.deriveFont(2.0f * baseFont.getSize2D()).deriveFont(Font.BOLD);
			subtitleFont = baseFont.deriveFont(Font.BOLD);
			labelsFont = baseFont;
			sublabelsFont = baseFont.deriveFont(0.8f * baseFont.getSize2D());
		}

		@Override
		public void paint(Graphics2D g, int width, int height) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// title / subtitle
			int y = INSET;
			if (title != null) {
				y = drawCentered(g, title, titleFont, width, y);
			}
			if (subtitle != null) {
				y = drawCentered(g, subtitle, subtitleFont, width, y);
			}
			y += GAP;

			FontMetrics labelMetrics = g.getFontMetrics(labelsFont);
			FontMetrics sublabelMetrics = g.getFontMetrics(sublabelsFont);
			int rowLabelWidth = maxWidth(labelMetrics, rowLabels);
			// Column labels are turned upright, so their widest text sets the header height.
			int headerHeight = maxWidth(labelMetrics, labels);
			int footerHeight = showSublabels ? maxWidth(sublabelMetrics, sublabels) : 0;
			String minText = format(minValue);
			String maxText = format(maxValue);
			int legendWidth = showLegend ? GAP + LEGEND_BAR_WIDTH + GAP + Math.max(labelMetrics.stringWidth(minText), labelMetrics.stringWidth(maxText)) : 0;

			int gridX = INSET + rowLabelWidth + GAP;
			int gridY = y + headerHeight + GAP;
			int gridWidth = width - gridX - legendWidth - INSET;
			// The footer takes a gap only when sublabels are shown.
			int gridHeight = height - gridY - (footerHeight > 0 ? footerHeight + GAP : 0) - INSET;
			int rows = data.length;
			int columns = labels.length;
			// Nothing but the titles is drawn when there is no data or no room left.
			if (rows == 0 || columns == 0 || gridWidth <= 0 || gridHeight <= 0) {
				return;
			}
			// Cell edges are rounded from double sizes, so neighbouring cells share borders and
			// the cells fill the grid exactly.
			double cellWidth = gridWidth / (double) columns;
			double cellHeight = gridHeight / (double) rows;

			// cells
			for (int r = 0; r < rows; r++) {
				int y0 = gridY + (int) Math.round(r * cellHeight);
				int y1 = gridY + (int) Math.round((r + 1) * cellHeight);
				// A row shorter than the labels leaves its remaining cells empty.
				for (int c = 0; c < columns && c < data[r].length; c++) {
					double v = data[r][c];
					if (Double.isNaN(v)) {
						continue;
					}
					int x0 = gridX + (int) Math.round(c * cellWidth);
					int x1 = gridX + (int) Math.round((c + 1) * cellWidth);
					g.setColor(getColor(v));
					g.fillRect(x0, y0, x1 - x0, y1 - y0);
				}
			}
			g.setColor(Color.GRAY);
			g.drawRect(gridX, gridY, gridWidth, gridHeight);

			// Where cells are smaller than the text, only every n-th label is drawn; e.g. rows of
			// 5 px and text of 14 px show every third row label.
			int rowStep = (int) Math.ceil(labelMetrics.getHeight() / cellHeight);
			int columnStep = (int) Math.ceil(labelMetrics.getHeight() / cellWidth);

			// row labels, right-aligned and centred on their row
			g.setColor(Color.BLACK);
			g.setFont(labelsFont);
			for (int r = 0; r < rowLabels.length && r < rows; r += rowStep) {
				// Half the ascent below the row centre puts the text's middle on it.
				int textY = gridY + (int) Math.round((r + 0.5) * cellHeight) + labelMetrics.getAscent() / 2 - 1;
				g.drawString(rowLabels[r], gridX - GAP - labelMetrics.stringWidth(rowLabels[r]), textY);
			}

			// column labels above the grid and sublabels below it, turned to read upwards
			for (int c = 0; c < columns; c += columnStep) {
				// After the -90° turn the baseline is vertical, and half the ascent shifts the
				// text so it centres on the column; the text starts GAP above the grid and runs
				// upwards into the header.
				double x = gridX + (c + 0.5) * cellWidth + labelMetrics.getAscent() / 2.0 - 1;
				double ly = gridY - GAP;
				g.rotate(-Math.PI / 2, x, ly);
				g.setFont(labelsFont);
				g.drawString(labels[c], (float) x, (float) ly);
				// Turning back about the same point restores the transform, so each label is
				// turned once from the unturned state.
				g.rotate(Math.PI / 2, x, ly);

				if (showSublabels && c < sublabels.length) {
					double sx = gridX + (c + 0.5) * cellWidth + sublabelMetrics.getAscent() / 2.0 - 1;
					// After the turn the text reads upwards from its start point, so starting one
					// text width below the grid puts its upper end GAP below the grid.
					double sy = gridY + gridHeight + GAP + sublabelMetrics.stringWidth(sublabels[c]);
					g.rotate(-Math.PI / 2, sx, sy);
					g.setFont(sublabelsFont);
					g.drawString(sublabels[c], (float) sx, (float) sy);
					g.rotate(Math.PI / 2, sx, sy);
				}
			}

			// legend: the color range from the largest value at the top to the smallest at the bottom
			if (showLegend) {
				int legendX = gridX + gridWidth + GAP;
				float[] legendFractions = new float[fractions.length];
				Color[] legendColors = new Color[colors.length];
				for (int i = 0; i < fractions.length; i++) {
					// The bar runs from the largest value at the top, so colors and fractions are
					// mirrored; e.g. fractions 0, 0.3, 1 with blue, red, yellow become 0, 0.7, 1
					// with yellow, red, blue.
					legendFractions[i] = (float) (1.0 - fractions[fractions.length - 1 - i]);
					legendColors[i] = colors[colors.length - 1 - i];
				}
				// LinearGradientPaint needs distinct start and end points and strictly rising
				// fractions in [0, 1]; gridHeight is above 0 here, and the flipped fractions keep
				// rising when the set ones do.
				g.setPaint(new LinearGradientPaint(legendX, gridY, legendX, gridY + gridHeight, legendFractions, legendColors));
				g.fillRect(legendX, gridY, LEGEND_BAR_WIDTH, gridHeight);
				g.setColor(Color.BLACK);
				g.setFont(labelsFont);
				// The max text hangs from the grid top by its ascent; the min text has its
				// baseline on the grid bottom.
				g.drawString(maxText, legendX + LEGEND_BAR_WIDTH + GAP, gridY + labelMetrics.getAscent());
				g.drawString(minText, legendX + LEGEND_BAR_WIDTH + GAP, gridY + gridHeight);
			}
		}

		private static int drawCentered(Graphics2D g, String text, Font font, int width, int y) {
			g.setFont(font);
			g.setColor(Color.BLACK);
			FontMetrics metrics = g.getFontMetrics();
			y += metrics.getAscent();
			g.drawString(text, (width - metrics.stringWidth(text)) / 2.0f, y);
			// Returns the y just below the drawn text, for the next line.
			return y + metrics.getDescent() + metrics.getLeading();
		}

		private static int maxWidth(FontMetrics metrics, String[] texts) {
			int max = 0;
			for (String text : texts) {
				max = Math.max(max, metrics.stringWidth(text));
			}
			return max;
		}

		/**
		 * Whole numbers lose their trailing ".0", others keep one decimal.
		 */
		private static String format(double value) {
			// e.g. 12.0 gives "12" and 33.333 gives "33.3"; String.format uses the default locale,
			// so the decimal mark may be a comma.
			if (value == Math.rint(value)) {
				return Long.toString((long) value);
			}
			return String.format("%.1f", value);
		}

		/**
		 * Interpolates between the two colors whose fractions enclose the value's place in the
		 * range; e.g. with blue, red, yellow at 0, 0.5, 1 the middle of the range is red. If all
		 * values are equal, they get the first color.
		 */
		private Color getColor(double value) {
			// f lies in [0, 1] for values inside the data's range.
			double f = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0;
			if (f <= fractions[0]) {
				return colors[0];
			}
			for (int i = 1; i < fractions.length; i++) {
				if (f <= fractions[i]) {
					// e.g. f = 0.25 between blue at 0 and red at 0.5 gives t = 0.5 and the color
					// (128, 0, 128).
					double t = (f - fractions[i - 1]) / (fractions[i] - fractions[i - 1]);
					Color c0 = colors[i - 1];
					Color c1 = colors[i];
					return new Color(
							(int) Math.round(c0.getRed() + t * (c1.getRed() - c0.getRed())),
							(int) Math.round(c0.getGreen() + t * (c1.getGreen() - c0.getGreen())),
							(int) Math.round(c0.getBlue() + t * (c1.getBlue() - c0.getBlue())),
							(int) Math.round(c0.getAlpha() + t * (c1.getAlpha() - c0.getAlpha())));
				}
			}
			// Reached when the last fraction is below 1 and the value lies beyond it.
			return colors[colors.length - 1];
		}

		/**
		 * Values by row, then column; NaN marks an empty cell. The color range is taken from the
		 * other values.
		 */
		public void setData(double[][] data) {
			this.data = data;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (double[] row : data) {
				for (double v : row) {
					if (!Double.isNaN(v)) {
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
				}
			}
			// With no non-NaN value the range is 0 to 0.
			this.minValue = min == Double.POSITIVE_INFINITY ? 0 : min;
			this.maxValue = max == Double.NEGATIVE_INFINITY ? 0 : max;
			// Listeners are told of every change so the chart is redrawn.
			informChangeListeners(new SChartChangeEvent());
		}

		public void setTitle(String title) {
			this.title = title;
			informChangeListeners(new SChartChangeEvent());
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			informChangeListeners(new SChartChangeEvent());
		}

		/** The column labels. */
		public void setLabels(String[] labels) {
			this.labels = labels;
			informChangeListeners(new SChartChangeEvent());
		}

		public String[] getLabels() {
			return labels;
		}

		/** The column sublabels, drawn below the grid. */
		public void setSublabels(String[] sublabels) {
			this.sublabels = sublabels;
			informChangeListeners(new SChartChangeEvent());
		}

		public String[] getSublabels() {
			return sublabels;
		}

		public void setRowLabels(String[] rowLabels) {
			this.rowLabels = rowLabels;
			informChangeListeners(new SChartChangeEvent());
		}

		/**
		 * The colors at rising fractions from 0 (smallest value) to 1 (largest value), one
		 * fraction per color.
		 */
		public void setColors(Color[] colors, double[] fractions) {
			this.colors = colors;
			this.fractions = fractions;
			informChangeListeners(new SChartChangeEvent());
		}

		public void setShowLegend(boolean showLegend) {
			this.showLegend = showLegend;
			informChangeListeners(new SChartChangeEvent());
		}

		public void setShowSublabels(boolean showSublabels) {
			this.showSublabels = showSublabels;
			informChangeListeners(new SChartChangeEvent());
		}
	}
}
