/*
 * Tracks transit activity at a set of stop facilities that subclasses supply, in two parts: what
 * is happening at one moment and what happens over a chosen time window. For the moment,
 * updateTimeBasedValues picks the next departures and arrivals by binary search and counts the
 * passengers waiting at those stops. For the window, updateRangeBasedValues runs the subclass
 * hooks for line routes and statistics, then has each registered ResultsPanel reload its values.
 * The time-range setters call updateRangeBasedValues. The style setters request a redraw and
 * refresh the panels, and saveStyle and loadStyle store the same eight style values under matching
 * keys.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.WithStyles;

import it.unimi.dsi.fastutil.objects.Object2IntRBTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TransitDetail implements QueryResult, WithStyles
{
	final TransitScheduleLayer layer;
	final TransitSchedule schedule;
	final NetworkLayer network;
	final ViaModel model;
	/**
	 * Never less than one second short of a full day (86399 s), so a whole day can be selected
	 * even when the schedule ends earlier.
	 */
	final float maxTime;
	
	//contains the index of the shown info
	int shownInfo = 0;
	int stopColor = 0xffff8000;
	double fromTime = 0;
	double toTime = 0;
	/**
	 * Starts at -1 so that the first call to updateTimeBasedValues is not skipped for a real time.
	 */
	private float lastTime = -1;
	/**
	 * Makes the first setTimeRange call compute range values even when the requested range equals
	 * the current fields.
	 */
	private boolean needsInit = true;
	boolean showLines = false;
	int linesColor = 0xffff8000;
	boolean showStops = false;
	int stopsColor = 0xffff8000;
	
	DepartureInfo[] departureData;
	DepartureInfo[] currentDepartures = new DepartureInfo[0];
	/**
	 * Starts at -1 so that the first lookup always builds the window, including when the index
	 * found is 0.
	 */
	int lastUsedDepartureIndex = -1;
	DepartureInfo[] arrivalData;
	DepartureInfo[] currentArrivals = new DepartureInfo[0];
	int lastUsedArrivalIndex = -1;
	List<StopInfo> servedLines = null;
	/**
	 * Rebuilt on every time update with one count per line and route.
	 */
	Map<TransitRouteObject,Integer> waitingPassengers = null;
	Map<TransitRoute,Id> actualRouteStopFacilityIds = new HashMap<TransitRoute, Id>();
	Set<Link> servedLinks = null;
	
	/**
	 * Slot indices into statsValues; the six constants run from 0 to 5, which sizes the array to
	 * six.
	 */
	static final int STATS_IDX_START = 0;
	static final int STATS_IDX_END = STATS_IDX_START+1;
	static final int STATS_IDX_BOARD_SAMESTOP=STATS_IDX_END+1;
	static final int STATS_IDX_LEAVE_SAMESTOP=STATS_IDX_BOARD_SAMESTOP+1;
	static final int STATS_IDX_BOARD_OTHERSTOP=STATS_IDX_LEAVE_SAMESTOP+1;
	static final int STATS_IDX_LEAVE_OTHERSTOP=STATS_IDX_BOARD_OTHERSTOP+1;
	int[] statsValues = new int[STATS_IDX_LEAVE_OTHERSTOP+1];
	
	final List<ResultsPanel> panels = new ArrayList<ResultsPanel>();
	
	public TransitDetail(TransitScheduleLayer schedule, ViaModel model)
	{
		this.layer = schedule;
		this.schedule = schedule.getSchedule();
		this.network = model.getLayer(NetworkLayer.class);
		this.model = model;
		
		float maxTime = schedule.getMaxTime();
		if(maxTime < 24*60*60)
		{
			this.maxTime = 24*60*60-1;
		}else
		{
			this.maxTime = maxTime;
		}
		
		// Uses the local variable, so toTime starts at the schedule's own maximum rather than the
		// clamped field value.
		toTime = maxTime;
	}
	
	abstract DepartureInfo[] getDepartureData();
	
	abstract DepartureInfo[] getArrivalData();
	
	public void remove()
	{
	}
	
	private void updatePanels()
	{
		for (ResultsPanel panel : this.panels)
		{
			panel.updatePanel();
		}
	}
	
	public LinkedHashMap<String, QueryObject> getResultObjects()
	{
		return null;
	}
	
	void updateTimeBasedValues(float time)
	{
		// Exact float equality stops repeated calls for the same time from recomputing all three
		// lookups.
		if(lastTime == time)
		{
			return;
		}
		lastTime = time;
		
		updateDepartures(time);
		updateArrivals(time);
		updatePassengers(time);
	}
	
	private void updateDepartures(float time)
	{
		// The search key has a null line, and the comparator puts a null line before entries with
		// the same time. The search therefore never finds an exact match and yields the first
		// entry at or after the time. Example with times [100,200,200,300] and time 200: the
		// result is -2, which becomes idx 1. The array must be sorted by the same comparator.
		int idx = Arrays.binarySearch(departureData, new DepartureInfo(null, null, null, time), new DepartureInfoComparator());
		if(idx < 0)
		{
			idx = -(idx+1);
		}
		// The same start index gives the same window, so the old array is kept.
		if(idx == lastUsedDepartureIndex)
		{
			return;
		}
		
		lastUsedDepartureIndex = idx;
		// The window holds at most ten entries and is shorter near the end of the data; when idx
		// equals the length it is empty.
		int n = idx+10;
		if(n > departureData.length)
		{
			n = departureData.length;
		}
		DepartureInfo[] deps = new DepartureInfo[n-idx];
		for(int i = idx; i < n; ++i)
		{
			DepartureInfo d = departureData[i];
			deps[i-idx] = d;
		}
		currentDepartures = deps;
	}
	
	private void updateArrivals(float time)
	{
		// Same lookup as for departures, including the null-line key rule, applied to the arrival
		// data.
		int idx = Arrays.binarySearch(arrivalData, new DepartureInfo(null, null, null, time), new DepartureInfoComparator());
		if(idx < 0)
		{
			idx = -(idx+1);
		}
		if(idx == lastUsedArrivalIndex)
		{
			return;
		}
		
		lastUsedArrivalIndex = idx;
		int n = idx+10;
		if(n > arrivalData.length)
		{
			n = arrivalData.length;
		}
		DepartureInfo[] deps = new DepartureInfo[n-idx];
		for(int i = idx; i < n; ++i)
		{
			DepartureInfo d = arrivalData[i];
			deps[i-idx] = d;
		}
		currentArrivals = deps;
	}
	
	void updateRangeBasedValues()
	{
		// Cleared first so that later setTimeRange calls with an unchanged range can return early.
		needsInit = false;
		updateLineRoutes();
		updateStatistics();
		for(ResultsPanel panel : panels)
		{
			// Panels run last so that they read the line routes and statistics just computed.
			panel.updateValues();
		}
	}
	
	abstract void updateLineRoutes();
	
	abstract void updateStatistics();
	
	abstract Set<Id> getTransitStopFacilityIds();
	
	private void updatePassengers(float time)
	{
		// Keys are compared by line id and then route id, so two route objects for the same line
		// and route count as one entry.
		Object2IntRBTreeMap<TransitRouteObject> passengers
			= new Object2IntRBTreeMap<TransitRouteObject>(new Comparator<TransitRouteObject>() {
				public int compare(TransitRouteObject o1, TransitRouteObject o2)
				{
					int cmp = o1.getLine().getId().compareTo(o2.getLine().getId());
					if(cmp == 0)
					{
						cmp = o1.getRoute().getId().compareTo(o2.getRoute().getId());
					}
					return cmp;
				};
			});

		Scenario scenario = layer.getScenario();
		
		Map<TransitRoute,TransitRouteObject> routeMap = new HashMap<>();
		Map<TransitRoute, Id> routeStopFacilityIds = new HashMap<>();
		TransitSchedule schedule = layer.getSchedule();
		Set<Id> stopIds = getTransitStopFacilityIds();
		for(Map.Entry<Id,List<TransitLeg>> e : scenario.transit().getTransitLegs().entrySet())
		{
			for(TransitLeg leg : e.getValue())
			{
				Id boardingStopFacilityId = leg.getBoardingStopFacilityId(layer.getScenario().transit());
				// Counts a leg only if it boards at one of this detail's stops, its trip has
				// started by the given time, boarding is still at or after that time, and it has a
				// vehicle.
				if(stopIds.contains(boardingStopFacilityId) && leg.startTime <= time && leg.boardingTime >= time && leg.vehicleId != null)
				{
					TransitLine line = schedule.getTransitLine(leg.lineId);
					TransitRoute route = line.getRoute(leg.routeId);
					TransitRouteObject routeObject = routeMap.get(route);
					if (routeObject == null) {
						routeObject = new TransitRouteObject(layer, line, route);
						routeMap.put(route,routeObject);
					}
					passengers.addTo(routeObject, 1);
					// For each route the boarding stop of the last matching leg wins.
					routeStopFacilityIds.put(route, boardingStopFacilityId);
				}
			}
		}
		
		// Both maps are replaced whole at the end, so readers see either the previous results or
		// the new ones.
		waitingPassengers = passengers;
		this.actualRouteStopFacilityIds = routeStopFacilityIds;
	}
	
	
	/**
	 * Returns true if any departure is at this stop strictly inside (fromTime, toTime). If one
	 * offset is undefined, the other is used for both. Example: departure 3600, arrival offset
	 * 300, departure offset 360, range (3900, 4000). Then 3960 > 3900 and 3900 < 4000, so the
	 * result is true.
	 */
	boolean isServedInTimeRange(TransitRoute route, TransitRouteStop stop)
	{
		double arrOffsetO = stop.getArrivalOffset();
		double depOffsetO = stop.getDepartureOffset();
		if(Time.isUndefinedtime(arrOffsetO))
		{
			arrOffsetO = depOffsetO;
		}
		if(Time.isUndefinedtime(depOffsetO))
		{
			depOffsetO = arrOffsetO;
		}
		
		final double arrOffset = arrOffsetO;
		final double depOffset = depOffsetO;
		
		for(Departure dep : route.getDepartures())
		{
			if(dep.getDepartureTime() + depOffset > fromTime
				&& dep.getDepartureTime() + arrOffset < toTime)
			{
				return true;
			}
		}
		return false;
	}
	
	void setShownInfo(int infoIdx)
	{
		shownInfo = infoIdx;
	}
	
	public int getShownInfo()
	{
		return shownInfo;
	}
	
	 /**
	  * Unlike the other style setters, this one redraws and refreshes panels even when the colour
	  * is unchanged.
	  */
	 void setStopColor(int color)
	{
		stopColor = color;
		model.requestRedraw();
		updatePanels();
	}
	
	int getStopColor()
	{
		return stopColor;
	}
	
	public void setTimeRange(double fromTime, double toTime)
	{
		// The early return applies only after the range values have been computed once.
		if(this.fromTime == fromTime && this.toTime == toTime && !needsInit)
		{
			return;
		}
		
		this.fromTime = fromTime;
		this.toTime = toTime;
		updateRangeBasedValues();
		model.requestRedraw();
	}
	
	/**
	 * Has no needsInit check, so an unchanged fromTime never triggers the first computation.
	 */
	public void setFromTime(double fromTime)
	{
		if(this.fromTime == fromTime)
		{
			return;
		}
		
		this.fromTime = fromTime;
		updateRangeBasedValues();
		model.requestRedraw();
	}
	
	public double getFromTime()
	{
		return fromTime;
	}
	
	public void setToTime(double toTime)
	{
		if(this.toTime == toTime)
		{
			return;
		}
		
		this.toTime = toTime;
		updateRangeBasedValues();
		model.requestRedraw();
	}
	
	public double getToTime()
	{
		return toTime;
	}
	
	public void setLinesColor(int linesColor)
	{
		if(this.linesColor != linesColor)
		{
			this.linesColor = linesColor;
			model.requestRedraw();
			updatePanels();
		}
	}
	
	public int getLinesColor()
	{
		return linesColor;
	}
	
	public void setStopsColor(int stopsColor)
	{
		if(this.stopsColor != stopsColor)
		{
			this.stopsColor = stopsColor;
			model.requestRedraw();
			updatePanels();
		}
	}
	
	public int getStopsColor()
	{
		return stopsColor;
	}
	
	public void setShowStops(boolean showStops)
	{
		if(this.showStops != showStops)
		{
			this.showStops = showStops;
			model.requestRedraw();
			updatePanels();
		}
	}
	
	public boolean isShowStops()
	{
		return showStops;
	}
	
	public void setShowLines(boolean showLines)
	{
		if(this.showLines != showLines)
		{
			this.showLines = showLines;
			model.requestRedraw();
			updatePanels();
		}
	}
	
	public boolean isShowLines()
	{
		return showLines;
	}
	
	@Override
	public void saveStyle(Group style)
	{
		style.addParam("stopColor", stopColor);
		style.addParam("stopsColor", stopsColor);
		style.addParam("linesColor", linesColor);
		style.addParam("showLines", showLines);
		style.addParam("showStops", showStops);
		style.addParam("fromTime", fromTime);
		style.addParam("toTime", toTime);
		style.addParam("shownInfo", shownInfo);
	}
	
	/**
	 * A value missing from the group keeps the current field, which is passed as the fallback.
	 * Fields are set directly, so no redraw and no range recomputation happen here; only the
	 * panels are refreshed.
	 */
	@Override
	public void loadStyle(Group style)
	{
		stopColor = style.getIntParamValue("stopColor", stopColor);
		stopsColor = style.getIntParamValue("stopsColor", stopsColor);
		linesColor = style.getIntParamValue("linesColor", linesColor);
		showLines = style.getBooleanParamValue("showLines", showLines);
		showStops = style.getBooleanParamValue("showStops", showStops);
		fromTime = style.getDoubleParamValue("fromTime", fromTime);
		toTime = style.getDoubleParamValue("toTime", toTime);
		shownInfo = style.getIntParamValue("shownInfo", shownInfo);
		updatePanels();
	}

	/**
	 * One scheduled stop event sorted by depTime. updateDepartures and updateArrivals also build
	 * it as a search key with null line, route and destination.
	 */
	static class DepartureInfo
	{
		public final TransitLine line;
		public final TransitRoute route;
		public final String destination;
		public final double depTime;
		
		public DepartureInfo(TransitLine line, TransitRoute route, String destination, double depTime)
		{
			super();
			this.line = line;
			this.route = route;
			this.destination = destination;
			this.depTime = depTime;
		}
	}
	
	/**
	 * Orders by time, then line id, then destination. For equal times a null line sorts first.
	 */
	final class DepartureInfoComparator implements Comparator<DepartureInfo>
	{
		@Override
		public int compare(DepartureInfo o1, DepartureInfo o2)
		{
			int c = Double.compare(o1.depTime, o2.depTime);
			if(c != 0)
			{
				return c;
			}
			
			if(o1.line == null)
			{
				return -1;
			}
			if(o2.line  == null)
			{
				return 1;
			}
			
			c = o1.line.getId().compareTo(o2.line.getId());
			if(c != 0)
			{
				return c;
			}
			return o1.destination.compareTo(o2.destination);
		}
		
	}

	/**
	 * Groups a line and route with the layer and schedule they belong to.
	 */
	static class StopInfo
	{
		final TransitScheduleLayer layer;
		final TransitSchedule schedule;
		final TransitLine line;
		final TransitRoute route;
		
		public StopInfo(TransitScheduleLayer layer, TransitLine line, TransitRoute route)
		{
			super();
			this.layer = layer;
			this.schedule = layer.getSchedule();
			this.line = line;
			this.route = route;
		}
	}
}
