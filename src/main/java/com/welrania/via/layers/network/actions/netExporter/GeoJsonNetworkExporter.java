/*
 * Exports a network layer's nodes as GeoJSON points and its links as two-point lines or, when a
 * width attribute is set, as four-corner polygons, writing either one feature collection or
 * newline-delimited features. Callers set the target file and optional region through configure,
 * and may call setOptions and setConvertToWGS84, before writeNetwork reads these fields.
 * writeNetwork gathers the extra attributes to export, reprojects each coordinate, shifts links
 * sideways by the offset, fills a properties map per feature and passes each feature to the
 * writer, reporting progress for every node and link.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.geojson.GeoJsonFeatureCollectionWriter;
import com.welrania.utils.geojson.GeoJsonLWriter;
import com.welrania.utils.geojson.GeoJsonWriter;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.CapacityAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.FreespeedAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LengthAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LinkIdAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.NumberOfLanesAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.TransportModeAttribute;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NodeIdAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfInLinksAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfOutLinksAttribute;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.geom.Path2D;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.geojson.Feature;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.Point;
import org.geojson.Polygon;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.jts.geom.Coordinate;

/**
 * The node, link and line-per-feature choices are fixed at construction; every other setting is a
 * mutable field read only when writeNetwork runs.
 */
public class GeoJsonNetworkExporter implements NetworkFileExporter {

	private final NetworkLayerImpl layer;
	private final boolean includeNodes;
	private final boolean includeLinks;
	private final boolean newlineDelimited;
	/**
	 * True only after setConvertToWGS84 received a non-null system; writeNetwork then divides the
	 * sideways offset direction by 10000.
	 */
	private boolean useWgs84 = false;
	private String filename;
	/**
	 * Null means every node and link is exported; otherwise only those NetworkUtils reports as
	 * inside the region.
	 */
	private Path2D region;
	/**
	 * Starts as identity, so coordinates pass through unchanged unless setConvertToWGS84 installs
	 * a real transformation.
	 */
	private CoordinateTransformation ct = new IdentityTransformation();

	/**
	 * Sideways shift applied to both ends of each link, as a multiple of the link's unit normal;
	 * its sign also picks the side on which the width polygon grows.
	 */
	private int offset = 0;

	private boolean includeAttributes = false;
	private LinkAttribute widthAttribute = null;
	/**
	 * Held as Object and cast in writeNetwork to NumericFloatMapping or DiscreteFloatMapping to
	 * match whichever kind widthAttribute is, so the two must be of matching kinds.
	 */
	private Object widthMapping = null;


	public GeoJsonNetworkExporter(final NetworkLayerImpl layer, final boolean writeNodes, final boolean writeLinks, boolean newlineDelimited) {
		this.layer = layer;
		this.includeNodes = writeNodes;
		this.includeLinks = writeLinks;
		this.newlineDelimited = newlineDelimited;
	}


	@Override
	public String getFileFormatDescription() {
		String format = newlineDelimited ? " (.geojsonl)" : " (.geojson)";
		if (this.includeLinks && this.includeNodes) {
			return "Nodes and Links as GeoJSON" + format;
		} else if (this.includeLinks) {
			return "Links as GeoJSON" + format;
		} else if (this.includeNodes) {
			return "Nodes as GeoJSON" + format;
		}
		// Reached only when both flags are false.
		return "Nothing as GeoJSON" + format;
	}

	@Override
	public String[] getFileExtensions() {
		if (newlineDelimited) {
			return new String[] { "geojsonl", "geojsonl.gz", "geojsonl.zst" };
		} else {
			return new String[] { "geojson", "geojson.gz", "geojson.zst" };
		}
	}

	@Override
	public void configure(String filename, Path2D region) {
		this.filename = filename;
		this.region = region;
	}

	/**
	 * A non-null widthValueProvider switches link output from lines to polygons, and widthMapping
	 * turns each link's attribute value into a width factor.
	 */
	public void setOptions(int offset, boolean includeAttributes, LinkAttribute widthValueProvider, FloatMapping widthMapping) {
		this.offset = offset;
		this.includeAttributes = includeAttributes;
		this.widthAttribute = widthValueProvider;
		this.widthMapping = widthMapping;
	}

	/**
	 * Null restores the identity transformation and turns off the degree scaling of offsets;
	 * otherwise the target is EPSG:4326, WGS84 longitude and latitude.
	 */
	public void setConvertToWGS84(CoordinateReferenceSystem from) {
		if (from == null) {
			this.ct = new IdentityTransformation();
			this.useWgs84 = false;
		} else {
			CoordinateReferenceSystem to = CoordinateTransformationFactory.findCRS("EPSG:4326");
			this.ct = CoordinateTransformationFactory.getTransformation(from, to);
			this.useWgs84 = true;
		}
	}

	@Override
	public void writeNetwork(Network network, final ProgressListener progress) {
		// Every dynamic attribute value and width value is read at this one model time, so the
		// file is a snapshot of that moment.
		float time = this.layer.getModel().timeModel().getCurrentTime();
		Collection<NodeAttribute> nodeAttributes = new ArrayList<NodeAttribute>();
		Collection<LinkAttribute> linkAttributes = new ArrayList<LinkAttribute>();

		// Built-in attributes are left out: node and link ids are written under "id" directly, the
		// link loop writes length, capacity, lanes, modes and freespeed from Link getters itself,
		// and node in/out link counts are skipped as well.
		if (this.includeAttributes) {
			for (NodeAttribute nodeAttribute : this.layer.getNodeAttributes()) {
				if (nodeAttribute instanceof NodeIdAttribute) continue;
				if (nodeAttribute instanceof NumberOfInLinksAttribute) continue;
				if (nodeAttribute instanceof NumberOfOutLinksAttribute) continue;
				nodeAttributes.add(nodeAttribute);
			}
			for (LinkAttribute linkAttribute : this.layer.getLinkAttributes()) {
				if (linkAttribute instanceof TransportModeAttribute) continue;
				if (linkAttribute instanceof LinkIdAttribute) continue;
				if (linkAttribute instanceof LengthAttribute) continue;
				if (linkAttribute instanceof CapacityAttribute) continue;
				if (linkAttribute instanceof FreespeedAttribute) continue;
				if (linkAttribute instanceof NumberOfLanesAttribute) continue;
				linkAttributes.add(linkAttribute);
			}
		}

		// The stream is closed by try-with-resources; any exception while writing, checked or not,
		// is rethrown wrapped in UncheckedIOException.
		try (OutputStream out = IOUtils.getBufferedOutputStream(this.filename)) {
			GeoJsonWriter writer = this.newlineDelimited ? new GeoJsonLWriter(out) : new GeoJsonFeatureCollectionWriter(out);
			NumericLinkAttribute numericLinkWidth = null;
			DiscreteLinkAttribute discreteLinkWidth = null;
			NumericFloatMapping numericMapping = null;
			DiscreteFloatMapping discreteMapping = null;
			double networkLinkWidth = 0.0;
			double zoomLevel = 1.0;
			boolean writePolygons = false;
			boolean writePolylines = false;

			zoomLevel = this.layer.getModel().getView().getZoomLevel();
			// Polygons and lines exclude each other: a width attribute yields polygons only, its
			// absence lines only.
			writePolygons = this.widthAttribute != null;
			writePolylines = !writePolygons;

			if (writePolygons) {
				// If widthAttribute is neither numeric nor discrete, both pairs stay null and
				// every polygon gets width 0.
				if (this.widthAttribute instanceof NumericLinkAttribute) {
					numericLinkWidth = (NumericLinkAttribute) this.widthAttribute;
					numericMapping = (NumericFloatMapping) this.widthMapping;
				}
				if (this.widthAttribute instanceof DiscreteLinkAttribute) {
					discreteLinkWidth = (DiscreteLinkAttribute) this.widthAttribute;
					discreteMapping = (DiscreteFloatMapping) this.widthMapping;
				}
				// Converted once outside the link loop, since the layer's width slider applies to
				// all links alike.
				networkLinkWidth = NetworkUtils.convertSliderToStrokeWidth(this.layer.getLinkWidth());
			}

			Map<String, Object> attributes = new HashMap<>();
			// Disabled kinds become empty arrays, so their loops do nothing and the progress total
			// counts only what is exported.
			Node[] nodes = this.includeNodes ? network.getNodes() : new Node[0];
			Link[] links = this.includeLinks ? network.getLinks() : new Link[0];
			// The counter advances for each node and link whether or not it lies in the region, so
			// it ends exactly at max.
			int max = nodes.length + links.length;
			int current = 0;

			progress.statusUpdate(current, max);
			// One Coordinate receives every reprojection result, so its values must be copied out
			// before the next reproject call, as the link loop does.
			Coordinate c = new Coordinate();
			for (Node node : nodes) {
				if (this.region == null || NetworkUtils.nodeInRegion(node, this.region)) {
					double x1 = node.getX();
					double y1 = node.getY();
					this.ct.reproject(x1, y1, c);

					attributes.clear();
					attributes.put("id", node.getId().toString());
					for (NodeAttribute nodeAttribute : nodeAttributes) {
						if (nodeAttribute instanceof DiscreteNodeAttribute) {
							attributes.put(nodeAttribute.getName(), ((DiscreteNodeAttribute) nodeAttribute).getValue(node.getId(), time));
						} else if (nodeAttribute instanceof NumericNodeAttribute) {
							attributes.put(nodeAttribute.getName(), ((NumericNodeAttribute) nodeAttribute).getValue(node.getId(), time));
						}
					}

					Feature feature = new Feature();
					feature.setId(node.getId().toString());
					feature.setProperties(attributes);
					feature.setGeometry(new Point(c.x, c.y));
					writer.addFeature(feature);
				}
				current++;
				progress.statusUpdate(current, max);
			}

			for (Link link : links) {
				if (this.region == null || NetworkUtils.linkInRegion(link, this.region)) {

					double x1 = link.getFromNode().getX();
					double y1 = link.getFromNode().getY();
					this.ct.reproject(x1, y1, c);
					x1 = c.x;
					y1 = c.y;

					double x2 = link.getToNode().getX();
					double y2 = link.getToNode().getY();
					this.ct.reproject(x2, y2, c);
					x2 = c.x;
					y2 = c.y;

					double dOffsetX = 0.0;
					double dOffsetY = 0.0;
					// offsetSign keeps only the direction of the offset, so the polygon width
					// extends on the same side the link was shifted to.
					boolean negativeOffset = this.offset < 0;
					double offsetSign = negativeOffset ? -1.0 : 1.0;
					float dx = (float) (x2 - x1);
					float dy = (float) (y2 - y1);
					// The normal is the link direction turned a quarter clockwise and normalised:
					// from (0,0) to (3,4), len is 5 and the normal (0.8, -0.6), so offset 2 moves
					// both ends by (1.6, -1.2). A zero-length link keeps a zero normal, gets no
					// shift and yields a flat polygon.
					if (dx != 0.0f || dy != 0.0f) {
						double len = Math.sqrt(dx * dx + dy * dy);
						dOffsetX = dy / len;
						dOffsetY = -dx / len;
						if (this.useWgs84) {
							dOffsetX = dOffsetX / 10000.0;
							dOffsetY = dOffsetY / 10000.0;
						}
						x1 += this.offset * dOffsetX;
						y1 += this.offset * dOffsetY;
						x2 += this.offset * dOffsetX;
						y2 += this.offset * dOffsetY;
					}

					// Core link fields go in under fixed keys before the layer attributes, so a
					// layer attribute with one of those names replaces the core value.
					attributes.clear();
					attributes.put("id", link.getId().toString());
					attributes.put("from", link.getFromNode().getId().toString());
					attributes.put("to", link.getToNode().getId().toString());
					attributes.put("length", link.getLength());
					attributes.put("capacity", link.getCapacity());
					attributes.put("lanes", link.getNumberOfLanes());
					attributes.put("modes", link.getModes());
					attributes.put("freespeed", link.getFreespeed());
					for (LinkAttribute linkAttribute : linkAttributes) {
						if (linkAttribute instanceof DiscreteLinkAttribute) {
							attributes.put(linkAttribute.getName(), ((DiscreteLinkAttribute) linkAttribute).getValue(link.getId(), time));
						} else if (linkAttribute instanceof NumericLinkAttribute) {
							attributes.put(linkAttribute.getName(), ((NumericLinkAttribute) linkAttribute).getValue(link.getId(), time));
						}
					}

					Feature feature = new Feature();
					feature.setId(link.getId().toString());
					feature.setProperties(attributes);
					if (writePolylines) {
						// Both ends are rounded to seven decimal places by precision.
						LngLatAlt[] coordinates = new LngLatAlt[] { new LngLatAlt(precision(x1, 7), precision(y1, 7)), new LngLatAlt(precision(x2, 7), precision(y2, 7)) };
						feature.setGeometry(new LineString(coordinates));
					}
					if (writePolygons) {
						// Stays 0 when no width attribute of either kind was resolved.
						double width = 0.0;
						if (numericLinkWidth != null) {
							double value = numericLinkWidth.getValue(link.getId(), time);
							width = numericMapping.getValue(value);
						}
						if (discreteLinkWidth != null) {
							String value = discreteLinkWidth.getValue(link.getId(), time);
							width = discreteMapping.getValue(value);
						}
						// Example: a mapped value of 2 with stroke width 4 at zoom level 2 gives 2
						// * (4 / 2) = 4 units, laid along the normal from the shifted centreline.
						width = width * (networkLinkWidth / zoomLevel);
						double x3 = x1 + width * dOffsetX * offsetSign;
						double y3 = y1 + width * dOffsetY * offsetSign;
						double x4 = x2 + width * dOffsetX * offsetSign;
						double y4 = y2 + width * dOffsetY * offsetSign;
						LngLatAlt[] coordinates;
						// Vertex order changes with the side so both rings run counterclockwise in
						// y-up coordinates, the exterior ring direction the GeoJSON specification
						// asks for: for an eastward link with positive offset the ring goes down,
						// east, up, then back west; with negative offset it goes east, up, west,
						// then down.
						if (negativeOffset) {
							coordinates = new LngLatAlt[] { new LngLatAlt(precision(x1, 7), precision(y1, 7)), new LngLatAlt(precision(x2, 7), precision(y2, 7)),
									new LngLatAlt(precision(x4, 7), precision(y4, 7)), new LngLatAlt(precision(x3, 7), precision(y3, 7)), new LngLatAlt(precision(x1, 7), precision(y1, 7)) };
						} else {
							coordinates = new LngLatAlt[] { new LngLatAlt(precision(x1, 7), precision(y1, 7)), new LngLatAlt(precision(x3, 7), precision(y3, 7)),
									new LngLatAlt(precision(x4, 7), precision(y4, 7)), new LngLatAlt(precision(x2, 7), precision(y2, 7)), new LngLatAlt(precision(x1, 7), precision(y1, 7)) };
						}
						feature.setGeometry(new Polygon(coordinates));
					}
					writer.addFeature(feature);
				}
				current++;
				progress.statusUpdate(current, max);
			}

			// Sent before write and close, whose duration is not covered by max.
			progress.statusUpdate(-1.0, -1.0); // indefinite progress
			writer.write();
			writer.close();
		} catch (Exception e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Rounds half up to the given decimal places via Math.round: precision(8.12345678, 7) scales
	 * to 81234567.8, rounds to 81234568 and returns 8.1234568.
	 */
	private static double precision(double x, int digits) {
		double d = Math.pow(10.0, digits);
		return Math.round(x * d) / d;
	}
}
