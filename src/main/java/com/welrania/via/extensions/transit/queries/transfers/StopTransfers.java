/*
 * Counts passenger transfers at a chosen set of stops and shows them as a matrix table and as a
 * chord diagram. Each update builds a StopTransfersData for the time window. It then folds the
 * data's line-level groups into user-defined names through groupingMap and rewrites the table
 * model and the chart from the folded matrix. groupingMap, colors and activeStates are live maps
 * handed out through getters, and their contents shape the next update. The constructor runs one
 * full-day update, so the table and chart are filled before the first setRange call.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.scharts.api.SChart;
import com.welrania.scharts.chord.ChordDiagram;
import com.welrania.utils.collections.ArrayUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.symbols.Symbols;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;

public class StopTransfers {

	private final Transit transit;
	private final TransitScheduleLayer layer;

	private final List<TransitStopFacility> stops = new CopyOnWriteArrayList<>();
	private final Map<String, String> groupingMap = new ConcurrentHashMap<>();
	private final Map<String, Color> colors = new ConcurrentHashMap<>();
	private final Map<String, Boolean> activeStates = new ConcurrentHashMap<>();
	private final CustomTableModel tableModel;
	private final JTable table;
	private final ChordDiagram chart;
	private final StopTransfersGlobalSettings settingsPanel;

	/**
	 * The settings panel is built with this instance before the first update has run, and it reads
	 * the layer, stops and live maps from it. The initial update covers 0 to 86400 seconds with
	 * multiplicator 1, and it groups both arriving and departing legs by line id.
	 */
	StopTransfers(Transit transit, TransitScheduleLayer layer, List<TransitStopFacility> stops) {
		this.transit = transit;
		this.layer = layer;
		this.stops.addAll(stops);

		this.tableModel = new CustomTableModel(0, 0);
		this.table = new JTable(tableModel);
		this.chart = new ChordDiagram();
		this.chart.setGapSize(40);
		this.chart.setIncomingSymbol(Symbols.TRIANGLE, 5f);
		this.chart.setOutgoingSymbol(Symbols.TRIANGLE, -5f);

		this.settingsPanel = new StopTransfersGlobalSettings(layer.getModel(), this);

		updateData(0, 24 * 3600, 1, false, false, (line, route) -> line.toString(), (line, route) -> line.toString());
	}

	private void updateData(double fromTime, double toTime, double multiplicator, boolean showPercentages,
			boolean showNumbers, StopTransfersData.GroupProvider inGroupProvider,
			StopTransfersData.GroupProvider outGroupProvider) {
		Set<Id> stopIds = new HashSet<>();
		for (TransitStopFacility stop : stops) {
			stopIds.add(stop.getId());
		}
		StopTransfersData data = new StopTransfersData(transit, stopIds, fromTime, toTime, multiplicator,
				inGroupProvider, outGroupProvider);
		String[] groups = data.getGroups();
		for (String group : groups) {
			// New groups map to themselves, so an ungrouped line appears under its own name, while
			// mappings set earlier are kept.
			groupingMap.computeIfAbsent(group, key -> key);
		}

		AggregatedTransferData aggData = aggregate(data, groupingMap);
		double[][] counts = aggData.counts;
		Color[] colors = aggData.colors;
		boolean[] states = aggData.states;
		// From here on groups holds the folded, alphabetically sorted names, not the raw ones from
		// data.
		groups = aggData.groups;

		// remove unused entries from grouping map
		List<String> unusedEntries = new ArrayList<>();
		// A key is dropped when its target name is not among this run's folded groups, for example
		// a line absent from the new time window. A stale key whose target name is shared with a
		// current key survives.
		for (Map.Entry<String, String> e : groupingMap.entrySet()) {
			String groupName = e.getValue();
			if (!ArrayUtils.contains(groups, groupName)) {
				unusedEntries.add(e.getKey());
			}
		}
		for (String key : unusedEntries) {
			groupingMap.remove(key);
		}

		// update table
		tableModel.setColumnCount(groups.length + 1);
		tableModel.setRowCount(groups.length + 1);
		tableModel.setValueAt("", 0, 0);
		for (int fromIdx = 0, linesLength = groups.length; fromIdx < linesLength; fromIdx++) {
			String group = groups[fromIdx];
			tableModel.setValueAt(group, 1 + fromIdx, 0);
			tableModel.setValueAt(group, 0, 1 + fromIdx);
			if (showPercentages) {
				// get total number of this transfer line
				double sum = 0;
				for (int toIdx = 0; toIdx < linesLength; toIdx++) {
					sum += counts[fromIdx][toIdx];
				}
				for (int toIdx = 0; toIdx < linesLength; toIdx++) {
					// Each row is normalised by its own total, and the percentage is cut to three
					// decimals. For example, 1 of 3 gives 33.333..., times 1000 is 33333.3, the
					// cast makes it 33333, and dividing back gives 33.333. A row totalling zero
					// yields NaN, which the int cast turns into 0.
					tableModel.setValueAt((int) (counts[fromIdx][toIdx] / sum * 100 * 1000) / 1000.0, 1 + fromIdx, 1 + toIdx);
				}
			}
			else {
				for (int toIdx = 0; toIdx < linesLength; toIdx++) {
					tableModel.setValueAt(counts[fromIdx][toIdx], 1 + fromIdx, 1 + toIdx);
				}
			}
		}

		// update chart
		chart.setShowNumbers(showNumbers);
		chart.setLabels(groups);
		chart.setData(counts, colors, states);

		// chart title
		String title = "Transfers";
		if (!stops.isEmpty()) {
			title += " at " + TransitUtils.getStopAsString(stops.get(0));
		}
		// With three stops the title reads "Transfers at <first stop> and 2 more stops", and the
		// plural s is added only for more than one additional stop.
		if (stops.size() > 1) {
			int additionalStops = stops.size() - 1;
			title += " and " + additionalStops + " more stop" + (additionalStops>1?"s":"");
		}
		chart.setTitle(title);

		// subtitle (time window)
		String subTitle = Time.writeTime(fromTime, Time.TimeFormat.HH_MM) + " \u2013 " + Time.writeTime(toTime, Time.TimeFormat.HH_MM);
		chart.setSubtitle(subTitle);
	}

	/**
	 * Lines mapped to the same name have their rows and columns summed, so transfers between them
	 * land on the diagonal. For example, L1 and L2 both mapped to "Bus" with L1→L2 = 3 give
	 * Bus→Bus = 3. Indices follow the TreeSet's alphabetical order.
	 */
	private AggregatedTransferData aggregate(StopTransfersData data, Map<String, String> groupingMap) {
		String[] groups = data.getGroups();

		// find all group names
		TreeSet<String> groupNames = new TreeSet<>();
		for (String group : groups) {
			String groupName = groupingMap.computeIfAbsent(group, key -> group);
			groupNames.add(groupName);
		}

		// get indices for each group name
		TreeMap<String, Integer> groupIndices = new TreeMap<>();
		int count = 0;
		for (String name : groupNames) {
			groupIndices.put(name, count);
			count++;
		}

		// aggregate
		double[][] counts = data.getCounts();

		String[]  aggGroups = new String[count];
		double[][] aggCounts = new double[count][count];
		Color[] aggColors = new Color[count];
		boolean[] aggStates = new boolean[count];

		for (int fromIdx = 0, max = groups.length; fromIdx < max; fromIdx++) {
			String fromLine = groups[fromIdx];
			String fromGroup = groupingMap.get(fromLine);
			int fromGroupIndex = groupIndices.get(fromGroup);
			aggGroups[fromGroupIndex] = fromGroup;
			// The colour is null when none was set for the name, and an unset active state
			// defaults to visible.
			aggColors[fromGroupIndex] = colors.get(fromGroup);
			aggStates[fromGroupIndex] = activeStates.getOrDefault(fromGroup, true);

			for (int toIdx = 0; toIdx < max; toIdx++) {
				String toLine = groups[toIdx];
				String toGroup = groupingMap.get(toLine);
				int toGroupIndex = groupIndices.get(toGroup);
				aggCounts[fromGroupIndex][toGroupIndex] += counts[fromIdx][toIdx];
			}
		}
		return new AggregatedTransferData(aggGroups, aggCounts, aggColors, aggStates);
	}

	TransitScheduleLayer getTransitScheduleLayer() {
		return layer;
	}

	public JTable getDataTable() {
		return table;
	}

	JPanel getGlobalSettingsPanel() {
		return settingsPanel;
	}

	public SChart getChart() {
		return chart;
	}

	/**
	 * Fixed at one day in seconds, and the settings panel sizes its slider from it.
	 */
	double getMaxTime() {
		return 24 * 3600;
	}

	void setRange(int fromTime, int toTime, double multiplicator, boolean showPercentages, boolean showNumbers,
			StopTransfersData.GroupProvider inGroupProvider, StopTransfersData.GroupProvider outGroupProvider) {
		updateData(fromTime, toTime, multiplicator, showPercentages, showNumbers, inGroupProvider, outGroupProvider);
	}

	List<TransitStopFacility> getStops() {
		return stops;
	}

	Map<String, String> getGroupingMap() {
		return groupingMap;
	}

	Map<String, Color> getColors() {
		return colors;
	}

	Map<String, Boolean> getActiveStates() {
		return activeStates;
	}

	/**
	 * Parallel arrays indexed by the alphabetical position of each folded group name.
	 */
	private static class AggregatedTransferData {
		final String[] groups;
		final double[][] counts;
		final Color[] colors;
		final boolean[] states;

		public AggregatedTransferData(String[] groups, double[][] counts, Color[] colors, boolean[] states) {
			this.groups = groups;
			this.counts = counts;
			this.colors = colors;
			this.states = states;
		}
	}
}
