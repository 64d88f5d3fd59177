package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.RadialAggregator;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.aggregator.common.display.AggregatorQueryDisplayVisitor;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

/**
 * Implements a origin-destination query for zones. The result is related to one specific zone and shows its outgoing
 * and/or incoming relations.
 */
public class ODZoneResult implements QueryResult, WithStyles
{

	/**
	 * The layer that created this result.
	 */
	final ODAggregatorLayer layer;

	/**
	 * Statistics on the origin-destination relation data associated with this zone.
	 */
	final ODZoneData data;

	/**
	 * The zone.
	 */
	final AggregationZone zone;

	/**
	 * Settings for this query result.
	 */
	private final Settings settings;

	/**
	 * Access to the model.
	 */
	private final ViaModel model;

	/**
	 * Color for drawing the zone.
	 */
	private int color = 0xFFFF8800;

	/**
	 * The origin-destination attribute to visualize.
	 */
	final ODAggregatorAttribute attribute;

	/**
	 * Circular aggregator for outgoing relations.
	 */
	private RadialAggregator outgoingAggregator = null;

	/**
	 * Circular aggregator for incoming relations.
	 */
	private RadialAggregator incomingAggregator = null;
	
	/**
	 * Constructor.
	 * 
	 * @param layer the layer
	 * @param zone the zone
	 * @param zoneData the origin-destination data of the zone
	 * @param settings settings for this result
	 * @param model the model
	 */
	ODZoneResult(ODAggregatorLayer layer, AggregationZone zone, ODZoneData zoneData, Settings settings,
			ViaModel model)
	{
		this.layer = layer;
		this.zone = zone;
		this.data = zoneData;
		this.settings = settings;
		this.model = model;
		this.color = settings.borderColor;
		// The cast assumes the attribute registered under this UUID is an ODAggregatorAttribute;
		// if none is found, the field stays null and display() draws nothing.
		this.attribute = this.layer.getODAttributesManager()
				.getAttributeByUUID(this.settings.attributeId.toString());
	}

	@Override
	public void remove()
	{
		// nothing to be done here
	}

	/**
	 * A null transformation means the coordinates are copied unchanged into coord, so callers can
	 * always read the result from coord.
	 */
	private void transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord)
	{
		if (ct != null)
		{
			ct.reproject(x, y, coord);
		}
		else
		{
			coord.x = x;
			coord.y = y;
		}
	}

	@Override
	public void display(ViaDrawer drawer, float time)
	{
		if (attribute == null)
		{
			return;
		}

		final PApplet painter = drawer.getPGraphics();
		final Coordinate coordinate = new Coordinate(0, 0);
		// Starts as the identity so that ct is never null in display(); it is only replaced when
		// both the base and the target CRS are known.
		CoordinateTransformation ct = new IdentityTransformation();
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null)
		{
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		ODData od = new ODData();

		// Show the background color for the zones based on the selected value
		layer.getDisplaySettingsData().setZoneDrawingEnabled(settings.zoneColorStyle == Settings.ZoneColorStyle.DEFAULT);
		switch (settings.zoneColorStyle)
		{

			case INCOMING:
			{
				for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.incomingData
						.object2IntEntrySet().iterator(); iterator.hasNext();)
				{
					final Object2IntMap.Entry<AggregationZone> e = iterator.next();
					painter.noStroke();
					// The same ODData instance is reused for every entry, and loadODData
					// overwrites its value before each use.
					attribute.loadODData(e.getIntValue(), od);
					painter.fill(settings.zonesColorRamp.getColor(od.value));
					final AggregationZone zone = e.getKey();
					zone.display(drawer, ct, coordinate);
				}
			}
				break;

			case OUTGOING:
			{
				for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.outgoingData
						.object2IntEntrySet().iterator(); iterator.hasNext();)
				{
					final Object2IntMap.Entry<AggregationZone> e = iterator.next();
					painter.noStroke();
					attribute.loadODData(e.getIntValue(), od);
					painter.fill(settings.zonesColorRamp.getColor(od.value));
					final AggregationZone zone = e.getKey();
					zone.display(drawer, ct, coordinate);
				}

			}
				break;

			default:
				break;

		}

		// Dividing by the zoom level keeps relation widths constant on screen; at zoom 2 with
		// relationWidth 1, a width of 3 becomes 1.5 map units.
		double strokeFactor = settings.relationWidth / drawer.getPainter().getZoomLevel();
		if (settings.relationStyle == Settings.RelationStyle.AGGREGATED_DIRECTIONS)
		{
			if (settings.showOutgoing)
			{
				final double fromX = this.zone.getCenterX();
				final double fromY = this.zone.getCenterY();
				// The aggregator is built once from the first draw's data and then reused on later
				// frames; changing the attribute or data does not rebuild it.
				if (outgoingAggregator == null)
				{
					// The 16 bins split the circle into sectors of 2π/16, about 22.5 degrees each,
					// around the zone centre.
					outgoingAggregator = new RadialAggregator(this.zone.getCenterX(), this.zone.getCenterY(), 16);
					ODData odData = new ODData();
					for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.outgoingData
							.object2IntEntrySet().iterator(); iterator.hasNext();)
					{
						final Object2IntMap.Entry<AggregationZone> e = iterator.next();
						final AggregationZone otherZone = e.getKey();
						// A zone's relation to itself has no direction, so it is left out of the
						// radial bins.
						if (otherZone != this.zone)
						{
							attribute.loadODData(e.getIntValue(), odData);
							outgoingAggregator.add(otherZone.getCenterX(), otherZone.getCenterY(), odData.value);
						}
					}
				}
				painter.ellipseMode(PApplet.RADIUS);
				// The zone centre is passed through ct, like the line styles below.
				transformIfNeeded(ct, fromX, fromY, coordinate);
				float x = (float) coordinate.x;
				float y = (float) coordinate.y;
				double[] values = outgoingAggregator.getBinValues();
				float arcPart = (float) (2 * Math.PI / values.length);
				painter.noStroke();
				for (int i = 0; i < values.length; i++)
				{
					painter.fill(settings.outgoingColors.getColor(values[i]));
					float width = settings.outgoingWidths.getValue(values[i]);
					// The factor of 10 makes the sector radius larger than a line of the same
					// width; at strokeFactor 0.5 and width 2, the radius is 10.
					float radius = (float) (strokeFactor * width * 10);
					// Sectors with a mapped width of zero or less are skipped, so empty directions
					// leave a gap.
					if (radius > 0)
					{
						// RADIUS mode makes the width and height arguments radii; each bin i
						// covers the angles i·arcPart to (i+1)·arcPart.
						painter.arc(x, y, radius, radius, i * arcPart, i * arcPart + arcPart);
					}
				}
				painter.ellipseMode(PApplet.CENTER);
			}
			if (settings.showIncoming)
			{
				final double toX = this.zone.getCenterX();
				final double toY = this.zone.getCenterY();
				if (incomingAggregator == null)
				{
					incomingAggregator = new RadialAggregator(this.zone.getCenterX(), this.zone.getCenterY(), 16);
					ODData odData = new ODData();
					for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.incomingData
							.object2IntEntrySet().iterator(); iterator.hasNext();)
					{
						final Object2IntMap.Entry<AggregationZone> e = iterator.next();
						final AggregationZone otherZone = e.getKey();
						if (otherZone != this.zone)
						{
							attribute.loadODData(e.getIntValue(), odData);
							incomingAggregator.add(otherZone.getCenterX(), otherZone.getCenterY(), odData.value);
						}
					}
				}
				painter.ellipseMode(PApplet.RADIUS);
				transformIfNeeded(ct, toX, toY, coordinate);
				float x = (float) coordinate.x;
				float y = (float) coordinate.y;
				double[] values = incomingAggregator.getBinValues();
				float arcPart = (float) (2 * Math.PI / values.length);
				painter.noStroke();
				for (int i = 0; i < values.length; i++)
				{
					painter.fill(settings.incomingColors.getColor(values[i]));
					float width = settings.incomingWidths.getValue(values[i]);
					float radius = (float) (strokeFactor * width * 10);
					if (radius > 0)
					{
						painter.arc(x, y, radius, radius, i * arcPart, i * arcPart + arcPart);
					}
				}
			}
			// The drawing mode is restored to CENTER after both sections have run; the curve
			// drawing also relies on CENTER.
			painter.ellipseMode(PApplet.CENTER);
		}

		else
		{
			// show outgoing relations
			if (settings.showOutgoing)
			{
				painter.noFill();
				double fromX = this.zone.getCenterX();
				double fromY = this.zone.getCenterY();
				// The start point is transformed once, ahead of the loop, because every outgoing
				// line shares it.
				transformIfNeeded(ct, fromX, fromY, coordinate);
				fromX = coordinate.x;
				fromY = coordinate.y;
				ODData odData = new ODData();
				for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.outgoingData
						.object2IntEntrySet().iterator(); iterator.hasNext();)
				{
					final Object2IntMap.Entry<AggregationZone> e = iterator.next();
					if (e.getKey() != this.zone)
					{
						attribute.loadODData(e.getIntValue(), odData);
						final int col = settings.outgoingColors.getColor(odData.value);
						painter.stroke(col);
						final float width = settings.outgoingWidths.getValue(odData.value);
						double strokeWidth = strokeFactor * width;
						// The test is on the mapped width rather than the scaled stroke width; a
						// width of zero hides a relation entirely.
						if (width > 0)
						{
							painter.strokeWeight((float) strokeWidth);
							double toX = e.getKey().getCenterX();
							double toY = e.getKey().getCenterY();
							transformIfNeeded(ct, toX, toY, coordinate);
							toX = coordinate.x;
							toY = coordinate.y;
							showConnection(drawer, fromX, fromY, toX, toY, col, strokeWidth);
						}
					}
				}
			}
			// show incoming relations
			if (settings.showIncoming)
			{
				painter.noFill();
				double toX = this.zone.getCenterX();
				double toY = this.zone.getCenterY();
				transformIfNeeded(ct, toX, toY, coordinate);
				toX = coordinate.x;
				toY = coordinate.y;
				ODData odData = new ODData();
				for (ObjectIterator<Object2IntMap.Entry<AggregationZone>> iterator = data.incomingData
						.object2IntEntrySet().iterator(); iterator.hasNext();)
				{
					final Object2IntMap.Entry<AggregationZone> e = iterator.next();
					if (e.getKey() != this.zone)
					{
						attribute.loadODData(e.getIntValue(), odData);
						final int col = settings.incomingColors.getColor(odData.value);
						painter.stroke(col);
						final float width = settings.incomingWidths.getValue(odData.value);
						double strokeWidth = strokeFactor * width;
						if (width > 0)
						{
							painter.strokeWeight((float) strokeWidth);
							double fromX = e.getKey().getCenterX();
							double fromY = e.getKey().getCenterY();
							transformIfNeeded(ct, fromX, fromY, coordinate);
							// Only the shared coordinate object carries the transformed origin
							// here, so it must be read before the next call to transformIfNeeded.
							showConnection(drawer, coordinate.x, coordinate.y, toX, toY, col, strokeWidth);
						}
					}
				}
			}
		}

		// plot outline of zones
		if (settings.showBorder)
		{
			// The outline is drawn last so that it lies on top of the fills and the relations.
			new AggregatorQueryDisplayVisitor<>(drawer, layer, ct, time, color, settings.borderWidth).visit(zone);
		}
	}

	/*
	 * If the style is 'Curved' render the connection using @ref showCurvedConnection. If the style is 'Directed Curve'
	 * render the connection using @ref showDirectedCurveConnection. If the style is 'Straight' render the connection
	 * using @ref showStraightConnection.
	 */
	private void showConnection(ViaDrawer drawer, double fromX, double fromY, double toX, double toY, int fillColor,
			double strokeWidth)
	{
		switch (settings.relationStyle)
		{
			case STRAIGHT:

				showStraightConnection(drawer, fromX, fromY, toX, toY, fillColor, strokeWidth, true);
				break;

			case DIRECTED_CURVE:
				showDirectedCurveConnection(drawer, fromX, fromY, toX, toY, fillColor, strokeWidth, true);
				break;

			case CURVED:
				showCurvedConnection(drawer, fromX, fromY, toX, toY, fillColor, strokeWidth);
				break;
			default:
				break;
		}
	}

	/*
	 * The base shift is used to shift the drawn lines apart, if both incoming and outgoing relations are shown. The
	 * arrow size and the sine/cosine of 15 degrees define the arrow heads.
	 */
	private static double baseShift = 0.75;

	private static double baseArrowSize = 20;

	/**
	 * This converts 15 degrees to radians (15/360·2π ≈ 0.2618), giving the half-angle of the arrow
	 * heads.
	 */
	private static double sin15 = Math.sin(15 / 360.0 * 2 * Math.PI);
	private static double cos15 = Math.cos(15 / 360.0 * 2 * Math.PI);

	/*
	 * Draws a straight line from @param fromX/Y to toX/Y with an arrow at the end. If this connection is shown within
	 * an ODZoneResult that shows incoming and outgoing relations between zones, the resulting line will be shifted to
	 * the 'left' to avoid overlapping lines. This is done by calculating a shift coordinate pair dy, and dx. The shift
	 * coordinates are added to the end point and both coordinates of the starting point.
	 * 
	 * @see showConnection
	 */
	private void showStraightConnection(ViaDrawer drawer, double fromX, double fromY, double toX, double toY,
			int fillColor, double strokeWidth, boolean showArrow)
	{

		final PApplet painter = drawer.getPGraphics();

		double zoomLevel = drawer.getPainter().getZoomLevel();

		// local vars for the result
		double dxy, dxu, dyu;

		// calculate line coordinates and unit vectors
		double dx = fromX - toX;
		double dy = fromY - toY;
		double dxuo, dyuo;

		// When the two points coincide, dxy is 0 and the unit vector becomes NaN.
		dxy = Math.sqrt(dx * dx + dy * dy);
		dxu = dx / dxy;
		dyu = dy / dxy;

		// calculate the shift to make incoming and outgoing visible
		// Note: 'o' stands for orthogonal/orthogonalized, 'u' stands for unit vector
		double dxShift = 0, dyShift = 0;

		// The shift is applied only when both directions are visible, so that A→B and B→A, which
		// point in opposite directions, fall on opposite sides of the shared axis.
		if (settings.showIncoming && settings.showOutgoing)
		{
			// This rotates the unit vector by 90 degrees, giving the sideways direction for the
			// shift.
			dxuo = -dyu;
			dyuo = dxu;

			// add half a line width to avoid the overlapping of the line even if there is a small gap
			double offset = baseShift / zoomLevel + strokeWidth / 2d;
			dxShift = dxuo * offset;
			dyShift = dyuo * offset;
		}

		// draw the line
		painter.line((float) (fromX + dxShift), (float) (fromY + dyShift), (float) (toX + dxShift),
				(float) (toY + dyShift));

		if (showArrow)
		{

			// draw the arrow at the end of the line
			double arrowSize = baseArrowSize / zoomLevel;
			double dxu_arrow = dxu * arrowSize;
			double dyu_arrow = dyu * arrowSize;

			// The first edge is the back direction rotated by 15 degrees; the second edge is only
			// scaled by cos15 and not rotated, so this arrow head is one-sided.
			double dx1_arrow = cos15 * dxu_arrow - sin15 * dyu_arrow;
			double dy1_arrow = sin15 * dxu_arrow + cos15 * dyu_arrow;

			double dx2_arrow = cos15 * dxu_arrow;
			double dy2_arrow = cos15 * dyu_arrow;

			// set arrow color to line color
			painter.fill(fillColor);

			painter.beginShape();
			painter.vertex((float) (toX + dxShift), (float) (toY + dyShift));
			painter.vertex((float) (toX + dxShift + dx1_arrow), (float) (toY + dyShift + dy1_arrow));
			painter.vertex((float) (toX + dxShift + dx2_arrow), (float) (toY + dyShift + dy2_arrow));
			painter.vertex((float) (toX + dxShift), (float) (toY + dyShift));
			painter.endShape();

			// turn filling off again
			painter.noFill();
		}

	}

	/*
	 * This method draws nice curves between two points, which make the drawn line easier to read in the presence of many
	 * lines. The curve is calculated in a way, that it never exceeds the target point. This is done to avoid any
	 * confusions to the direction of the relation. The curvature of the curve can be adjusted by adjusting the value of
	 * @local var heightRadiusRatio, the lower the upper cordinate will be nearer to the line.
	 * 
	 * @see showConnection
	 */
	private void showDirectedCurveConnection(ViaDrawer drawer, double fromX, double fromY, double toX, double toY,
			int fillColor, double strokeWidth, boolean showArrow)
	{

		PApplet painter = drawer.getPGraphics();

		// define the ratio of height of the resulting curve to its radius
		// a higher ration will result in a line like an 'u' while
		// lower ratios will result in a line like a circle segment
		final double heightRadiusRatio = 0.05;

		// vars for the line between start and end point and their unit vectors for
		// the calculation of the curvature
		double dx, dy, dxy, dxu, dyu;

		dx = toX - fromX;
		dy = toY - fromY;
		dxy = Math.sqrt(dx * dx + dy * dy);
		dxu = dx / dxy;
		dyu = dy / dxy;

		// variables for the resulting curve
		// r stands for radius, h for height; o stands for orthogonal/orthogonalized
		double r, h, rho;
		double oUpperX, oUpperY;
		double angle;

		// calculate rho
		rho = Math.acos(1 - heightRadiusRatio);

		// calculate the angle that the resulting curve will cover
		angle = 2 * rho;

		// calculate the radius of the resulting curve
		r = dxy / (2 * Math.sin(angle / 2));

		// calculate h from the given ratio of h to r
		h = r * heightRadiusRatio;

		// calculate the point that is oUpper to the line supporting the curve
		oUpperX = fromX + dx * 0.5 - dyu * (r - h);
		oUpperY = fromY + dy * 0.5 + dxu * (r - h);

		// calculate the start angle of the curve starting at fromX fromY
		double startAngle = Math.atan2(fromY - oUpperY, fromX - oUpperX);
		
		// plot origin oriented curve
		painter.ellipseMode(PApplet.CENTER);
		// The diameter is passed as 2r because CENTER mode expects width and height rather than
		// radii.
		painter.arc((float) oUpperX, (float) oUpperY, (float) (2 * r), (float) (2 * r), (float) startAngle,
				(float) (startAngle + angle));

		
		
		if (showArrow)
		{
			
			// calculate the end direction of the curve from the startAngle + angle, and subtract 0.5 PI to make it work
			double zoomLevel = drawer.getPainter().getZoomLevel();
			double arrowSize = baseArrowSize / zoomLevel;
			// Subtracting π/2 turns the radius angle at the end of the arc into its tangent. The
			// two edges are rotated by +15 and −15 degrees.
			double dxu_arrow = Math.cos(startAngle + angle - 0.5 * Math.PI) * arrowSize;
			double dyu_arrow = Math.sin(startAngle + angle - 0.5 * Math.PI) * arrowSize;

			// First arrow part
			double dx1_arrow = cos15 * dxu_arrow - sin15 * dyu_arrow;
			double dy1_arrow = sin15 * dxu_arrow + cos15 * dyu_arrow;

			// Second arrow part
			double dx2_arrow = cos15 * dxu_arrow + sin15 * dyu_arrow;
			double dy2_arrow = -sin15 * dxu_arrow + cos15 * dyu_arrow;

			// set arrow color to line color
			painter.fill(fillColor);

			// draw arrow
			painter.beginShape();
			painter.vertex((float) toX, (float) toY);
			painter.vertex((float) (toX + dx1_arrow), (float) (toY + dy1_arrow));
			painter.vertex((float) (toX + dx2_arrow), (float) (toY + dy2_arrow));
			painter.vertex((float) toX, (float) toY);
			painter.endShape();

			// turn filling off again
			painter.noFill();
		}
	}

	/*
	 * Draws the relation as an undirected curve without an arrow. The end points are ordered so that both directions
	 * of a relation between two zones result in the same curve.
	 */
	private void showCurvedConnection(ViaDrawer drawer, double fromX, double fromY, double toX, double toY,
			int fillColor, double strokeWidth)
	{
		// check if the line is flipped
		double x1 = toX, y1 = toY, x2 = fromX, y2 = fromY;
		// The end points are ordered by x, and then by y when x is equal, so that A→B and B→A
		// produce the identical curve.
		if (toX < fromX)
		{
			x1 = fromX;
			y1 = fromY;
			x2 = toX;
			y2 = toY;
		}
		else if (toX == fromX && toY > fromY)
		{
			x1 = fromX;
			y1 = fromY;
			x2 = toX;
			y2 = toY;
		}

		showDirectedCurveConnection(drawer, x1, y1, x2, y2, fillColor, strokeWidth, false);
	}

	// -------------------------------------------------------------------------
	// Interface QueryResult
	// -------------------------------------------------------------------------
	@Override
	public QueryResultSettingsPanel createSettingsPanel()
	{
		return new ODResultPanel(this);
	}

	@Override
	public String getName()
	{
		// The name is built from the zone's centre coordinates, so two zones with the same centre
		// get the same name.
		return "OD Aggregation Zone " + zone.getCenterX() + "/" + zone.getCenterY();
	}

	@Override
	public QueryObject getQueryObject()
	{
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects()
	{
		return null;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
		model.requestRedraw();
	}

	@Override
	public void saveStyle(Group style)
	{
		settings.saveStyle(style);
	}

	@Override
	public void loadStyle(Group style)
	{
		settings.loadStyle(style);
	}

	// -------------------------------------------------------------------------
	// Methods callable from UI
	// -------------------------------------------------------------------------
	float getCurrentTime()
	{
		return model.timeModel().getCurrentTime();
	}

	Attribute[] getChartAttributes()
	{
		final AttributesGroup colorGroup = layer.getDisplaySettingsData().chartColorGroup;
		final Map<String, Attribute> map = layer.getAggregationZoneAttributes().stream()
				.collect(Collectors.toMap(a -> a.getUUID(), a -> a));
		final Attribute[] colorAttributes = colorGroup.attributeSettings.stream().filter(a -> a.isSelected)
				.map(a -> map.get(a.uuid)).filter(a -> a != null).toArray(Attribute[]::new);
		return colorAttributes;
	}

}
