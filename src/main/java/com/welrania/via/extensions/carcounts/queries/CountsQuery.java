/*
 * Answers map queries for car count stations: a click picks the single nearest station or count
 * link, a hover returns a tooltip naming counts within a few screen pixels, and a rectangle
 * collects every station whose point or link end lies inside it. Candidates come from the layer's
 * spatial lookups and region visitors. Link distances are measured to the segment between the end
 * nodes of the link that the layer's network returns for the station's link id. Results are
 * wrapped in a CountQueryResult built from either one station or a collection.
 */
package com.welrania.via.extensions.carcounts.queries;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Link;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer.CountStationData;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

/**
 * "Query" to show names of stations 
 */
public class CountsQuery implements QueryHandler {

	/**
	 * Supplies the view's zoom level and rotation angle, which set the hover radius and the
	 * rectangle test.
	 */
	private final ViaModel model;
	private final CarCountsLayer layer;
	
	public CountsQuery(ViaModel model, CarCountsLayer layer) {
		this.model = model;
		this.layer = layer;
	}

	@Override
	public String getName() {
		return "Car Counts";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// Point query
		
		if (layer == null)
			return null;
		
		CountStationData nearestStation = null;
		double nearestStationDist = Double.MAX_VALUE;
		
		double queryX = position.modelX;
		double queryY = position.modelY;
		
		// Find nearest station, if any
		Collection<CountStationData> counts = layer.getNearestCounts(queryX, queryY);
		if (counts != null) {
			
			// When several stations are reported at the spot, all of them are returned without
			// comparing any distances.
			if (counts.size() > 1) {
				return new CountQueryResult(layer, counts);
			} 
			
			// With at most one station reported, its straight-line distance becomes the candidate
			// to compare with the nearest count link below.
			nearestStation = layer.getNearestCount(queryX, queryY);
			if (nearestStation != null) {
				double dx = nearestStation.coordinate.getX() - queryX; 
				double dy = nearestStation.coordinate.getY() - queryY;
				nearestStationDist = Math.sqrt(dx * dx + dy * dy);
			}
		}
		
		// Find nearest count link
		
		CountStationData nearestLink = layer.getNearestCountLink(queryX, queryY);
		double nearestLinkDist = Double.MAX_VALUE;
		
		if (nearestLink !=null) {
			Link link = layer.getNetworkDataSet().getNetwork().getLink(nearestLink.linkId);
			if (link != null) 
				nearestLinkDist = CoordUtils.calcDistanceToLineSegment(queryX, queryY, link.getFromNode().getX(), link.getFromNode().getY(), link.getToNode().getX(), link.getToNode().getY());
		}
		
		CountStationData minData = null;
		// Both distances still at MAX_VALUE means nothing was found. A tie goes to the station;
		// for example, a station 12 units away loses to a link 5 units away.
		if (nearestStationDist < Double.MAX_VALUE || nearestLinkDist < Double.MAX_VALUE) {
			minData = (nearestStationDist <= nearestLinkDist) ? nearestStation : nearestLink;
		}
		
		if (minData != null)
			return new CountQueryResult(layer, minData);
		else
			return null;
	}

	@Override
	public JComponent quickQuery(Position position) {
		// Point query
		if (layer == null) 
			return null;
	
		// If any station close, Show station count names in tooltip
		Collection<CountStationData> counts = layer.getNearestCounts(position.modelX, position.modelY);
		if (counts != null && !counts.isEmpty()) {
			// Only the first station is checked against the radius; if it passes, every returned
			// station is listed.
			CountStationData count = counts.iterator().next();
			if (count != null) {
				double dx = count.coordinate.getX() - position.modelX; 
				double dy = count.coordinate.getY() - position.modelY;
		
				double squaredDist = dx * dx + dy * dy;
				// Squared distances are compared, so no square root is needed: the radius is 8
				// screen pixels in model units, so at zoom 2 it is 4 units and the squared limit
				// is 16.
				double squaredMaxDist = 8f*8f / model.getView().getZoomLevel()/model.getView().getZoomLevel();

				if (squaredDist <= squaredMaxDist) {
					JToolTip tip = new JToolTip();
					if (counts.size() == 1) {
						tip.setTipText("<html><b>Count</b> " + count.name + "</html>");
					}
					else {
						StringBuilder text = new StringBuilder();
						text.append("<html><b>Counts</b><br>");
						for(CountStationData c : counts)
							text.append(c.name + "<br>");
						text.append("</html>");
						tip.setTipText(text.toString());
					}
					return tip;
				}
			}
		}
	
		// Reached when no station was close enough, so the nearest count link is tried next.
		CountStationData count = layer.getNearestCountLink(position.modelX, position.modelY);
		
		if (count != null) {
			float queryX = position.modelX;
			float queryY = position.modelY;
			
			Link link = layer.getNetworkDataSet().getNetwork().getLink(count.linkId);
				
			if (link != null) {
				double dist = CoordUtils.calcDistanceToLineSegment(queryX, queryY, link.getFromNode().getX(), link.getFromNode().getY(), link.getToNode().getX(), link.getToNode().getY());
				// Uses the same 8-pixel radius, unsquared here, because the segment distance is
				// already a plain distance.
				double  maxDist = 8f / model.getView().getZoomLevel();
				if (dist <= maxDist) {
					JToolTip tip = new JToolTip();
					tip.setTipText("<html>Link " + link.getId() + "<br>Count " + count.name + "</html>");
					return tip;
				}
			}
		}
		
		return null;
	}

	/** Rectangle query */
	@Override
	public QueryResult doQuery(final Position position1, final Position position2) {
		
		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;
		
		// Get query rectangle
		final QueryRectangle rect = QueryRectangle.getQueryRectangle(model, x1, y1, x2, y2);
		// The angle decides whether the region visitors' results need an exact point-in-rectangle
		// test.
		final float angle = model.getView().getAngle();
		
		// Find all count stations and count links inside query rectangle
		final Collection<CountStationData> insideStations = new LinkedHashSet<CountStationData>();
		
		layer.forEachCountInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new VisualQuadTree.Visitor<CountStationData>() {

			@Override
			public void visit(CountStationData station) {
				
				// With no rotation, every visited station is accepted without a further test; a
				// rotated view checks the station's own coordinate against the rectangle.
				if (angle == 0f) {
					insideStations.add(station);
				} else if (rect.pointInRectangle(station.coordinate.getX(), station.coordinate.getY())) {
					insideStations.add(station);
				}
			}
		});
		
		// A station can be found by both visitors; the set keeps it once.
		layer.forEachCountLinkInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new VisualAreaQuadTree.Visitor<CountStationData>() {
			
			@Override
			public void visit(CountStationData station) {
				
				if (angle == 0f) {
					insideStations.add(station);
					return;
				}
				
				Link link = layer.getNetworkDataSet().getNetwork().getLink(station.linkId);
				
				// A rotated-view link is accepted when either its from node or its to node lies
				// inside the rectangle.
				if (rect.pointInRectangle(link.getFromNode().getX(), link.getFromNode().getY())) {
					insideStations.add(station);
				} else if (rect.pointInRectangle(link.getToNode().getX(), link.getToNode().getY())) {
					insideStations.add(station);
				}
			}
		});
			
		// The LinkedHashSet keeps the order of discovery, with stations before links, and may be
		// empty.
		return new CountQueryResult(layer, insideStations);
	}

	@Override
	public JPanel getSettingsPanel() {
		// This query offers no settings, so there is no panel to show.
		return null;
	}

}
