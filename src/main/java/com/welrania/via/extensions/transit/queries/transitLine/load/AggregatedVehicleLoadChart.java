/*
 * Summarises passenger load per stop across many departures of a route as min, average and max,
 * shown in a chart and a five-column table. fillChartAndTable clears the chart, collects each
 * departure's count at every stop into per-stop statistics, and writes the three values per stop.
 * The values of each stop are also added to the relation from that stop to the next, feeding three
 * relation attributes. resetRelationData must seed relation ids first, and updateAttributes then
 * pushes the maps to the attributes.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class AggregatedVehicleLoadChart extends AbstractVehicleLoadChart {
	/**
	 * Per-relation values keyed by the id built from two consecutive stop ids; replaced wholesale
	 * by resetRelationData.
	 */
	private TObjectDoubleMap<Id> minRelationData = new TObjectDoubleHashMap<>();
	private TObjectDoubleMap<Id> avgRelationData = new TObjectDoubleHashMap<>();
	private TObjectDoubleMap<Id> maxRelationData = new TObjectDoubleHashMap<>();
	/**
	 * Each chart instance gets fresh random attribute ids, so two charts never share an attribute
	 * id even with the same display name.
	 */
	private final NumericTransitRelationAttribute minVehicleLoadAttribute = new NumericTransitRelationAttribute(
			builtinAttributesFactory, UUID.randomUUID().toString(), getName() + " Min");
	private final NumericTransitRelationAttribute avgVehicleLoadAttribute = new NumericTransitRelationAttribute(
			builtinAttributesFactory, UUID.randomUUID().toString(), getName() + " Avg");
	private final NumericTransitRelationAttribute maxVehicleLoadAttribute = new NumericTransitRelationAttribute(
			builtinAttributesFactory, UUID.randomUUID().toString(), getName() + " Max");

	@Deprecated
	public AggregatedVehicleLoadChart(Transit transit, TransitLine transitLine, TransitRoute transitRoute) {
		// Passes null where the other constructor passes the analysis data.
		super(transit, transitLine, transitRoute, null);
	}

	public AggregatedVehicleLoadChart(Transit transit, AbstractDisplaySettingsData displaySettingsData,
			TransitRouteAnalysisData data) {
		super(transit, null, displaySettingsData, data);
	}

	@Override
	public String getName() {
		return "Aggregated Vehicle Load";
	}

	@Override
	<S, T> void fillChartAndTable(
			Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> passengerCounts,
			List<S> stops, List<AbstractVehicleLoadChart.DepartureData> list, Function<S, T> stopIdProvider,
			Set<Integer> vehCapacities) {
		// Removing column 0 until none remain empties the chart so data from an earlier fill never
		// mixes with the new one.
		while (chartData.getColumnCount() > 0) {
			chartData.removeColumn(0);
		}

		while (chartData.getRowCount() > 0) {
			chartData.removeRow(0);
		}

		// add data to dataTable
		dataTableModel.resizeTable(stops.size(), 5);
		dataTable.getColumnModel().getColumn(0).setHeaderValue("Stop Name");
		dataTable.getColumnModel().getColumn(1).setHeaderValue("Stop ID");
		dataTable.getColumnModel().getColumn(2).setHeaderValue("min");
		dataTable.getColumnModel().getColumn(3).setHeaderValue("avg");
		dataTable.getColumnModel().getColumn(4).setHeaderValue("max");

		// statistics[i] gathers the counts at stops.get(i) over all departures, so the array index
		// must follow the stop list order.
		DescriptiveStatistics[] statistics = new DescriptiveStatistics[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			statistics[i] = new DescriptiveStatistics();
		}
		for (AbstractVehicleLoadChart.DepartureData data : list) {
			Id depId = data.departure.getId();
			// Counts are looked up by line, route and departure id of each departure in the list.
			Object2IntOpenHashMap<T> counts = passengerCounts.get(data.transitLineId).get(data.transitRouteId)
					.get(depId);

			int passengers = 0;
			int stopCnt = 0;
			for (S stop : stops) {
				T stopId = stopIdProvider.apply(stop);
				// A stop absent from the map yields the map's default return value, 0 unless it
				// was changed, so it counts as zero passengers.
				passengers = counts.getInt(stopId);
				statistics[stopCnt].addValue(passengers);
				stopCnt++;
			}

		}

		for (int i = 0; i < stops.size(); i++) {
			// Min and max are cut to int; with an empty departure list the statistics give NaN,
			// which the cast turns into 0 while avg stays NaN.
			int min = (int) statistics[i].getMin();
			double avg = statistics[i].getMean();
			int max = (int) statistics[i].getMax();
			chartData.addValue(min, "min", categories[i]);
			chartData.addValue(avg, "avg", categories[i]);
			chartData.addValue(max, "max", categories[i]);
			dataTableModel.setValueAt(min, i, 2);
			dataTableModel.setValueAt(avg, i, 3);
			dataTableModel.setValueAt(max, i, 4);

			// The last stop has no next stop, so it starts no relation. Example: stops A, B, C
			// give relations A to B and B to C, carrying the values of A and B.
			if (i < stops.size() - 1) {
				T fromStopId = stopIdProvider.apply(stops.get(i));
				T toStopId = stopIdProvider.apply(stops.get(i + 1));
				Id relationId = DisplayRelationData.createId(fromStopId, toStopId);
				// adjustValue only adds to keys already present, so relations not seeded by
				// resetRelationData are skipped, and values are added to, not replacing, what is
				// there.
				minRelationData.adjustValue(relationId, min);
				avgRelationData.adjustValue(relationId, avg);
				maxRelationData.adjustValue(relationId, max);
			}
		}
	}

	@Override
	public List<NumericTransitRelationAttribute> getRelationAttributes() {
		List<NumericTransitRelationAttribute> list = new ArrayList<>();
		list.add(minVehicleLoadAttribute);
		list.add(avgVehicleLoadAttribute);
		list.add(maxVehicleLoadAttribute);
		return list;
	}

	@Override
	public void resetRelationData(Set<Id> relationIds) {
		// New maps are filled completely and then swapped in, so the fields never point at
		// half-filled maps.
		TObjectDoubleMap<Id> minRelationData = new TObjectDoubleHashMap<>();
		TObjectDoubleMap<Id> avgRelationData = new TObjectDoubleHashMap<>();
		TObjectDoubleMap<Id> maxRelationData = new TObjectDoubleHashMap<>();
		for (Id id : relationIds) {
			// Each id is put with 0.0 if absent, or left unchanged if present, which seeds the
			// keys later fills may add to.
			minRelationData.adjustOrPutValue(id, 0.0, 0.0);
			avgRelationData.adjustOrPutValue(id, 0.0, 0.0);
			maxRelationData.adjustOrPutValue(id, 0.0, 0.0);
		}
		this.minRelationData = minRelationData;
		this.avgRelationData = avgRelationData;
		this.maxRelationData = maxRelationData;
	}

	@Override
	protected void updateAttributes() {
		// Hands the current relation maps to the three attributes; call after filling so they show
		// the latest values.
		minVehicleLoadAttribute.updateData(minRelationData);
		avgVehicleLoadAttribute.updateData(avgRelationData);
		maxVehicleLoadAttribute.updateData(maxRelationData);
	}

}
