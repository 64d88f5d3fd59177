/*
 * Exports network links to a shape file: as two-point polylines, or, when a width attribute is
 * set, as four-cornered polygons whose width comes from that attribute's value passed through a
 * float mapping. configure sets the file name and optional region, and setOptions sets the
 * sideways offset, the extra attribute columns and the width source; both must be called before
 * writeNetwork. writeNetwork builds the column schema with unique names of at most ten characters
 * and picks one feature creator. It then shifts each link inside the region sideways by the
 * offset, fills its attribute values and adds one feature, and writes the file at the end.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.geotools.PolygonFeatureCreator;
import com.welrania.utils.geotools.PolylineFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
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
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;

public class ShapeLinksExporter implements NetworkFileExporter {

    private static final Logger log = LogManager.getLogger(ShapeLinksExporter.class);

    private final NetworkLayerImpl layer;
    /**
     * Stays null until configure is called, so writeNetwork needs configure first.
     */
    private String filename = null;
    /**
     * A null region exports every link; otherwise only links that NetworkUtils.linkInRegion
     * accepts.
     */
    private Path2D region;
    /**
     * Distance in map units that each link is moved perpendicular to its direction; the sign picks
     * the side.
     */
    private int offset = 0;
    private boolean includeAttributes = false;
    /**
     * When null, links are written as polylines; when set, as polygons whose width comes from this
     * attribute.
     */
    private LinkAttribute widthAttribute = null;
    /**
     * Kept as Object and cast in writeNetwork to NumericFloatMapping or DiscreteFloatMapping,
     * matching the kind of widthAttribute.
     */
    private Object widthMapping = null;

    public ShapeLinksExporter(NetworkLayerImpl layer) {
        this.layer = layer;
    }

    @Override
    public String getFileFormatDescription() {
        return "Links as ESRI Shape File";
    }

    @Override
    public String[] getFileExtensions() {
        return new String[] { "shp" };
    }

    @Override
    public void configure(String filename, Path2D region) {
        this.filename = filename;
        this.region = region;
    }

    public void setOptions(int offset, boolean includeAttributes, LinkAttribute widthValueProvider,
            FloatMapping widthMapping)
    {
        this.offset = offset;
        this.includeAttributes = includeAttributes;
        this.widthAttribute = widthValueProvider;
        this.widthMapping = widthMapping;
    }

    @Override
    public void writeNetwork(Network network, ProgressListener progress) {

        // Every attribute value, including the width attribute, is read at this one model time, so
        // the file shows the network's current state.
        float time = layer.getModel().timeModel().getCurrentTime();
        Collection<LinkAttribute> linkAttributes = new ArrayList<LinkAttribute>();
        if (includeAttributes) {
            for (LinkAttribute linkAttribute : layer.getLinkAttributes()) {
                // These built-in attributes are left out because their values are already written
                // to the fixed columns LENGTH, CAPACITY, LANES, MODES, FRSPEED and ID.
                if (!(linkAttribute instanceof TransportModeAttribute) &&
                        !(linkAttribute instanceof LinkIdAttribute) &&
                        !(linkAttribute instanceof LengthAttribute) &&
                        !(linkAttribute instanceof CapacityAttribute) &&
                        !(linkAttribute instanceof FreespeedAttribute) &&
                        !(linkAttribute instanceof NumberOfLanesAttribute))
                {
                    linkAttributes.add(linkAttribute);
                }
            }
        }

        // searching for unique name for each attribute
        try {
            // attributeNames maps each attribute name to its shape column name; the LinkedHashMap
            // keeps the columns in insertion order, with the fixed columns first.
            Map<String, String> attributeNames = new HashMap<String, String>();
            Map<String, Class<?>> attributeTypes = new LinkedHashMap<String, Class<?>>();
            attributeTypes.put("ID", String.class);
            attributeTypes.put("FROM", String.class);
            attributeTypes.put("TO", String.class);
            attributeTypes.put("LENGTH", Double.class);
            attributeTypes.put("CAPACITY", Double.class);
            attributeTypes.put("LANES", Double.class);
            attributeTypes.put("MODES", String.class);
            attributeTypes.put("FRSPEED", Double.class);
            // Reserving the fixed names first means an added attribute with a clashing name gets a
            // numbered variant instead.
            insertUniqueName(attributeNames, "ID");
            insertUniqueName(attributeNames, "FROM");
            insertUniqueName(attributeNames, "TO");
            insertUniqueName(attributeNames, "LENGTH");
            insertUniqueName(attributeNames, "CAPACITY");
            insertUniqueName(attributeNames, "LANES");
            insertUniqueName(attributeNames, "MODES");
            insertUniqueName(attributeNames, "FRSPEED");
            for (LinkAttribute linkAttribute : linkAttributes) {
                if (linkAttribute instanceof DiscreteLinkAttribute) {
                    String shpAttrName = insertUniqueName(attributeNames, linkAttribute.getName());
                    attributeTypes.put(shpAttrName, String.class);
                } else if (linkAttribute instanceof NumericLinkAttribute) {
                    String shpAttrName = insertUniqueName(attributeNames, linkAttribute.getName());
                    attributeTypes.put(shpAttrName, Double.class);
                } else {
                    log.warn("Unexpected LinkValueProvider type was found: "
                            + linkAttribute.getClass().toString() + ". Ignoring it!");
                }
            }

            PolylineFeatureCreator polylineCreator = null;
            PolygonFeatureCreator polygonCreator = null;
            ShapeFileWriter writer = null;
            NumericLinkAttribute numericLinkWidth = null;
            DiscreteLinkAttribute discreteLinkWidth = null;
            NumericFloatMapping numericMapping = null;
            DiscreteFloatMapping discreteMapping = null;
            double networkLinkWidth = 0;
            double zoomLevel = layer.getModel().getView().getZoomLevel();

            // Exactly one of polylineCreator and polygonCreator is non-null, and the per-link code
            // uses that to decide which kind of feature to add.
            if (widthAttribute != null) {
                polygonCreator = new PolygonFeatureCreator.Builder().setAttributes(attributeTypes).create();
                writer = new ShapeFileWriter(filename, polygonCreator.getFeatureType());
                if (widthAttribute instanceof NumericLinkAttribute) {
                    numericLinkWidth = (NumericLinkAttribute) widthAttribute;
                    numericMapping = (NumericFloatMapping) widthMapping;
                }
                if (widthAttribute instanceof DiscreteLinkAttribute) {
                    discreteLinkWidth = (DiscreteLinkAttribute) widthAttribute;
                    discreteMapping = (DiscreteFloatMapping) widthMapping;
                }
                // The layer's slider setting becomes a stroke width, which is later divided by the
                // zoom level to give map units.
                networkLinkWidth = NetworkUtils.convertSliderToStrokeWidth(layer.getLinkWidth());
            } else {
                polylineCreator = new PolylineFeatureCreator.Builder().setAttributes(attributeTypes).create();
                writer = new ShapeFileWriter(filename, polylineCreator.getFeatureType());
            }

            Map<String, Object> attributes = new HashMap<String, Object>();
            Link[] links = network.getLinks();
            final int max = links.length;
            int current = 0;
            progress.statusUpdate(current, max);
            for (Link link : links) {
                // Links outside the region are skipped, but progress still counts them, so the
                // count reaches max.
                if (region == null || NetworkUtils.linkInRegion(link, region)) {
                    double x1 = link.getFromNode().getX();
                    double y1 = link.getFromNode().getY();
                    double x2 = link.getToNode().getX();
                    double y2 = link.getToNode().getY();
                    double dOffsetX = 0;
                    double dOffsetY = 0;
                    // Zero offset counts as positive, so polygons then extend to the same side as
                    // a positive offset.
                    boolean negativeOffset = offset < 0;
                    double offsetSign = negativeOffset ? -1 : 1;
                    float dx = (float) (x2 - x1);
                    float dy = (float) (y2 - y1);
                    // The perpendicular unit vector is (dy, -dx)/len. Example: a link from (0,0)
                    // to (10,0) with offset 3 gives (0,-1), so both ends move to y = -3. A
                    // zero-length link keeps a zero vector, so it is not shifted and its polygon
                    // has no width.
                    if (dx != 0 || dy != 0) {
                        double len = Math.sqrt(dx * dx + dy * dy);
                        dOffsetX = dy / len;
                        dOffsetY = -dx / len;
                        x1 += offset * dOffsetX;
                        y1 += offset * dOffsetY;
                        x2 += offset * dOffsetX;
                        y2 += offset * dOffsetY;
                    }

                    // One map is reused for every link, so it is cleared to drop the previous
                    // link's values.
                    attributes.clear();
                    attributes.put("ID", link.getId().toString());
                    attributes.put("FROM", link.getFromNode().getId().toString());
                    attributes.put("TO", link.getToNode().getId().toString());
                    attributes.put("LENGTH", link.getLength());
                    attributes.put("CAPACITY", link.getCapacity());
                    attributes.put("LANES", link.getNumberOfLanes());
                    attributes.put("MODES", link.getModes());
                    attributes.put("FRSPEED", link.getFreespeed());

                    // add link attributes
                    for (LinkAttribute linkAttribute : linkAttributes) {
                        if (linkAttribute instanceof DiscreteLinkAttribute) {
                            attributes.put(attributeNames.get(linkAttribute.getName()),
                                    ((DiscreteLinkAttribute) linkAttribute).getValue(link.getId(), time));

                        } else if (linkAttribute instanceof NumericLinkAttribute) {
                            attributes.put(attributeNames.get(linkAttribute.getName()),
                                    ((NumericLinkAttribute) linkAttribute).getValue(link.getId(), time));
                        }
                    }

                    if (polylineCreator != null) {
                        Coordinate[] coordinates = new Coordinate[] {
                                new Coordinate(x1, y1), new Coordinate(x2, y2) };
                        writer.addFeature(polylineCreator.createPolyline(coordinates, attributes,
                                link.getId().toString()));
                    }

                    // Worked example: a mapped value of 4, a stroke width of 2 and zoom level 8
                    // give a width of 4 * 2 / 8 = 1 map unit.
                    if (polygonCreator != null) {
                        double width = 0;
                        if (numericLinkWidth != null) {
                            double value = numericLinkWidth.getValue(link.getId(), time);
                            width = numericMapping.getValue(value);
                        }
                        if (discreteLinkWidth != null) {
                            String value = discreteLinkWidth.getValue(link.getId(), time);
                            width = discreteMapping.getValue(value);
                        }
                        width *= networkLinkWidth / zoomLevel;
                        // The outer corners are the shifted ends moved another width along the
                        // same perpendicular, so the polygon grows away from the original line, on
                        // the side of the offset.
                        final double x3 = x1 + width * dOffsetX * offsetSign;
                        final double y3 = y1 + width * dOffsetY * offsetSign;
                        final double x4 = x2 + width * dOffsetX * offsetSign;
                        final double y4 = y2 + width * dOffsetY * offsetSign;
                        // The ring runs along the link and back along the outer edge, and repeats
                        // the first point to close the polygon.
                        Coordinate[] coordinates = new Coordinate[] { new Coordinate(x1, y1),
                                new Coordinate(x2, y2), new Coordinate(x4, y4), new Coordinate(x3, y3),
                                new Coordinate(x1, y1) };
                        writer.addFeature(polygonCreator.createPolygon(coordinates, attributes,
                                link.getId().toString()));
                    }
                }
                progress.statusUpdate(++current, max);
            }
            // The -1 values tell the listener that the link loop is done before the file is
            // written.
            progress.statusUpdate(-1.0, -1.0);
            writer.write();
        } catch (IOException e) {
            // I/O failures come back as an unchecked exception, because writeNetwork declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    // shortens the name to at most 10 characters and appends a number until it is unique
    private static String insertUniqueName(Map<String, String> mappings, String name) {
        // Names of ten characters or fewer are tried unchanged; longer names are cut to ten, the
        // dBase field name limit of shape files.
        String shortName = name;
        if (shortName.length() > 10) {
            shortName = name.substring(0, 10);
        }
        int index = 1;
        String idx;
        int idxLength;
        // Suffixes start at 2 and the name is cut further to fit the suffix. Example:
        // "CAPACITY_PEAK" becomes "CAPACITY_P"; if that is taken, it becomes "CAPACITY_2", then
        // "CAPACITY_3", and so on.
        while (mappings.containsValue(shortName)) {
            idx = Integer.toString(++index);
            idxLength = idx.length();
            shortName = name.substring(0, Math.min(name.length(), 10 - idxLength)) + idx;
        }
        // Stores the mapping so writeNetwork can find the column name from the attribute name.
        mappings.put(name, shortName);
        return shortName;
    }
}
