/*
 * Counts, per time bin, how many agents end an activity of the chosen types at the chosen
 * facilities, and shows the counts as a stacked bar chart and a table. The panel, chart and table
 * are built the first time getAnalysisPanel is called. update fills them from every agent's plan,
 * skipping activities without a finite end time, and it does nothing while the panel is missing.
 * The arguments of the last update are kept, so setTimeBinSize can recompute with a different bin
 * width. getMap groups the counts into series by activity type and attribute values.
 */
package com.welrania.via.queries.facilityCharts.departure;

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

public class FacilityDepartures implements FacilitiesAnalysis {
	private final ViaModel model;
	private final Scenario scenario;

	private FacilityDeparturesPanel panel = null;
	/**
	 * Bin width in seconds; the default 900 gives 96 bins per day.
	 */
	private int timeBinSize = 15 * 60;
	private JFreeChart chart = null;
	private DefaultCategoryDataset dataset;
	private CategoryPlot plot;

	private JTable table = null;

	/**
	 * The selection from the last update call, reused by setTimeBinSize; while lastFacilities is
	 * null nothing has been selected yet.
	 */
	private Facility[] lastFacilities = null;
	private String[] lastActTypes = null;
	private boolean lastSeparate = false;
	private String[] lastAttributeNames = null;

	public FacilityDepartures(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getName() {
		return "Facility Departures";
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

		// The selection is already stored at this point, so it survives until the panel exists and
		// a bin-width change can use it.
		if ( panel==null ) {
			return;
		}

		// Each attribute is looked up once by name here, rather than once per activity inside the
		// loop.
		DiscreteAttribute[] providers = new DiscreteAttribute[attributeNames.length];
		for (int i = 0; i < attributeNames.length; i++) {
			providers[i] = (DiscreteAttribute)scenario.agents().getAttributeByName(attributeNames[i]);
		}

		Map<String,TIntIntMap> valuesPerKey = new HashMap<>();
		Set<Id> fIds = new HashSet<>();
		for (Facility f : facilities) {
			fIds.add(f.getId());
		}
		Set<String> acttypes = new HashSet<>();
		Collections.addAll(acttypes, activityTypes);

		// setSubtitles replaces JFreeChart's whole subtitle list, legend included, so the legend
		// is held here and added back.
		LegendTitle legend = chart.getLegend();

		StringBuilder subtitle = new StringBuilder();
		// A single facility is shown by its name or, when it has none, its id; several facilities
		// are shown as a count, e.g. "2 facilities (shop)".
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

		// With notification off, clearing and refilling the dataset fires no change events;
		// switching it back on later fires a single one.
		chart.setNotify(false);

		dataset.clear();

		// The range starts at one full day and grows to fit any later departure; e.g. an end at
		// 88200 s with 900 s bins gives bin 98 and maxTimeBin 99.
		int maxTimeBin = 24 * 3600 / timeBinSize;
		String[] attributes = new String[attributeNames.length];
		for (Agent a : scenario.agents().values()) {
			for (PlanElement pe : a.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					Id id = act.getFacilityId();
					if (fIds.contains(id)) {
						if ( acttypes.contains(act.getActivityType()) ) {
							for (int i = 0; i < attributeNames.length; i++) {
								// The attribute values are read at the activity's start time, even
								// though the activity is counted in the bin of its end time.
								attributes[i] = providers[i].getValue(a.getId(), act.getStartTime());
							}
							// getMap runs before the end-time check, so an activity with no finite
							// end still creates its series. If nothing else lands in that series,
							// it shows only zeros.
							TIntIntMap values = getMap(valuesPerKey, separateActivities ? act.getActivityType() : null, attributes);
							float time = act.getEndTime();
							// An end time that is NaN or infinite has no bin, so that activity is
							// left out of the counts.
							if ( !Float.isNaN(time) && !Float.isInfinite(time) ) {
								// The cast truncates; e.g. an end at 27899 s with 900 s bins falls
								// in bin 30.
								int timeBin = (int)(time / timeBinSize);

								values.adjustOrPutValue(timeBin, 1, 1);
								if ( timeBin >= maxTimeBin ) {
									maxTimeBin = timeBin + 1;
								}
							}
						}
					}
				}
			}
		}

		// A bin gets a label only when it starts on a multiple of 7200 s; the label is the hour,
		// e.g. "4" for bin 16 at 900 s. Every category keeps its index i alongside the label.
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
				// A bin with no departures reads as Trove's default of 0, so every series gets a
				// value in every bin.
				dataset.setValue(values.get(i), key, categories[i]);
			}
		}

		chart.setNotify(true);

		// rows 0 and 1 hold title and subtitle, row 3 the series names, the time bins start at row 4
		DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
		// Resetting to zero rows clears the earlier results before the new size is set. Rows 0 and
		// 1 hold the title and subtitle, row 2 stays empty, and column 0 holds the formatted bin
		// start times.
		tableModel.setRowCount(0);
		tableModel.setRowCount(maxTimeBin+4);
		tableModel.setColumnCount(valuesPerKey.size() + 1);
		tableModel.setValueAt("Facility Departures", 0, 0);
		tableModel.setValueAt(subtitle.toString(), 1, 0);
		int timeBin = 0;
		for (int i = 0; i < maxTimeBin; i++) {
			int time = i*timeBinSize;
			String timeStr = Time.writeTime(time);
			tableModel.setValueAt(timeStr, 4+timeBin, 0);
			timeBin++;
		}
		int column = 1;
		// Both loops iterate the same map, so each column header matches its counts and follows
		// the chart's series order.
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
	 * Joins the optional activity type and the attribute values with commas, writing a null value
	 * as "--", e.g. "shop,--". When both parts are absent the key falls back to a fixed label.
	 * Each new key gets its own count map, registered in valuesPerKey and sized for 36 h of bins.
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
			key = "# departing persons";
		}

		TIntIntMap values = valuesPerKey.get(key);
		if ( values==null ) {
			values = new TIntIntHashMap(36*3600 / timeBinSize);
			valuesPerKey.put(key, values);
		}

		return values;
	}

	/**
	 * Builds the empty dataset, the stacked bar chart and the table, and puts them in the panel;
	 * update returns early until this has run.
	 */
	private void setup() {
		dataset = new DefaultCategoryDataset();
		chart = ChartFactory.createStackedBarChart("Facility Departures", "time", "# persons", dataset, PlotOrientation.VERTICAL, true, false, false);

		plot = chart.getCategoryPlot();
		// A ratio of 10 lets the hour labels run well past a single bar's width.
		plot.getDomainAxis().setMaximumCategoryLabelWidthRatio(10f);

		table = new JTable(new DefaultTableModel(0, 0));

		panel = new FacilityDeparturesPanel(new ChartAndDataPanel(null, chart, null, table, model), this);
	}

	/**
	 * Sets the new bin width; once update has run, it recomputes straight away with the stored
	 * arguments.
	 */
	void setTimeBinSize(int timeBinSize) {
		this.timeBinSize = timeBinSize;
		if ( lastFacilities == null ) {
			return;
		}
		update(lastFacilities, lastActTypes, lastSeparate, lastAttributeNames);
	}
}
