/*
 * Draws one circle at the projected center of each aggregation zone that ends a visible relation,
 * as the quadtree hands relations to visit one by one. The visitedZones set lives for the
 * visitor's lifetime, so a zone shared by many relations is drawn once. Size, colors and on/off
 * flags come from the layer's display settings. Attribute lookup checks those settings before the
 * layer's OD attributes manager.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.layers.AbstractDisplayVisitor;

import java.util.HashSet;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class AggregatorRelationCircleDisplayVisitor extends AbstractDisplayVisitor<Attribute, RelationPainter> implements VisualAreaQuadTree.Visitor<ODAggregatorAttribute.DisplayRelationData> {

	private final ODAggregatorDisplaySettingsData displaySettingsData;

	private final CoordinateTransformation ct;

	private final VisibleRelationsIdentifier identifier;

	// zones already drawn, so each zone gets only one circle
	private final Set<Id> visitedZones = new HashSet<>();

	private final float radius;
	private final float strokeWidth;
	private final int lineColor;
	private final int fillColor;

	public AggregatorRelationCircleDisplayVisitor(
			ViaDrawer drawer, ODAggregatorLayer layer, CoordinateTransformation ct, float time, VisibleRelationsIdentifier identifier)
	{
		super(drawer, layer, time);
		displaySettingsData = layer.getDisplaySettingsData();
		this.ct = ct;
		this.identifier = identifier;

		// Dividing by zoomLevel from the superclass keeps the on-screen size fixed, e.g.
		// circleRadius 10 at zoomLevel 2 gives 5 drawing units.
		radius = displaySettingsData.circleRadius / zoomLevel;
		strokeWidth = displaySettingsData.circleWidth / zoomLevel;
		lineColor = displaySettingsData.circleLineColor;
		fillColor = displaySettingsData.circleFillColor;
	}

	@Override
	public void visit(ODAggregatorAttribute.DisplayRelationData relationData) {
		// The test uses the unscaled settings radius, so 0 turns circles off for every relation.
		if(!displaySettingsData.drawCircle || displaySettingsData.circleRadius == 0) return;
		if(identifier.isRelationVisible(relationData)) {
			visitZone(relationData.fromZone);
			visitZone(relationData.toZone);
		}
	}

	private void visitZone(AggregationZone zone) {
		if(visitedZones.contains(zone.getId())) return;

		final Coordinate c = new Coordinate();
		// Zone centers are reprojected into the drawer's coordinate space before drawing.
		ct.reproject(zone.getCenterX(), zone.getCenterY(), c);
		PApplet painter = drawer.getPGraphics();
		if(displaySettingsData.fillCircle) {
			painter.fill(fillColor);
			painter.ellipse((float)c.x, (float)c.y, 2*radius, 2*radius);
			// Fill is cleared so the outline ellipse below draws as a ring.
			painter.noFill();
		}
		painter.stroke(lineColor);
		painter.strokeWeight(strokeWidth);
		// The stroke straddles the path, so shrinking the diameter by strokeWidth keeps the ring's
		// outer edge at radius, e.g. radius 5, stroke 1 gives diameter 9, outer edge 5.
		painter.ellipse((float)c.x, (float)c.y, 2*radius - strokeWidth, 2*radius - strokeWidth);
		painter.noStroke();
		visitedZones.add(zone.getId());
	}

	@Override
	public Attribute getAttributeByName(String attributeName) {
		// A name found in the display settings wins; null comes back when neither source knows it.
		Attribute attribute = ((ODAggregatorLayer) layer).getDisplaySettingsData().getAttributeByName(attributeName);
		if(attribute == null) {
			attribute = ((ODAggregatorLayer) layer).getODAttributesManager().getAttributeByName(attributeName);
		}
		return attribute;
	}
}
