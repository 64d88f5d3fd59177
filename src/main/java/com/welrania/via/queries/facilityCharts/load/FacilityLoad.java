package com.welrania.via.queries.facilityCharts.load;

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

/**
 * Stacked bar chart and table of how many agents' activities occupy the selected facilities per
 * time bin, optionally split by activity type and agent attribute values.
 */
public class FacilityLoad implements FacilitiesAnalysis {

	private final ViaModel model;
	private final Scenario scenario;

	private FacilityLoadPanel panel = null;
	/**
	 * Bin width in seconds; the default 900 gives 96 bins for a 24-hour day.
	 */
	private int timeBinSize = 15*60;
	private JFreeChart chart = null;
	private DefaultCategoryDataset dataset;
	private CategoryPlot plot;
	private JTable table = null;

	// last used values
	private Facility[] lastFacilities = null;
	private String[] lastActTypes = null;
	private boolean lastSeparate = false;
	private String[] lastAttributeNames = null;

	public FacilityLoad(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getName() {
		return "Facility Load";
	}

	@Override
	public JPanel getAnalysisPanel() {
		if (panel == null)
			setup();
		return panel;
	}

	@Override
	public void update(Facility[] facilities, String[] activityTypes,
			boolean separateActivities, String[] attributeNames) {
		this.lastFacilities = facilities;
		this.lastActTypes = activityTypes;
		this.lastSeparate = separateActivities;
		this.lastAttributeNames = attributeNames;
		// Before setup() there is no chart or table, so only the arguments are stored; setup-free
		// calls just remember them for later.
		if (panel == null)
			return;

		DiscreteAttribute[] providers = new DiscreteAttribute[attributeNames.length];
		for (int i=0; i<attributeNames.length; i++)
			providers[i] = (DiscreteAttribute) scenario.agents().getAttributeByName(attributeNames[i]);

		Map<String, TIntIntMap> valuesPerKey = new HashMap<String, TIntIntMap>();

		// collect facilities and activity types in hash set
		Set<Id> fIds = new HashSet<Id>();
		for (Facility f : facilities)
			fIds.add(f.getId());
		Set<String> acttypes = new HashSet<String>();
		Collections.addAll(acttypes, activityTypes);

		// setSubtitles replaces all subtitles, which in JFreeChart includes the legend, so it is
		// saved here and added back afterwards.
		LegendTitle legend = chart.getLegend();
		StringBuilder subtitle = new StringBuilder();
		if (facilities.length == 1) {
			Facility f = facilities[0];
			subtitle.append( f.getName() == null ? f.getId().toString() : f.getName());
		} else {
			subtitle.append(facilities.length+" facilities");
		}
		subtitle.append(" (");
		subtitle.append(CollectionUtils.arrayToString(activityTypes, ", "));
		subtitle.append(")");

		List<Title> subtitles = new ArrayList<>();
		subtitles.add( new TextTitle(subtitle.toString()) );
		chart.setSubtitles(subtitles);
		chart.addLegend(legend);

		// Notifications stay off while the dataset is cleared and refilled, so the chart redraws
		// once at the end instead of on every setValue.
		chart.setNotify(false);
		dataset.clear();

		// The day is the minimum range; the first pass below only widens it for activities that
		// start or end after midnight.
		int maxTimeBin = 24*60*60/timeBinSize;

		String[] attributes = new String[attributeNames.length];
		// collect data for chart
		// go through all activities to get the correct max time
		for (Agent a :  scenario.agents().values()) { // we must explicitly iterate over agents because we need access to them
			for (PlanElement pe : a.getPlanElements()) {

				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					float time = act.getStartTime();
					int timeBin = (int)(time/timeBinSize);
					if (timeBin >= maxTimeBin)
						maxTimeBin = timeBin + 1;

					time = act.getEndTime();
					// Open-ended activities carry a NaN or infinite end time and must not set the
					// range.
					if (!Float.isNaN(time) && !Float.isInfinite(time)) {
						timeBin = (int)(time/timeBinSize);

						if (timeBin >= maxTimeBin)
							maxTimeBin = timeBin + 1;
					}
				}
			}
		}

		// go through all activities to count their effect on the time slot usage per facility
		for (Agent a :  scenario.agents().values()) { // we must explicitly iterate over agents because we need access to them
			for (PlanElement pe : a.getPlanElements()) {

				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					Id id = act.getFacilityId();
					if (fIds.contains(id) && acttypes.contains(act.getActivityType())) {

						// update person attributes
						for (int i=0; i<attributeNames.length; i++)
							attributes[i] = providers[i].getValue(a.getId(), act.getStartTime());

						// get map for this person configuration
						TIntIntMap values = getMap(valuesPerKey, separateActivities? act.getActivityType() : null, attributes);

						// add to every slot this activity is running in the activity
						float time = act.getStartTime();
						int startBin = (int)(time/timeBinSize);
						float endTime = act.getEndTime();
						int endBin = 0;
						if (!Float.isNaN(endTime) && !Float.isInfinite(endTime))
							endBin = (int)(endTime/timeBinSize);
						else
							// when the activity never ends, it counts to the end of the day, i.e. to the last time bin
							endBin = maxTimeBin;
						// Both ends are inclusive, so an activity from 08:00 to 08:10 with 900 s
						// bins adds 1 to bin 32 only, and one ending exactly at 08:15 also adds to
						// bin 33.
						for (int bin=startBin; bin<=endBin; bin++)
							values.adjustOrPutValue(bin, 1, 1);
					}
				}
			}
		}

		// now write the data into the chart and the table
		UniqueValue<Integer>[] categories = new UniqueValue[maxTimeBin];
		for (int i=0; i<maxTimeBin; i++) {
			String label = "";
			int time = i*timeBinSize;
			// Only every two hours gets a label, e.g. with 900 s bins bin 8 is labelled "2"; the
			// others stay blank to keep the axis readable.
			if (time%7200 == 0)
				label = Integer.toString(i*timeBinSize/3600);
			categories[i] = new UniqueValue<Integer>(i, label);
		}

		for (Map.Entry<String,TIntIntMap> e : valuesPerKey.entrySet()) {
			String key = e.getKey();
			TIntIntMap values = e.getValue();

			// write data to chart
			for (int i=0; i<maxTimeBin; i++)
				dataset.setValue(values.get(i), key, categories[i]);
		}

		chart.setNotify(true);

		DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
		tableModel.setRowCount(0);
		// Rows 0 and 1 hold title and subtitle, row 2 stays empty, row 3 holds series names, and
		// time bins start at row 4.
		tableModel.setRowCount(maxTimeBin+4);
		tableModel.setColumnCount(valuesPerKey.size()+1);
		tableModel.setValueAt("Facility Load", 0, 0);
		tableModel.setValueAt(subtitle.toString(), 1, 0);
		for (int i=0; i<maxTimeBin; i++) {
			int time = i*timeBinSize;
			tableModel.setValueAt(Time.writeTime(time), 4+i, 0);
		}

		int column = 1;
		for (Map.Entry<String,TIntIntMap> e : valuesPerKey.entrySet()) {
			String key = e.getKey();
			tableModel.setValueAt(key, 3, column);
			TIntIntMap values = e.getValue();
			for (int i=0; i<maxTimeBin; i++)
				tableModel.setValueAt(values.get(i), 4+i, column);
			column++;
		}
	}

	/**
	 * Tries to get the map for the configuration in the valuesPerKey,
	 * if it is not found, an empty map is created and stored for the given configuration.
	 */
	private TIntIntMap getMap(Map<String,TIntIntMap> valuesPerKey, String activityType, String[] attributes) {
		// get map for this person configuration
		StringBuilder keyBuilder = new StringBuilder();
		boolean isFirst = true;
		if (activityType != null) {
			keyBuilder.append(activityType);
			isFirst = false;
		}
		for (String attr : attributes) {
			if (!isFirst)
				keyBuilder.append(",");
			keyBuilder.append(attr == null ? "--" : attr);
			isFirst = false;
		}

		String key = keyBuilder.toString();
		if (key.isEmpty())
			key = "# persons";
		TIntIntMap values = valuesPerKey.get(key);
		if (values == null) {
			// Initial capacity of 1.5 days of bins, e.g. 144 with 900 s bins, leaves room for
			// activities running past midnight.
			values = new TIntIntHashMap(24*60*60*3/2/timeBinSize);
			valuesPerKey.put(key, values);
		}
		return values;
	}

	private void setup() {
		dataset = new DefaultCategoryDataset();
		chart = ChartFactory.createStackedBarChart("Facility Load",
				"time", "# persons", dataset, PlotOrientation.VERTICAL, true, false, false);
		plot  = chart.getCategoryPlot();
		// A large label width ratio keeps the sparse hour labels from being cut off on narrow
		// bars.
		plot.getDomainAxis().setMaximumCategoryLabelWidthRatio(10.0f);

		table = new JTable( new DefaultTableModel(0,0) );
		panel = new FacilityLoadPanel(new ChartAndDataPanel(null, chart, null, table, model), this);
	}

	/**
	 * Redraws with the last arguments; before any update() these are null, so only the bin size
	 * is stored then.
	 */
	void setTimeBinSize(int timeBinSize) {
		this.timeBinSize = timeBinSize;
		if (lastFacilities != null && lastAttributeNames != null)
			update(lastFacilities, lastActTypes, lastSeparate, lastAttributeNames);
	}
}
