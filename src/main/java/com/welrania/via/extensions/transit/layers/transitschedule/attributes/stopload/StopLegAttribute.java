/*
 * Counts transit legs per stop or stop area from the scenario's transit data, either by boarding
 * stop and boarding time or by leaving stop and end time, as one total or per time bin. The four
 * static builders fix the name, the bin size (0 for totals, 3600 for hourly) and the direction.
 * Every lookup first calls initCacheIfNeeded, which builds the caches on first use and rebuilds
 * them when the layer's stop-area switch or provider changes; only the cache matching the mode is
 * filled.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes.stopload;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntProcedure;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;

public class StopLegAttribute extends AbstractAttribute implements NumericTransitStopAttribute, NumericTransitAreaAttribute {

	private final TransitScheduleLayer layer;
	private final String name;
	/**
	 * Bin width in time units; 0 disables binning and selects the overall total.
	 */
	private final int timeBinSize;
	private boolean useTimeBins;
	/**
	 * True counts the boarding stop at boarding time, false the leaving stop at end time.
	 */
	private final boolean handleEnter;

	/**
	 * Id to map from bin index to leg count; filled only when useTimeBins is true.
	 */
	private Object2ObjectMap<Id, TIntIntMap> timeBinCache = null;
	/**
	 * Id to total leg count; filled only when useTimeBins is false.
	 */
	private TObjectIntMap<Id> overallCache = null;

	private boolean cacheUsesStopAreas = false;

	private StopAreaProvider cacheUsedProvider = null;

	/**
	 * Returned for ids without legs so the bin lookup still yields 0 instead of failing on a null
	 * map.
	 */
	private static final TIntIntMap EMPTY_MAP = new TIntIntHashMap();

	static {
		EMPTY_MAP.put(0, 0);
	}


	public static StopLegAttribute buildOverallEnterAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer) {
		return new StopLegAttribute(factory, uuid, layer, "Number of overall Entering Passengers", 0, true);
	}


	public static StopLegAttribute buildHourlyEnterAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer) {
		// Width 3600, so a leg boarding at time 7300 lands in bin 2.
		return new StopLegAttribute(factory, uuid, layer, "Number of hourly Entering Passengers", 3600, true);
	}


	public static StopLegAttribute buildOverallLeaveAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer) {
		return new StopLegAttribute(factory, uuid, layer, "Number of overall Leaving Passengers", 0, false);
	}


	public static StopLegAttribute buildHourlyLeaveAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer) {
		return new StopLegAttribute(factory, uuid, layer, "Number of hourly Leaving Passengers", 3600, false);
	}


	private StopLegAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer, final String name, final int timeBinSize, final boolean handleEnter) {
		super(factory, uuid);
		this.layer = layer;
		this.name = name;
		
		this.timeBinSize = timeBinSize;
		this.useTimeBins = this.timeBinSize > 0;

		this.handleEnter = handleEnter;
	}


	@Override
	public String getName() {
		return this.name;
	}


	@Override
	public boolean hasNewData(final float newTime) {
		// Binned counts depend on the current time, so callers are told to refresh; totals never
		// change.
		return this.useTimeBins;
	}


	@Override
	public double getValue(final Id id, final float time) {
		this.initCacheIfNeeded();
		
		if (this.useTimeBins) {
			TIntIntMap map = this.timeBinCache.getOrDefault(id, EMPTY_MAP);
			int binIndex = getTimeSlotIndex(time);
			// A bin with no legs reads Trove's no-entry value, 0 here.
			return map.get(binIndex);
		} else {
			return this.overallCache.get(id);
		}
	}


	@Override
	public double getValue(final TransitStopFacility stop, final float time) {
		return this.getValue(stop.getId(), time);
	}


	@Override
	public double getValue(final StopArea area, final float time) {
		return this.getValue(area.getId(), time);
	}


	@Override
	public void listValues(final NumericValueListener listener) {
		this.initCacheIfNeeded();
		
		// Every filled bin of every id is a separate value with weight 1; a false reply from the
		// listener ends the walk of the current map.
		if (this.useTimeBins) {
			this.timeBinCache.values().forEach(map -> {
				map.forEachValue(new TIntProcedure() {
					@Override
					public boolean execute(final int value) {
						if (!listener.addValue(value, 1)) {
							return false;
						}
						return true;
					}
				});
			});
		} else {
			this.overallCache.forEachValue(new TIntProcedure() {
				@Override
				public boolean execute(final int value) {
					if (!listener.addValue(value, 1)) {
						return false;
					}
					return true;
				}
			});
		}
	}


	private void initCacheIfNeeded() {
		// Only the cache this mode reads is checked, because the other one is always an empty map
		// after a build.
		boolean cacheIsNull = (this.useTimeBins && this.timeBinCache == null) || (!this.useTimeBins && this.overallCache == null);
		if (cacheIsNull || this.cacheUsesStopAreas != this.layer.getDisplaySettingsData().useStopAreas() || this.cacheUsedProvider != this.layer.getDisplaySettingsData().getStopAreaProvider()) {
			this.initCache();
		}
	}


	private synchronized void initCache() {
		boolean useStopAreas = this.layer.getDisplaySettingsData().useStopAreas();
		StopAreaProvider saProvider = this.layer.getDisplaySettingsData().getStopAreaProvider();
		if (saProvider == null) {
			useStopAreas = false;
		}
		
		// Both builders run, but each returns an empty map in the mode it does not serve, leaving
		// both fields non-null.
		this.overallCache = this.buildOverallCache(useStopAreas, saProvider);
		this.timeBinCache = this.buildTimeBinCache(useStopAreas, saProvider);
		
		this.cacheUsesStopAreas = useStopAreas;
		this.cacheUsedProvider = saProvider;
	}


	private Object2ObjectMap<Id, TIntIntMap> buildTimeBinCache(final boolean useStopAreas, final StopAreaProvider saProvider) {
		Object2ObjectMap<Id, TIntIntMap> c = new Object2ObjectOpenHashMap<>();

		if (!this.useTimeBins) {
			return c;
		}
		
		Transit transit = this.layer.getScenario().transit();
		// Legs of all map entries are counted alike; the key of the outer map is not used.
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			for (TransitLeg leg : e.getValue()) {
				Id id;
				if (this.handleEnter) {
					id = leg.getBoardingStopFacilityId(transit);
				} else {
					id = leg.getLeavingStopFacilityId(transit);
				}
				if (useStopAreas) {
					// Stop ids are turned into area ids through the schedule's facility, so each
					// leg counts toward its stop's area.
					TransitStopFacility f = this.layer.getSchedule().getFacility(id);
					id = saProvider.getStopArea(f).getId();
				}
				TIntIntMap stopMap = c.computeIfAbsent(id, k -> new TIntIntHashMap());

				double time;
				if (this.handleEnter) {
					time = leg.boardingTime;
				} else {
					time = leg.endTime;
				}
				int binIndex = getTimeSlotIndex(time);
				// Adds 1 to the bin or inserts it with 1; three legs boarding at 100, 900 and 4000
				// give bins {0: 2, 1: 1}.
				stopMap.adjustOrPutValue(binIndex, 1, 1);
			}
		}

		return c;
	}


	private TObjectIntMap<Id> buildOverallCache(final boolean useStopAreas, final StopAreaProvider saProvider) {
		TObjectIntMap<Id> c = new TObjectIntHashMap<>();

		if (this.useTimeBins) {
			return c;
		}
		
		Transit transit = this.layer.getScenario().transit();
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			for (TransitLeg leg : e.getValue()) {
				Id id;
				if (this.handleEnter) {
					id = leg.getBoardingStopFacilityId(transit);
				} else {
					id = leg.getLeavingStopFacilityId(transit);
				}
				if (useStopAreas) {
					TransitStopFacility f = this.layer.getSchedule().getFacility(id);
					id = saProvider.getStopArea(f).getId();
				}
				// One increment per leg at its resolved stop or area id.
				c.adjustOrPutValue(id, 1, 1);
			}
		}

		return c;
	}


	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping mapping = new NumericColorMapping();
		// Anchors at 0, 1 and 100 keep zero counts apart from the lowest nonzero ones.
		mapping.addColor(0, 0xFFFF0000);
		mapping.addColor(1, 0xFF0000FF);
		mapping.addColor(100, 0xFF00FF00);
		return mapping;
	}


	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0, 0.5F);
		mapping.addMapping(1, 1);
		mapping.addMapping(100, 10);
		return mapping;
	}


	@Override
	public void remove() {
		// nothing
	}


	private int getTimeSlotIndex(final double time) {
		// The cast binds before the division, so time is truncated and then integer-divided:
		// 7300.9 becomes 7300 / 3600 = 2. Called only in binned mode, where timeBinSize is
		// positive.
		return (int) time / this.timeBinSize;
	}

}
