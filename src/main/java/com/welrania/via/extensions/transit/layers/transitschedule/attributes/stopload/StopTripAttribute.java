/*
 * Counts, per stop or stop area, passengers who start or end a trip or who enter or leave at a
 * transfer, either per time bin or over the whole scenario. Each leg list of the transit leg map
 * is split into trips by legsToTrips. handlerType then picks which legs count and whether their
 * boarding or leaving stop and time are used. A positive timeBinSize fills only timeBinCache,
 * keyed by bin index, while a size of 0 fills only overallCache. The cache is rebuilt lazily when
 * the layer's stop-area switch or provider change.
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

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StopTripAttribute extends AbstractAttribute implements NumericTransitStopAttribute,
    NumericTransitAreaAttribute {
  /**
   * Which event is counted: the first boarding or last alighting of a trip, or the boardings or
   * alightings between the legs of one trip.
   */
  private enum HandlerType {
    tripEnter, tripLeave, transferEnter, transferLeave;
  }
  private final TransitScheduleLayer layer;
  private final String name;
  /**
   * Width of a bin; the hourly factories pass 3600 and the overall ones pass 0, which turns bins
   * off.
   */
  private final int timeBinSize;
  private boolean useTimeBins;
  private final HandlerType handlerType;
  /**
   * Bin index → count per id; filled only when bins are on.
   */
  private Object2ObjectMap<Id, TIntIntMap> timeBinCache = null;
  /**
   * Total count per id; filled only when bins are off.
   */
  private TObjectIntMap<Id> overallCache = null;
  /**
   * Settings the caches were built with, compared against the layer's current ones in
   * initCacheIfNeeded.
   */
  private boolean cacheUsesStopAreas = false;
  private StopAreaProvider cacheUsedProvider = null;
  private static final TIntIntMap EMPTY_MAP;

  static {
    EMPTY_MAP = new TIntIntHashMap();
    EMPTY_MAP.put(0, 0);
  }

  /**
   * The constructor is private, so these factories are the only way to build one; each fixes the
   * name, the bin width and the event kind.
   */
  public static StopTripAttribute buildHourlyTripEnterAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Hourly Trip Starting Passengers", 3600,
        HandlerType.tripEnter);
  }

  public static StopTripAttribute buildHourlyTripLeaveAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Hourly Trip Ending Passengers", 3600,
        HandlerType.tripLeave);
  }

  public static StopTripAttribute buildHourlyTransferEnterAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Hourly Transfer Entering Passengers", 3600,
        HandlerType.transferEnter);
  }

  public static StopTripAttribute buildHourlyTransferLeaveAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Hourly Transfer Leaving Passengers", 3600,
        HandlerType.transferLeave);
  }

  public static StopTripAttribute buildOverallTripEnterAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Overall Trip Starting Passengers", 0,
        HandlerType.tripEnter);
  }

  public static StopTripAttribute buildOverallTripLeaveAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Overall Trip Ending Passengers", 0,
        HandlerType.tripLeave);
  }

  public static StopTripAttribute buildOverallTransferEnterAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Overall Transfer Entering Passengers", 0,
        HandlerType.transferEnter);
  }

  public static StopTripAttribute buildOverallTransferLeaveAttribute(AttributeFactory factory,
      String uuid, TransitScheduleLayer layer) {
    return new StopTripAttribute(factory, uuid, layer, "Overall Transfer Leaving Passengers", 0,
        HandlerType.transferLeave);
  }


  private StopTripAttribute(AttributeFactory factory, String uuid, TransitScheduleLayer layer,
      String name, int timeBinSize, HandlerType handlerType) {
    super(factory, uuid);
    this.layer = layer;
    this.name = name;
    this.timeBinSize = timeBinSize;
    // A width of 0 or less selects overall counting.
    this.useTimeBins = this.timeBinSize > 0;
    this.handlerType = handlerType;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Overall counts do not depend on time, so only binned attributes report new data when the time
   * changes.
   */
  public boolean hasNewData(float newTime) {
    return this.useTimeBins;
  }

  public double getValue(Id id, float time) {
    this.initCacheIfNeeded();
    if (this.useTimeBins) {
      TIntIntMap map = this.timeBinCache
          .getOrDefault(id, EMPTY_MAP);
      // A missing id or bin yields 0: EMPTY_MAP holds only 0 → 0, and Trove maps return their
      // no-entry value, 0 by default, for absent keys. Example: time 5400 with 3600-wide bins
      // reads bin 1.
      int binIndex = this.getTimeSlotIndex(time);
      return map.get(binIndex);
    } else {
      // The time is ignored here; the same total is returned at every time.
      return this.overallCache.get(id);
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
    if (this.useTimeBins) {
      // Each stored count goes to the listener with weight 1, and bins with no count are absent,
      // so they are not listed. A false from the listener ends only the current id's map, and the
      // next map is still listed.
      this.timeBinCache.values().forEach(map -> {
        map.forEachValue(new TIntProcedure() {
          public boolean execute(int value) {
            if (!listener.addValue(value, 1f)) {
              return false;
            }

            return true;
          }
        });
      });
    } else {
      // A false from the listener stops the walk over the totals.
      this.overallCache.forEachValue(new TIntProcedure() {
        public boolean execute(int value) {
          if (!listener.addValue(value, 1f)) {
            return false;
          }

          return true;
        }
      });
    }
  }

  public void remove() {

  }

  private void initCacheIfNeeded() {
    // Only the cache that the current mode reads is checked for null, since the other one stays
    // empty.
    boolean cacheIsNull = (this.useTimeBins && this.timeBinCache == null)
        || (!this.useTimeBins && this.overallCache == null);
    if (cacheIsNull
        || this.cacheUsesStopAreas != this.layer.getDisplaySettingsData().useStopAreas()
        || this.cacheUsedProvider != this.layer.getDisplaySettingsData()
        .getStopAreaProvider()) {
      this.initCache();
    }
  }

  private synchronized void initCache() {
    boolean useStopAreas = this.layer.getDisplaySettingsData().useStopAreas();
    StopAreaProvider saProvider = this.layer.getDisplaySettingsData().getStopAreaProvider();
    // Without a provider, stop ids are used even if areas are asked for.
    if (saProvider == null) {
      useStopAreas = false;
    }

    // Both builders run, but each returns an empty map when not in its mode, so only one of them
    // does work.
    this.overallCache = this.buildOverallCache(useStopAreas, saProvider);
    this.timeBinCache = this.buildTimeBinCache(useStopAreas, saProvider);
    this.cacheUsesStopAreas = useStopAreas;
    this.cacheUsedProvider = saProvider;
  }

  private Object2ObjectMap<Id, TIntIntMap> buildTimeBinCache(boolean useStopAreas,
      StopAreaProvider saProvider) {
    Object2ObjectMap<Id, TIntIntMap> result = new Object2ObjectOpenHashMap<>();
    if (!this.useTimeBins) {
      return result;
    }

    Transit transit = this.layer.getScenario().transit();
    for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
      List<TransitLeg> legs = e.getValue();
      // legsToTrips never yields an empty trip, so get(0) and get(size - 1) below always find a
      // leg.
      List<List<TransitLeg>> trips = this.legsToTrips(legs);

      for (List<TransitLeg> trip : trips) {
        switch (this.handlerType) {
          case tripEnter: {
            // Trip start: the first leg's boarding stop, binned by its boarding time.
            TransitLeg leg = trip.get(0);
            Id id = leg.getBoardingStopFacilityId(transit);
            id = this.handleStopId(id, useStopAreas, saProvider);
            double time = leg.boardingTime;
            int binIndex = this.getTimeSlotIndex(time);
            TIntIntMap stopMap = result.computeIfAbsent(id, k -> new TIntIntHashMap());
            // adjustOrPutValue adds 1 to an existing bin or sets a new bin to 1.
            stopMap.adjustOrPutValue(binIndex, 1, 1);
            break;
          }
          case tripLeave: {
            // Trip end: the last leg's leaving stop, binned by its end time.
            TransitLeg leg = trip.get(trip.size() - 1);
            Id id = leg.getLeavingStopFacilityId(transit);
            id = this.handleStopId(id, useStopAreas, saProvider);
            double time = leg.endTime;
            int binIndex = this.getTimeSlotIndex(time);
            TIntIntMap stopMap = result.computeIfAbsent(id, k -> new TIntIntHashMap());
            stopMap.adjustOrPutValue(binIndex, 1, 1);
            break;
          }
          case transferEnter:
            // Counts the boardings of every leg but the first. Example: a 4-leg trip counts legs
            // 1, 2 and 3. Trips of 1 leg add nothing.
            for (int i = 1; i < trip.size(); i++) {
              TransitLeg leg = trip.get(i);
              Id id = leg.getBoardingStopFacilityId(transit);
              id = this.handleStopId(id, useStopAreas, saProvider);
              double time = leg.boardingTime;
              int binIndex = this.getTimeSlotIndex(time);
              TIntIntMap stopMap = result.computeIfAbsent(id, k -> new TIntIntHashMap());
              stopMap.adjustOrPutValue(binIndex, 1, 1);
            }
            break;
          case transferLeave:
            // Counts the alightings of every leg but the last. Example: a 4-leg trip counts legs
            // 0, 1 and 2. Trips of 1 leg add nothing.
            for (int i = 0; i < trip.size() - 1; i++) {
              TransitLeg leg = trip.get(i);
              Id id = leg.getLeavingStopFacilityId(transit);
              id = this.handleStopId(id, useStopAreas, saProvider);
              double time = leg.endTime;
              int binIndex = this.getTimeSlotIndex(time);
              TIntIntMap stopMap = result.computeIfAbsent(id, k -> new TIntIntHashMap());
              stopMap.adjustOrPutValue(binIndex, 1, 1);
            }
            break;
        }
      }
    }

    return result;
  }

  private TObjectIntMap<Id> buildOverallCache(boolean useStopAreas, StopAreaProvider saProvider) {
    TObjectIntMap<Id> result = new TObjectIntHashMap<>();
    if (this.useTimeBins) {
      return result;
    }

    Transit transit = this.layer.getScenario().transit();
    for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
      List<TransitLeg> legs = e.getValue();
      List<List<TransitLeg>> trips = this.legsToTrips(legs);

      for (List<TransitLeg> trip : trips) {
        switch (this.handlerType) {
          case tripEnter: {
            // Same leg choice as in buildTimeBinCache, but counted per id without any time.
            Id id = trip.get(0).getBoardingStopFacilityId(transit);
            id = this.handleStopId(id, useStopAreas, saProvider);
            result.adjustOrPutValue(id, 1, 1);
            break;
          }
          case tripLeave: {
            Id id = trip.get(trip.size() - 1).getLeavingStopFacilityId(transit);
            id = this.handleStopId(id, useStopAreas, saProvider);
            result.adjustOrPutValue(id, 1, 1);
            break;
          }
          case transferEnter:
            for (int i = 1; i < trip.size(); i++) {
              Id id = trip.get(i).getBoardingStopFacilityId(transit);
              id = this.handleStopId(id, useStopAreas, saProvider);
              result.adjustOrPutValue(id, 1, 1);
            }
            break;
          case transferLeave:
            for (int i = 0; i < trip.size() - 1; i++) {
              Id id = trip.get(i).getLeavingStopFacilityId(transit);
              id = this.handleStopId(id, useStopAreas, saProvider);
              result.adjustOrPutValue(id, 1, 1);
            }
            break;
        }
      }
    }

    return result;
  }

  /**
   * With areas on, the stop facility is looked up and replaced by its area's id, so the counts of
   * all stops in one area add up under one key.
   */
  private Id handleStopId(Id stopId, boolean useStopAreas, StopAreaProvider saProvider) {
    if (useStopAreas) {
      TransitStopFacility f = this.layer.getSchedule().getFacility(stopId);
      StopArea area = saProvider.getStopArea(f);
      return area.getId();
    }
    return stopId;
  }

  // groups consecutive legs sharing the same trip index into one trip
  private List<List<TransitLeg>> legsToTrips(List<TransitLeg> legs) {
    List<List<TransitLeg>> trips = new ArrayList<>();
    if (legs.size() == 0) {
      return trips;
    }

    int currentTripIndex = -1;
    List<TransitLeg> currentTrip = null;
    for (TransitLeg leg : legs) {
      // Only a change from the previous leg's tripIdx starts a new trip. Example: tripIdx 0, 0, 1,
      // 0 gives three trips, [0, 0], [1] and [0].
      if (leg.tripIdx != currentTripIndex) {
        currentTripIndex = leg.tripIdx;
        currentTrip = new ArrayList<>();
        trips.add(currentTrip);
      }

      currentTrip.add(leg);
    }

    return trips;
  }

  public NumericColorMapping getDefaultColorRamp() {
    NumericColorMapping mapping = new NumericColorMapping();
    // Anchors red, blue and green at counts 0, 1 and 100.
    mapping.addColor(0.0f, Color.RED.getRGB());
    mapping.addColor(1.0f, Color.BLUE.getRGB());
    mapping.addColor(100f, Color.GREEN.getRGB());
    return mapping;
  }

  public NumericFloatMapping getDefaultFloatMapping() {
    NumericFloatMapping mapping = new NumericFloatMapping();
    // Maps counts 0, 1 and 100 to 0.5, 1 and 10.
    mapping.addMapping(0, 0.5f);
    mapping.addMapping(1, 1.0f);
    mapping.addMapping(100, 10);
    return mapping;
  }

  private int getTimeSlotIndex(double time) {
    // The cast applies to time before the division, so time is truncated to an int and then
    // divided by the bin width. Example: 7199.9 with width 3600 gives 7199 / 3600 = 1. Callers use
    // this only when bins are on, because a width of 0 would throw ArithmeticException.
    return (int) time / this.timeBinSize;
  }

}
