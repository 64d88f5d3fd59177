/*
 * Computes how many passengers wait at each stop or stop area at a given time, from the scenario's
 * transit legs. initCache books each leg as +1 at its start time and -1 at its boarding time under
 * its boarding stop. It then turns these time-sorted deltas into running sums cached per id.
 * getValue returns the last sum before the asked time, and listValues reports each sum with how
 * long it held. Both rebuild the cache first when the layer's stop-area switch or provider differ
 * from those it was built with.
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

import it.unimi.dsi.fastutil.doubles.Double2IntAVLTreeMap;
import it.unimi.dsi.fastutil.doubles.Double2IntMap;
import it.unimi.dsi.fastutil.doubles.Double2IntSortedMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class StopLoadAttribute extends AbstractAttribute implements NumericTransitStopAttribute,
    NumericTransitAreaAttribute {
  private final TransitScheduleLayer layer;

  //time steps with sorted keys
  private Object2ObjectMap<Id, Double2IntSortedMap> cache = null;
  /**
   * Settings the cache was built with; initCacheIfNeeded compares them with the layer's current
   * ones to detect a stale cache.
   */
  private boolean cacheUsesStopAreas = false;
  private StopAreaProvider cacheUsedProvider = null;
  /**
   * Fallback for ids with no legs: its single 0 → 0 entry makes getValue yield 0 at any time,
   * whether the head map is empty or holds only that entry.
   */
  private static final Double2IntSortedMap EMPTY_MAP;

  static {
    EMPTY_MAP = new Double2IntAVLTreeMap();
    EMPTY_MAP.put(0, 0);
  }

  public StopLoadAttribute(AttributeFactory factory, String uuid,
      TransitScheduleLayer layer) {
    super(factory, uuid);
    this.layer = layer;
  }

  @Override
  public String getName() {
    return "Number of Waiting Passengers";
  }

  /**
   * True for any time, as getValue depends on the time argument.
   */
  public boolean hasNewData(float newTime) {
    return true;
  }

  public double getValue(Id id, float time) {
    initCacheIfNeeded();

    // headMap keeps only keys strictly below time, so a change exactly at time is not yet seen.
    // Example: sums 100 → 1, 130 → 2, 160 → 0 give 2 at times 150 and 160, 0 at 161, and 0 at 90,
    // where the head map is empty.
    Double2IntSortedMap headMap = this.cache
        .getOrDefault(id, EMPTY_MAP)
        .headMap((double) time);
    if (headMap.isEmpty()) {
      return 0;
    } else {
      return headMap.get(headMap.lastDoubleKey());
    }
  }

  @Override
  public double getValue(TransitStopFacility stop, float time) {
    return this.getValue(stop.getId(), time);
  }

  @Override
  public double getValue(StopArea area, float time) {
    return this.getValue(area.getId(), time);
  }

  @Override
  public void listValues(NumericValueListener listener) {
    this.initCacheIfNeeded();
    // A false from the listener ends the listing over all ids, not just the current one.
    for (Id id : this.cache.keySet()) {
      Double2IntSortedMap map = this.cache.getOrDefault(id, EMPTY_MAP);
      if (map != null) {
        // NaN makes the first duration non-finite, so nothing is reported for it; each later entry
        // reports the previous sum with the time since it, and the last sum is never reported.
        // Example: 100 → 1, 130 → 2, 160 → 0 reports (1, 30) and (2, 30).
        double lastTime = Double.NaN;
        int lastValue = -1;
        for (Double2IntMap.Entry e : map.double2IntEntrySet()) {
          double time = e.getDoubleKey();
          int loadDelta = e.getIntValue();
          double duration = time - lastTime;

          if (Double.isFinite(duration)) {
            if (!listener.addValue(lastValue, duration)) {
              return;
            }
          }

          lastTime = time;
          lastValue = loadDelta;
        }
      }
    }
  }

  public void remove() {
  }


  private void initCacheIfNeeded() {
    if ((this.cache == null) || this.cacheUsesStopAreas != this.layer.getDisplaySettingsData()
        .useStopAreas() || this.cacheUsedProvider != this.layer.getDisplaySettingsData()
        .getStopAreaProvider()) {
      this.initCache();
    }
  }

  private synchronized void initCache() {
    boolean useStopAreas = this.layer.getDisplaySettingsData().useStopAreas();
    StopAreaProvider saProvider = this.layer.getDisplaySettingsData().getStopAreaProvider();
    // Without a provider, stops stay separate even if the settings ask for areas.
    if (saProvider == null) {
      useStopAreas = false;
    }

    // use treemap for sorted timesteps
    Object2ObjectMap<Id, Double2IntAVLTreeMap> deltas = new Object2ObjectOpenHashMap<>();
    Transit transit = this.layer.getScenario().transit();
    for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
      for (TransitLeg leg : e.getValue()) {
        Id id = leg.getBoardingStopFacilityId(transit);

        if (useStopAreas) {
          TransitStopFacility f = this.layer.getSchedule().getFacility(id);
          StopArea area = saProvider.getStopArea(f);
          id = area.getId();
        }

        // addTo starts new keys from 0, so legs sharing a time add up. Example: legs starting at
        // 100 and 130 that both board at 160 give 100 → +1, 130 → +1, 160 → -2.
        Double2IntAVLTreeMap stopDelta = deltas.computeIfAbsent(id, k -> new Double2IntAVLTreeMap());
        stopDelta.addTo(leg.startTime, 1);
        stopDelta.addTo(leg.boardingTime, -1);
      }
    }

    Object2ObjectMap<Id, Double2IntSortedMap> result = new Object2ObjectOpenHashMap<>();
    deltas.forEach((stopId, deltaMap) -> {
      Double2IntSortedMap aggregated = new Double2IntAVLTreeMap();
      // Walking the tree in ascending time turns those deltas into counts 100 → 1, 130 → 2, 160 →
      // 0.
      int sum = 0;
      for (Double2IntMap.Entry entry : deltaMap.double2IntEntrySet()) {
        int delta = entry.getIntValue();
        sum += delta;
        aggregated.put(entry.getDoubleKey(), sum);
      }
      result.put(stopId, aggregated);
    });

    this.cache = result;
    this.cacheUsesStopAreas = useStopAreas;
    this.cacheUsedProvider = saProvider;
  }

  public NumericColorMapping getDefaultColorRamp() {
    NumericColorMapping mapping = new NumericColorMapping();
    // Anchors red, blue and green at 0, 1 and 100 passengers.
    mapping.addColor(0.0f, Color.RED.getRGB());
    mapping.addColor(1.0f, Color.BLUE.getRGB());
    mapping.addColor(100f, Color.GREEN.getRGB());
    return mapping;
  }

  public NumericFloatMapping getDefaultFloatMapping() {
    NumericFloatMapping mapping = new NumericFloatMapping();
    mapping.addMapping(0, 0.5f);
    mapping.addMapping(1, 1.0f);
    mapping.addMapping(100, 10);
    return mapping;
  }
}
