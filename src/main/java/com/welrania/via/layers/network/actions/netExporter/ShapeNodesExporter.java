/*
 * Exports network nodes as points in a shape file that has a single ID column holding each node's
 * id. configure sets the file name and optional region before writeNetwork is called. writeNetwork
 * builds the point feature type, then adds one feature per node inside the region, or per node
 * when the region is null. It reports progress for every node and writes the file at the end.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.geotools.PointFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkUtils;

import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;

public class ShapeNodesExporter implements NetworkFileExporter {

    private String filename = null;
    /**
     * Null means every node is exported; otherwise only nodes that NetworkUtils.nodeInRegion
     * accepts.
     */
    private Path2D region = null;

    @Override
    public String getFileFormatDescription() {
        return "Nodes as ESRI Shape File";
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

    @Override
    public void writeNetwork(Network network, ProgressListener progress) {
        try {
            Map<String, Class<?>> attributeTypes = new LinkedHashMap<String, Class<?>>();
            attributeTypes.put("ID", String.class);
            PointFeatureCreator creator = new PointFeatureCreator.Builder().setAttributes(attributeTypes).create();
            ShapeFileWriter writer = new ShapeFileWriter(filename, creator.getFeatureType());

            // One map is reused and cleared for each node.
            Map<String, Object> attributes = new HashMap<String, Object>();
            Node[] nodes = network.getNodes();
            final int max = nodes.length;
            int current = 0;
            progress.statusUpdate(current, max);
            for (Node node : nodes) {
                if (region == null || NetworkUtils.nodeInRegion(node, region)) {
                    Coordinate coordinate = new Coordinate(node.getX(), node.getY());
                    attributes.clear();
                    attributes.put("ID", node.getId().toString());
                    writer.addFeature(creator.createPoint(coordinate, attributes, node.getId().toString()));
                }
                // Progress counts skipped nodes too, so it always reaches max.
                progress.statusUpdate(++current, max);
            }
            // The -1 values mark the node loop as finished before the file is written.
            progress.statusUpdate(-1.0, -1.0);
            writer.write();
        } catch (IOException e) {
            // I/O failures come back as an unchecked exception, because writeNetwork declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
