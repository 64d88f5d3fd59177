/*
 * Counts, per time bin, how many agents start an activity of the chosen types at the chosen
 * facilities, and shows the counts as a stacked bar chart and a table. getAnalysisPanel builds the
 * chart, dataset, table and panel once, through setup. Each call to update rebuilds the dataset
 * and table from every agent's plan, but it does nothing until the panel exists. update stores its
 * arguments so that setTimeBinSize can rerun it with a new bin width. getMap splits the counts
 * into series keyed by activity type and attribute values.
 */
package com.welrania.via.queries.facilityCharts.arrival;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.UniqueValue;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.chartInfoWindow.ChartAndDataPanel;
import com.welrania.via.queries.facilityCharts.FacilitiesAnalysis;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.category.DefaultCategoryDataset;

public class FacilityArrivals implements FacilitiesAnalysis {
	private final ViaModel model;
	private final Scenario scenario;

	private FacilityArrivalsPanel panel = null;
	/**
	 * Bin width in seconds; 15 * 60 gives 900, so one day spans 96 bins.
	 */
	private int timeBinSize = 15 * 60;
	private JFreeChart chart = null;
	private DefaultCategoryDataset dataset;
	private CategoryPlot plot;

	private JTable table = null;

	/**
	 * The last selection passed to update, kept so setTimeBinSize can redo the analysis;
	 * lastFacilities stays null until the first update.
	 */
	private Facility[] lastFacilities = null;
	private String[] lastActTypes = null;
	private boolean lastSeparate = false;
	private String[] lastAttributeNames = null;

	public FacilityArrivals(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getName() {
		return "Facility Arrivals";
	}

	@Override
	public JPanel getAnalysisPanel() {
		if ( panel==null ) {
			setup();
		}
		return panel;
	}

	@Override
	public void update(Facility[] facilities, String[] activityTypes, boolean separateActivities, String[] attributeNames) {

		lastFacilities = facilities;
		lastActTypes = activityTypes;
		lastSeparate = separateActivities;
		lastAttributeNames = attributeNames;

		// The arguments are stored before this check, so a later setTimeBinSize can still use a
		// selection made before the panel was built.
		if ( panel==null ) {
			return;
		}

		DiscreteAttribute[] attributes = new DiscreteAttribute[attributeNames.length];
		for (int i = 0; i < attributeNames.length; i++) {
			attributes[i] = (DiscreteAttribute)scenario.agents().getAttributes().getAttributeByName(attributeNames[i]);
		}

		Map<String,TIntIntMap> valuesPerKey = new HashMap<>();
		Set<Id> fIds = new HashSet<>();
		for (Facility f : facilities) {
			fIds.add(f.getId());
		}
		Set<String> acttypes = new HashSet<>();
		Collections.addAll(acttypes, activityTypes);

		// JFreeChart keeps the legend in the subtitle list, so setSubtitles drops it; it is saved
		// here and added back afterwards.
		LegendTitle legend = chart.getLegend();

		StringBuilder subtitle = new StringBuilder();
		// A single facility is shown by name, or by id when it has no name; otherwise only the
		// count appears, e.g. "3 facilities (home, work)".
		if ( facilities.length==1 ) {
			Facility f = facilities[0];
			subtitle.append(f.getName()==null ? f.getId().toString() : f.getName());
		}
		else {
			subtitle.append((facilities.length + " facilities"));
		}
		subtitle.append(" (");
		subtitle.append(CollectionUtils.arrayToString(activityTypes, ", "));
		subtitle.append(")");

		List<Title> subtitles = new ArrayList<>();
		subtitles.add(new TextTitle(subtitle.toString()));
		chart.setSubtitles(subtitles);
		chart.addLegend(legend);

		// Notification stays off while the dataset is cleared and refilled, so listeners get one
		// change when it is switched back on instead of one per value.
		chart.setNotify(false);

		dataset.clear();

		// The bins cover at least a full day, and later starts extend the range; e.g. a start at
		// 90000 s with 900 s bins falls in bin 100, which makes maxTimeBin 101.
		int maxTimeBin = 24 * 3600 / timeBinSize;
		// One array is reused for every activity; getMap turns it into a key string at once, so
		// overwriting it on the next activity does no harm.
		String[] attributeValues = new String[attributeNames.length];
		for (Agent a : scenario.agents().values()) {
			for (PlanElement pe : a.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					Id id = act.getFacilityId();
					if (fIds.contains(id)) {
						if ( acttypes.contains(act.getActivityType()) ) {
							for (int i = 0; i < attributeNames.length; i++) {
								attributeValues[i] = attributes[i].getValue(a.getId(), act.getStartTime());
							}
							TIntIntMap values = getMap(valuesPerKey, separateActivities ? act.getActivityType() : null, attributeValues);
							// The cast truncates, so with 900 s bins a start at 1799 s lands in
							// bin 1.
							int timeBin = (int)(act.getStartTime()/timeBinSize);

							values.adjustOrPutValue(timeBin, 1, 1);
							if ( timeBin >= maxTimeBin ) {
								maxTimeBin = timeBin + 1;
							}
						}
					}
				}
			}
		}

		// Only bins that start on a two-hour boundary get a label, which is the hour. With 900 s
		// bins, bin 8 starts at 7200 s and reads "2", and the other bins stay blank. Each category
		// also carries its bin index.
		UniqueValue<Integer>[] categories = new UniqueValue[maxTimeBin];
		for (int i = 0; i < maxTimeBin; i++) {
			String label = "";
			int time = i*timeBinSize;
			if ( time % 7200 == 0 ) {
				label = Integer.toString(i * timeBinSize / 3600);
			}
			categories[i] = new UniqueValue<>(i, label);
		}

		for (Map.Entry<String, TIntIntMap> e : valuesPerKey.entrySet()) {
			String key = e.getKey();
			TIntIntMap values = e.getValue();
			for (int i = 0; i < maxTimeBin; i++) {
				// A bin with no arrivals reads as 0, Trove's default for a missing key, so every
				// series has a value in every bin.
				dataset.setValue(values.get(i), key, categories[i]);
			}
		}

		chart.setNotify(true);

		// rows 0 and 1 hold title and subtitle, row 3 the series names, the time bins start at row 4
		DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
		// Dropping to zero rows first discards the old cells before the table is resized. Row 2
		// stays blank, column 0 holds the bin start times, and each series gets its own column
		// after it.
		tableModel.setRowCount(0);
		tableModel.setRowCount(maxTimeBin+4);
		tableModel.setColumnCount(valuesPerKey.size() + 1);
		tableModel.setValueAt("Facility Arrivals", 0, 0);
		tableModel.setValueAt(subtitle.toString(), 1, 0);
		int timeBin = 0;
		for (int i = 0; i < maxTimeBin; i++) {
			int time = i*timeBinSize;
			String timeStr = Time.writeTime(time);
			tableModel.setValueAt(timeStr, 4+timeBin, 0);
			timeBin++;
		}
		int column = 1;
		// This loop walks the same map as the chart loop, so the columns follow the same series
		// order.
		for (Map.Entry<String, TIntIntMap> e : valuesPerKey.entrySet()) {
			String key = e.getKey();
			tableModel.setValueAt(key, 3, column);
			TIntIntMap values = e.getValue();
			timeBin = 0;
			for (int i = 0; i < maxTimeBin; i++) {
				tableModel.setValueAt(values.get(i), 4+timeBin, column);
				timeBin++;
			}
			column++;
		}
	}

	/**
	 * Builds the series key from the optional activity type and the attribute values, separated by
	 * commas, with a null value written as "--", e.g. "work,male,--". With no type and no
	 * attributes the key would be empty, so it gets a default label instead. A new key gets its
	 * own map, created and registered here, sized for 36 h of bins (144 at 900 s).
	 */
	private TIntIntMap getMap(Map<String, TIntIntMap> valuesPerKey, String activityType, String[] attributes) {
		StringBuilder keyBuilder = new StringBuilder();
		boolean isFirst = true;
		if ( activityType != null ) {
			keyBuilder.append(activityType);
			isFirst = false;
		}
		for (String attr : attributes) {
			if ( !isFirst ) {
				keyBuilder.append(",");
			}
			keyBuilder.append(attr==null ? "--" : attr);
			isFirst = false;
		}
		String key = keyBuilder.toString();
		if ( key.isEmpty() ) {
			key = "# arriving persons";
		}

		TIntIntMap values = valuesPerKey.get(key);
		if ( values==null ) {
			values = new TIntIntHashMap(36*3600 / timeBinSize);
			valuesPerKey.put(key, values);
		}

		return values;
	}

	/**
	 * Creates the stacked bar chart over an empty dataset, plus an empty table, and wraps both in
	 * the panel; update draws nothing until this has run.
	 */
	private void setup() {
		dataset = new DefaultCategoryDataset();
		chart = ChartFactory.createStackedBarChart("Facility Arrivals", "time", "# persons", dataset, PlotOrientation.VERTICAL, true, false, false);

		plot = chart.getCategoryPlot();
		// The large ratio lets the sparse hour labels spread wider than one bar's slot.
		plot.getDomainAxis().setMaximumCategoryLabelWidthRatio(10f);

		table = new JTable(new DefaultTableModel(0, 0));

		panel = new FacilityArrivalsPanel(new ChartAndDataPanel(null, chart, null, table, model), this);
	}

	/**
	 * Changes the bin width and, if update has already run, recomputes with the stored selection.
	 */
	void setTimeBinSize(int timeBinSize) {
		this.timeBinSize = timeBinSize;
		if ( lastFacilities != null ) {
			update(lastFacilities, lastActTypes, lastSeparate, lastAttributeNames);
		}
	}
}
