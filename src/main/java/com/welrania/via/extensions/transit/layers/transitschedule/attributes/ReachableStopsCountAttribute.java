/*
 * Counts for each transit stop or stop area how many distinct stops or areas follow it on some
 * route, scanning every route of every line in the layer's schedule. Counts are built lazily on
 * first lookup and rebuilt when the layer's stop-area switch or provider no longer matches the
 * cached ones; all getValue overloads use the Id lookup and ignore time.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReachableStopsCountAttribute extends AbstractAttribute implements NumericTransitStopAttribute, NumericTransitAreaAttribute, StopAreaAttribute {


	private final TransitScheduleLayer layer;
	
	/**
	 * Id to count of distinct later ids; null until the first lookup triggers initCache.
	 */
	private TObjectIntMap<Id> cache  = null;
	
	/**
	 * This and cacheUsedProvider record the settings the cache was built with; the provider is
	 * compared by identity.
	 */
	private boolean cacheUsesStopAreas = false;
	
	private StopAreaProvider cacheUsedProvider = null;
	

	public ReachableStopsCountAttribute(final AttributeFactory factory, final String uuid, final TransitScheduleLayer layer) {
		super(factory, uuid);
		this.layer = layer;
	}


	@Override
	public String getName() {
		return "Number of Stops Directly Reachable";
	}


	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}


	@Override
	public double getValue(final Id id, final float time) {
		this.initCacheIfNeeded();
		// Ids that never appear before a later stop on any route are absent and read as Trove's
		// no-entry value, 0 for this map.
		return this.cache.get(id);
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
	public boolean isRemovable() {
		return false;
	}


	@Override
	public boolean isStopAreaAware() {
		return true;
	}


	private void initCacheIfNeeded() {
		if (this.cache == null || this.cacheUsesStopAreas != this.layer.getDisplaySettingsData().useStopAreas() || this.cacheUsedProvider != this.layer.getDisplaySettingsData().getStopAreaProvider()) {
			this.initCache();
		}
	}


	private synchronized void initCache() {
		boolean useStopAreas = this.layer.getDisplaySettingsData().useStopAreas();
		StopAreaProvider saProvider = this.layer.getDisplaySettingsData().getStopAreaProvider();
		if (saProvider == null) {
			useStopAreas = false;
		}
		
		Map<Id, Set<Id>> data = new HashMap<>();
		
		for (TransitLine line : this.layer.getSchedule().getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				TransitRouteStop[] stops = route.getStops().toArray(new TransitRouteStop[0]);
				// The last stop has no later stop, so it gets no entry from this route; an empty
				// or one-stop route adds nothing.
				int n = stops.length - 1;
				for (int i = 0; i < n; i++) {
					TransitRouteStop stop = stops[i];
					TransitStopFacility f = stop.getStopFacility();
					Id id = f.getId();
					if (useStopAreas) {
						id = saProvider.getStopArea(f).getId();
					}
					// Sets merge across routes, so a stop reachable on two routes counts once:
					// route A,B,C gives A {B,C}, and a second route A,D lifts A to {B,C,D}, a
					// count of 3.
					Set<Id> set = data.computeIfAbsent(id, k -> new HashSet<>());
					for (int j = i + 1; j < stops.length; j++) {
						TransitRouteStop stop2 = stops[j];
						TransitStopFacility fac2 = stop2.getStopFacility();
						Id id2 = fac2.getId();
						if (useStopAreas) {
							// With areas, a later stop in the origin's own area adds the origin
							// area itself; route A,B both in area X gives X a count of 1.
							id2 = saProvider.getStopArea(fac2).getId();
						}
						set.add(id2);
					}
				}
			}
		}
		
		TObjectIntMap<Id> c = new TObjectIntHashMap<>();
		for (Map.Entry<Id, Set<Id>> e : data.entrySet()) {
			Id id = e.getKey();
			Set<Id> set = e.getValue();
			c.put(id, set.size());
		}
		
		// Fields are set only after the whole map is built, and the settings are recorded with it
		// so initCacheIfNeeded can compare them.
		this.cache = c;
		this.cacheUsesStopAreas = useStopAreas;
		this.cacheUsedProvider = saProvider;
	}


	@Override
	public void listValues(final NumericValueListener listener) {
		this.initCacheIfNeeded();
		
		for (Id id : this.cache.keySet()) {
			double value = this.getValue(id, 0);
			// Each id is reported once with weight 1, and iteration stops as soon as the listener
			// returns false.
			if (!listener.addValue(value, 1)) {
				return;
			}
		}
	}


	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping mapping = new NumericColorMapping();
		mapping.addColor(0, 0xFFFF0000);
		mapping.addColor(1, 0xFF0000FF);
		mapping.addColor(50, 0xFF00FF00);
		return mapping;
	}


	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0, 0.5F);
		mapping.addMapping(1, 1);
		mapping.addMapping(50, 10);
		return mapping;
	}


	@Override
	public void remove() {
		// nothing
	}

}
