/*
 * Answers map queries on a transit schedule layer. The layer's useStopAreas display setting
 * decides, on each call, whether stop areas or single stop facilities are searched. Point clicks,
 * rectangle selections and lookups by id or name build TransitAreaDetail, TransitStopDetail,
 * TransitLineDetail or TransitLinesDetail results, or return null when nothing matches. Hover
 * queries return an HTML tooltip instead. Id lookups fall back to exact-name or wildcard matching,
 * where '*' and '?' become the regex '.*' and '.'. Every result shares the layer and model held
 * here, and the settings panel is built lazily and then reused.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.queries.transitLine.TransitLineDetail;
import com.welrania.via.extensions.transit.queries.transitLine.TransitLinesDetail;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class TransitQuery implements QueryHandler {

	private final TransitScheduleLayer layer;
	private final ViaModel model;

	/**
	 * Stays null until the first getSettingsPanel call, which creates it once and keeps it.
	 */
	private SettingsPanel settingsPanel = null;

	public TransitQuery(TransitScheduleLayer layer, ViaModel model) {
		this.layer = layer;
		this.model = model;
	}

	public TransitSchedule getSchedule() {
		return this.layer.getSchedule();
	}

	@Override
	public QueryResult doQuery(Position position) {
		// The mode is read from the layer on every query, so changing the display setting takes
		// effect on the next click without rebuilding this handler.
		if (this.layer.getDisplaySettingsData().useStopAreas()) {
			Collection<StopArea> foundAreas = this.layer.getAllNearestAreas(position.modelX, position.modelY);
			if (!foundAreas.isEmpty()) {
				return new TransitAreaDetail(this.layer, new ArrayList<>(foundAreas), this.model);
			}
		} else {
			Collection<TransitStopFacility> foundStops = this.layer.getAllNearestStops(position.modelX, position.modelY);
			if (!foundStops.isEmpty()) {
				return new TransitStopDetail(this.layer, new ArrayList<>(foundStops), this.model);
			}
		}
		return null;
	}




	@Override
	public JComponent quickQuery(Position position) {
		float x = position.modelX;
		float y = position.modelY;

		if (this.layer.getDisplaySettingsData().useStopAreas()) {
			Collection<StopArea> foundAreas = this.layer.getAllNearestAreas(x, y);
			// Only this branch checks for a null collection; the stop branch below calls isEmpty
			// directly.
			if (foundAreas != null && !foundAreas.isEmpty()) {
				// Only the first element the collection yields is tested for distance, and if it
				// passes, all found areas are listed.
				StopArea firstArea = foundAreas.iterator().next();
				double dx = firstArea.getX() - x;
				double dy = firstArea.getY() - y;
				double squaredDist = dx * dx + dy * dy;
				// The limit is 8 divided by the zoom level, compared in squared form to avoid a
				// square root: at zoom 2 the limit is 4 model units, so squared 16, and an area at
				// dx 3, dy 2 (squared 13) gets a tooltip.
				double squaredMaxDist = 8.0f * 8.0f / this.model.getView().getZoomLevel() / this.model.getView().getZoomLevel();
				if (squaredDist <= squaredMaxDist) {
					JToolTip tip = new JToolTip();
					StringBuilder text = new StringBuilder("<html>");
					int count = 0;
					for (StopArea stop : foundAreas) {
						// The count is raised before the test, so areas 1 to 10 are listed and the
						// 11th is replaced by "and more".
						count++;
						if (count > 10) {
							text.append("and more");
							break;
						}
						// Named areas show as "name (id)", unnamed ones as "Stop Area id".
						if (stop.getName() != null) {
							text.append(stop.getName());
							text.append(" (");
							text.append(stop.getId().toString());
							text.append(")<br>");
						} else {
							text.append("Stop Area ");
							text.append(stop.getId().toString());
							text.append("<br>");
						}
					}
					text.append("</html>");
					tip.setTipText(text.toString());
					return tip;
				}
			}
		} else {
			Collection<TransitStopFacility> foundStops = this.layer.getAllNearestStops(x, y);
			if (!foundStops.isEmpty()) {
				// Same nearest-element distance rule as the area branch, measured from the stop's
				// coordinate.
				TransitStopFacility firstStop = foundStops.iterator().next();
				double dx = firstStop.getCoord().getX() - x;
				double dy = firstStop.getCoord().getY() - y;
				double squaredDist = dx * dx + dy * dy;
				double squaredMaxDist = 8.0f * 8.0f / this.model.getView().getZoomLevel() / this.model.getView().getZoomLevel();
				if (squaredDist <= squaredMaxDist) {
					JToolTip tip = new JToolTip();
					String text = "<html>";
					int count = 0;
					for (TransitStopFacility stop : foundStops) {
						count++;
						if (count > 10) {
							text += "and more";
							break;
						}
						if (stop.getName() != null) {
							// Same ten-entry limit as above, with the prefix "Stop" for unnamed
							// stops.
							text += stop.getName() + " (" + stop.getId() + ")<br>";
						} else {
							text += "Stop " + stop.getId() + "<br>";
						}
					}
					text += "</html>";
					tip.setTipText(text);
					return tip;
				}
			}
		}

		// Reached when nothing is near or the first hit lies beyond the zoom-scaled radius.
		return null;
	}

	/**
	 * Tries the id as a stop area or facility id first, then reuses its text as a name or wildcard
	 * pattern.
	 */
	QueryResult doStopQuery(Id stopId) {
		TransitSchedule ts = this.layer.getSchedule();
		if (this.layer.getDisplaySettingsData().useStopAreas()) {
			StopArea area = this.layer.getStopArea(stopId);
			if (area != null) {
				return new TransitAreaDetail(this.layer, Collections.singletonList(area), this.model);
			}
			// couldn't find a stop with this id, try to find by name
			return doStopQueryByName(stopId.toString());
		} else {
			TransitStopFacility stop = ts.getFacility(stopId);
			if (stop != null) {
				return new TransitStopDetail(this.layer, Collections.singletonList(stop), this.model);
			}
			// couldn't find a stop with this id, try to find by name
			return doStopQueryByName(stopId.toString());
		}
	}

	private QueryResult doStopQueryByName(String stopName) {
		Pattern pattern = null;
		Matcher m = null;

		// Without '*' or '?' the pattern stays null and only exact, case-sensitive name equality
		// counts.
		if (stopName.contains("*") || stopName.contains("?")) {
			// '.' is escaped first so the '.*' and '.' added by the next two replacements are not
			// escaped again; "Main*" becomes "Main.*".
			String regex = stopName
					.replace(".", "\\.") // mask '.' just in case
					.replace("*", ".*") // turn '*' into '.*' for java
					.replace("?", "."); // turn '?' into '.' for java
			pattern = Pattern.compile(regex);
			// One matcher is created on empty input and reset for each candidate, so no matcher is
			// built per element.
			m = pattern.matcher("");
		}

		if (this.layer.getDisplaySettingsData().useStopAreas()) {
			List<StopArea> matchedAreas = new ArrayList<>();
			if (pattern == null) {
				for (StopArea area : this.layer.getStopAreas()) {
					// Entries with a null name are skipped in both branches, so an unnamed area is
					// never matched here, not even by its id.
					if (area.getName() != null) {
						if (area.getName().equals(stopName)) {
							matchedAreas.add(area);
						}
					}
				}
			} else {
				for (StopArea area : this.layer.getStopAreas()) {
					if (area.getName() != null) {
						// In wildcard mode either the name or the id string may match the whole
						// pattern.
						if (m.reset(area.getName()).matches() || m.reset(area.getId().toString()).matches()) {
							matchedAreas.add(area);
						}
					}
				}
			}

			// No match yields null rather than an empty detail.
			if (matchedAreas.isEmpty()) {
				return null;
			}

			return new TransitAreaDetail(this.layer, matchedAreas, this.model);
		} else {
			List<TransitStopFacility> matchedStops = new ArrayList<>();
			if (pattern == null) {
				for (TransitStopFacility stop : this.layer.getSchedule().getFacilities()) {
					if (stop.getName() != null) {
						if (stop.getName().equals(stopName)) {
							matchedStops.add(stop);
						}
					}
				}
			} else {
				for (TransitStopFacility stop : this.layer.getSchedule().getFacilities()) {
					if (stop.getName() != null) {
						if (m.reset(stop.getName()).matches() || m.reset(stop.getId().toString()).matches()) {
							matchedStops.add(stop);
						}
					}
				}
			}

			if (matchedStops.isEmpty()) {
				return null;
			}
			return new TransitStopDetail(this.layer, matchedStops, this.model);
		}
	}

	/**
	 * Searches in order: exact line id, exact route id, then wildcard matching on line and route
	 * ids.
	 */
	QueryResult doLineRouteQuery(Id lineId) {
		// first try by id
		TransitSchedule ts = this.layer.getSchedule();
		TransitLine line = ts.getTransitLine(lineId);
		if (line != null) {
			return new TransitLineDetail(this.layer, line, this.model);
		}

		// try by route id or wildcard pattern
		String linePattern = lineId.toString();

		if (!linePattern.contains("*") && !linePattern.contains("?")) {
			// no wildcards used, look for routes with exactly this id
			List<TransitLine> matchedLines = new ArrayList<>();
			TransitLine matchedLine = null;
			TransitRoute matchedRoute = null;
			// For each line owning matching routes, a new TransitLineImpl with the same id and
			// copied attributes receives only those routes, so the schedule's own lines gain no
			// routes here.
			for (TransitLine l:ts.getTransitLines()) {
				TransitLineImpl filteredLine = null;
				for (TransitRoute r:l.getRoutes()) {
					if (r.getId().equals(lineId)) {
						if (filteredLine == null) {
							filteredLine = new TransitLineImpl(l.getId());
							// A separate variable is needed because filteredLine is reassigned,
							// and the lambda can only capture an effectively final variable.
							TransitLineImpl _line = filteredLine;
							AttributesUtils.forEach(l.getAttributes(), (k, v) -> _line.getAttributes().putAttribute(k, v));
							matchedLines.add(filteredLine);
						}
						filteredLine.addRoute(r);
						// The first matching route and its original line are kept for the
						// single-line case.
						if (matchedRoute == null) {
							matchedRoute = r;
							matchedLine = l;
						}
					}
				}
			}
			// A route id found in just one line opens that original line with the route selected;
			// if "R1" exists in lines A and B, the two filtered lines go to a list detail instead.
			if (matchedLines.size() == 1) {
				return new TransitLineDetail(this.layer, matchedLine, matchedRoute, this.model);
			}
			if (matchedLines.size() > 0) {
				return new TransitLinesDetail(this.layer, linePattern, matchedLines, this.model);
			}
		} else {
			// wildcard matching on line and route ids
			String regex = linePattern
					.replace(".", "\\.") // mask '.' just in case
					.replace("*", ".*") // turn '*' into '.*' for java
					.replace("?", "."); // turn '?' into '.' for java
			Pattern pattern = Pattern.compile(regex);
			Matcher m = pattern.matcher("");


			List<TransitLine> matchedLines = new ArrayList<>();
			TransitLine matchedLine = null;
			TransitRoute matchedRoute = null;
			for (TransitLine l:ts.getTransitLines()) {
				// A line whose own id matches is added whole and its routes are not examined; only
				// lines that don't match get a filtered copy.
				if (m.reset(l.getId().toString()).matches()) {
					matchedLines.add(l);
				} else {
					TransitLineImpl filteredLine = null;
					for (TransitRoute r:l.getRoutes()) {
						if (m.reset(r.getId().toString()).matches()) {
							if (filteredLine == null) {
								filteredLine = new TransitLineImpl(l.getId());
								TransitLineImpl _line = filteredLine;
								AttributesUtils.forEach(l.getAttributes(), (k, v) -> _line.getAttributes().putAttribute(k, v));
								matchedLines.add(filteredLine);
							}
							filteredLine.addRoute(r);
							if (matchedRoute == null) {
								matchedRoute = r;
								matchedLine = l;
							}
						}
					}
				}
			}

			if (matchedLines.size() == 1) {
				// matchedLine is only set by a route match, so null here means the single entry is
				// a whole line matched by id.
				if (matchedLine == null) {
					// the single match is a whole line, not a route
					return new TransitLineDetail(this.layer, matchedLines.get(0), this.model);
				}
				// Passes the original line, not the filtered copy, together with the first
				// matching route.
				return new TransitLineDetail(this.layer, matchedLine, matchedRoute, this.model);
			}
			if (matchedLines.size() > 0) {
				return new TransitLinesDetail(this.layer, linePattern, matchedLines, this.model);
			}
		}

		// Null when no line or route matched.
		return null;
	}

	public QueryResult doLineQuery(TransitLine line) {
		return new TransitLineDetail(this.layer, line, this.model);
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;
		// The region visit uses the rectangle's min/max bounds, which may cover more than the
		// rotated selection.
		final QueryRectangle rect = QueryRectangle.getQueryRectangle(this.model, x1, y1, x2, y2);
		final float angle = this.model.getView().getAngle();

		if (this.layer.getDisplaySettingsData().useStopAreas()) {
			List<StopArea> foundAreas = new ArrayList<>();
			this.layer.forEachAreaInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new VisualQuadTree.Visitor<StopArea>() {
				@Override
				public void visit(StopArea area) {
					// With an unrotated view each visited area is taken as is; otherwise each is
					// checked against the rectangle itself with pointInRectangle.
					if (angle == 0.0) {
						foundAreas.add(area);
					} else {
						if (rect.pointInRectangle(area.getX(), area.getY())) {
							foundAreas.add(area);
						}
					}
				}
			});
			if (!foundAreas.isEmpty()) {
				return new TransitAreaDetail(this.layer, new ArrayList<>(foundAreas), this.model);
			}
		} else {
			List<TransitStopFacility> foundStops = new ArrayList<>();
			this.layer.forEachStopInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new VisualQuadTree.Visitor<TransitStopFacility>() {
				@Override
				public void visit(TransitStopFacility stop) {
					// Same rotation rule as the area branch, applied to the stop's coordinate.
					if (angle == 0.0) {
						foundStops.add(stop);
					} else {
						if (rect.pointInRectangle(stop.getCoord().getX(), stop.getCoord().getY())) {
							foundStops.add(stop);
						}
					}
				}
			});
			if (!foundStops.isEmpty()) {
				return new TransitStopDetail(this.layer, new ArrayList<>(foundStops), this.model);
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return "Transit Stops";
	}

	@Override
	public JPanel getSettingsPanel() {
		// Created on first request with this handler and the model, then the same panel is
		// returned on later calls.
		if (this.settingsPanel == null) {
			this.settingsPanel = new SettingsPanel(this, this.model);
		}
		return this.settingsPanel;
	}
}
