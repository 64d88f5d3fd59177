/*
 * Counts, for each transit stop or each stop area, how many distinct departures serve it across
 * all lines and routes of the layer's schedule. Counts are built lazily into an id-to-count cache,
 * keyed by facility id or by stop area id depending on the layer's display settings. The cache is
 * rebuilt whenever the stop-area flag or provider in those settings differs from the ones it was
 * built with. Lookups by id, stop or area all read this one cache.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.Departure;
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

public class DepartureCountAttribute
        extends AbstractAttribute
        implements NumericTransitStopAttribute,
        NumericTransitAreaAttribute, StopAreaAttribute {

    private final TransitScheduleLayer layer;
    /**
     * Maps a facility or stop area id to its departure count; stays null until the first lookup or
     * listing.
     */
    private TObjectIntMap<Id> cache = null;
    /**
     * The settings the cache was built with, compared against the current display settings to
     * decide when a rebuild is needed.
     */
    private boolean cacheUsesStopAreas = false;
    private StopAreaProvider cacheUsedProvider = null;

    public DepartureCountAttribute(AttributeFactory factory, String uuid, TransitScheduleLayer layer) {
        super(factory, uuid);
        this.layer = layer;
    }

    @Override
    public String getName() {
        return "Number of Departures at Stop";
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public double getValue(Id id, float time) {
        initCacheIfNeeded();
        // Ids that no route stop maps to are absent from the cache and read as Trove's default
        // no-entry value, zero. While stop areas are in use, keys are area ids.
        return cache.get(id);
    }

    @Override
    public double getValue(TransitStopFacility stop, float time) {
        return getValue(stop.getId(), time);
    }

    /**
     * Uses the same id-keyed cache, so it gives an area's count only while the cache is keyed by
     * stop area ids.
     */
    public double getValue(StopArea area, float time) {
        return getValue(area.getId(), time);
    }

    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isStopAreaAware() {
        return true;
    }

    private void initCacheIfNeeded() {
        // Rebuilds when no cache exists yet, or when the stop-area flag or the provider has
        // changed since the last build; the provider is compared by identity.
        if (cache == null
                || cacheUsesStopAreas != layer.getDisplaySettingsData().useStopAreas()
                || cacheUsedProvider != layer.getDisplaySettingsData().getStopAreaProvider()) {
            initCache();
        }
    }

    /**
     * Fills a new map first and assigns the cache and its recorded settings only at the end.
     */
    private synchronized void initCache() {
        boolean useStopAreas = layer.getDisplaySettingsData().useStopAreas();
        StopAreaProvider saProvider = layer.getDisplaySettingsData().getStopAreaProvider();
        // With no provider there is nothing to group stops by, so counting falls back to
        // individual facilities and the recorded flag is false.
        if (saProvider == null) {
            useStopAreas = false;
        }
        Map<Id, Set<Departure>> data = new HashMap<>();
        for (TransitLine line : layer.getSchedule().getTransitLines()) {
            for (TransitRoute route : line.getRoutes()) {
                for (TransitRouteStop stop : route.getStops()) {
                    TransitStopFacility f = stop.getStopFacility();
                    Id id = f.getId();
                    // In stop-area mode every facility of an area adds to the area's key, so
                    // departures are merged across the area's stops.
                    if (useStopAreas) {
                        id = saProvider.getStopArea(f).getId();
                    }
                    Set<Departure> set = data.get(id);
                    if (set == null) {
                        set = new HashSet<>();
                        data.put(id, set);
                    }
                    // Departures are collected in a set, so a route reaching the same key more
                    // than once adds each departure only once. Example: a route with 12 departures
                    // that serves two facilities of one area adds 12 to that area, not 24.
                    set.addAll(route.getDepartures());
                }
            }
        }
        TObjectIntMap<Id> c = new TObjectIntHashMap<>();
        for (Map.Entry<Id, Set<Departure>> e : data.entrySet()) {
            Id id = e.getKey();
            Set<Departure> set = e.getValue();
            // Only the size of each set is kept; the departures themselves are discarded.
            c.put(id, set.size());
        }
        this.cache = c;
        this.cacheUsesStopAreas = useStopAreas;
        this.cacheUsedProvider = saProvider;
    }

    @Override
    public void listValues(NumericValueListener listener) {
        initCacheIfNeeded();
        // One value per cached id, so only stops or areas reached by some route are listed;
        // listing ends once the listener returns false.
        for (Id id : cache.keySet()) {
            double value = getValue(id, 0);
            if (!listener.addValue(value, 1)) {
                return;
            }
        }
    }

    @Override
    public void remove() {
        // nothing to remove
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping mapping = new NumericColorMapping();
        // Color anchors at 0, 1 and 100 departures set zero apart from any served stop.
        mapping.addColor(0, 0xffff0000);
        mapping.addColor(1, 0xff0000ff);
        mapping.addColor(100, 0xff00ff00);
        return mapping;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping mapping = new NumericFloatMapping();
        // Float anchors map 0, 1 and 100 departures to 0.5, 1 and 10.
        mapping.addMapping(0, 0.5f);
        mapping.addMapping(1, 1);
        mapping.addMapping(100, 10);
        return mapping;
    }
}
