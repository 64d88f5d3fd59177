/*
 * Loads vector features from GeoJSON, line-delimited GeoJSON, shapefile or GeoPackage files into a
 * shared Shapes collection. Each feature's geometry becomes packed float coordinate arrays, and
 * its properties become name/value attribute pairs. load and reload hand a ShapeCreator to a
 * background worker. Holding loadLock, the worker resets the shapes, picks a reader by file
 * ending, and fills a fresh LoaderContext with the layer choice, coordinate transformation,
 * charset, detected shape type and attribute columns. When it finishes, it publishes columns and
 * type, updates the settings panel and model, bumps the data version, and registers a point data
 * provider for point data. Saved data goes through the versioned ShapesIO readers and writer.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.NamedObject;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.geojson.GeoJsonFeatureCollectionReader;
import com.welrania.utils.geojson.GeoJsonLReader;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.geotools.ShapeFileReader;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;
import org.geotools.api.data.SimpleFeatureReader;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Dataset backed by one file whose content is the shapes collection. The settings panel exists
 * only when a model is given, and it is dropped again when stored data is read back.
 */
public class ShapeFileDataset extends FileBasedDataset {

    private static final Logger log = LogManager.getLogger(ShapeFileDataset.class);
    /**
     * Shared zero-length array given to features without geometry, so such shapes still carry a
     * non-null coordinate array.
     */
    private static final Shape.Coordinates[] EMPTY_COORDINATES = new Shape.Coordinates[0];
    /**
     * Null when there is no model or after getDataReader recognised a stored version. The code
     * here checks it for null before use, and LoaderContext then falls back to defaults.
     */
    private SettingsPanel settingsPanel = null;
    private final ViaModel model;
    private final Shapes shapes = new Shapes();
    /**
     * Held by each ShapeCreator for its whole load, so overlapping load and reload runs fill the
     * shapes one after the other instead of interleaving resets and adds.
     */
    private final Object loadLock = new Object();
    /**
     * Starts at -1 and is incremented at the end of each completed load, so the first finished
     * load reports 0.
     */
    private int version = -1;
    /**
     * Set together with rasterDataProviderRegistered on the first POINT load; remove() uses that
     * flag to unregister it.
     */
    ShapePointDataProvider shapePointDataProvider = null;
    private boolean rasterDataProviderRegistered = false;
    
    /**
     * A null model is allowed: then no settings panel is built, no redraw or extent update is
     * requested, and no point data provider is registered.
     */
    public ShapeFileDataset(String filename, ViaModel model) {
        super(filename);
        this.model = model;
        if(model != null) {
            settingsPanel = new SettingsPanel(model, this);
        }
    }

    /**
     * Starts loading the shapes.
     */
    @Override
    public void load() {
    	createShapes();
    }

    /**
     * Sets the name of the shapes and loads them in the background.
     */
    private void createShapes() {
        // Keeps only the part after the last separator, after turning platform separators into
        // '/'. For example, on a system using backslashes, C:\data\roads.shp gives roads.shp. A
        // name with no separator is kept whole, because lastIndexOf returns -1 and -1 + 1 is 0.
        String name = filename.substring(filename.replace(File.separatorChar, '/').lastIndexOf('/') + 1);
        
        shapes.setName(name);

        // Returns at once; the shapes are filled later on the worker thread, so they are not ready
        // when load() returns.
        ViaBackgroundWorker.runIndependentInBackground(new ShapeCreator(this));

    }
    
    @Override
    public void remove() {
    	super.remove();
        if(settingsPanel != null) {
            settingsPanel.dispose();
        }
        // Unregistering only when the flag is set keeps remove() harmless when no provider was
        // registered, and clearing the flag lets a later POINT load register a new one.
        if(rasterDataProviderRegistered) {
            model.registry().remove(shapePointDataProvider);
            rasterDataProviderRegistered = false;
        }
    }
    
    @Override
    public DataWriter getDataWriter() {
        // Always writes format 4, so data saved from this dataset is read back through
        // getReader_v4.
        return ShapesIO.getWriter_v4(shapes);
    }

    /**
     * For stored versions 1 to 4 the shapes come from the saved data and the settings panel is
     * discarded, so any later reload uses the LoaderContext defaults. Other versions go to the
     * base class.
     */
    @Override
    public DataReader getDataReader(long writerVersion) {
        if(writerVersion == 1) {
            settingsPanel = null;
            return ShapesIO.getReader_v1(shapes);
        }
        if(writerVersion == 2) {
            settingsPanel = null;
            return ShapesIO.getReader_v2(shapes);
        }
        if(writerVersion == 3) {
            settingsPanel = null;
            return ShapesIO.getReader_v3(shapes);
        }
        if(writerVersion == 4) {
            settingsPanel = null;
            return ShapesIO.getReader_v4(shapes);
        }
        return super.getDataReader(writerVersion);
    }

    /**
     * Maps the default geometry to the dataset type. A plain LineString counts as
     * MULTI_LINESTRING, so single and multi lines share one type. For null or other geometries it
     * logs an error and returns null.
     */
    private static Shape.ShapeType detectType(SimpleFeature f) {
        Object g = f.getDefaultGeometry();
        if(g instanceof Polygon) {
            return Shape.ShapeType.POLYGON;
        } else if(g instanceof MultiPolygon) {
            return Shape.ShapeType.MULTI_POLYGON;
        } else if(g instanceof LineString) {
            return Shape.ShapeType.MULTI_LINESTRING;
        } else if(g instanceof MultiLineString) {
            return Shape.ShapeType.MULTI_LINESTRING;
        } else if(g instanceof Point) {
            return Shape.ShapeType.POINT;
        } else if(g instanceof MultiPoint) {
            return Shape.ShapeType.MULTI_POINT;
        }
        log.error("Unsupported shape-type: " + (g == null ? "null" : g.getClass().getCanonicalName()));
        return null;
    }

    /**
     * Fills s from a JTS geometry, passing each point through the context's transformation. Each
     * Coordinates entry holds one ring, line or point set as x,y floats; for multipolygons the
     * separators give the index of each polygon's first ring.
     */
    private void convert(SimpleFeature f, Shape s, LoaderContext ctx) {
        Object geometry = f.getDefaultGeometry();

        if(geometry instanceof Polygon) {
            // The polygon's points, from all of its rings, go into one coordinate array, and no
            // separators are set.
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            Coordinate[] coordinates = ((Polygon) geometry).getCoordinates();
            // Two floats per point: x at even and y at odd index.
            float[] xys = new float[coordinates.length * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(coordinates, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry instanceof MultiPolygon) {
            MultiPolygon mp = (MultiPolygon) geometry;
            int cnt = 0;
            // count number of rings:
            int[] separators = new int[mp.getNumGeometries()];
            for(int i=0; i<mp.getNumGeometries(); i++) {
                separators[i] = cnt;
                cnt++; // exterior
                Polygon p = (Polygon) mp.getGeometryN(i);
                cnt += p.getNumInteriorRing(); // interior
            }

            // now set coordinates:
            Shape.Coordinates[] cs = new Shape.Coordinates[cnt];
            // Second pass fills rings in the order the first pass counted them, each exterior
            // followed by its holes; with the example above, cs is exterior 0, hole 0, exterior 1.
            int idx = 0;
            for(int i=0; i<mp.getNumGeometries(); i++) {
                Polygon p = (Polygon) mp.getGeometryN(i);

                LineString ex = p.getExteriorRing();
                Shape.Coordinates csi = new Shape.Coordinates();
                cs[idx] = csi;
                Coordinate[] coordinates = ex.getCoordinates();
                float[] xys = new float[coordinates.length * 2];
                csi.setCoordinates(xys);
                convertCoordinates(coordinates, xys, ctx);
                idx++;

                for(int j=0; j<p.getNumInteriorRing(); j++) {
                    LineString in = p.getInteriorRingN(j);
                    csi = new Shape.Coordinates();
                    cs[idx] = csi;
                    coordinates = in.getCoordinates();
                    xys = new float[coordinates.length * 2];
                    csi.setCoordinates(xys);
                    convertCoordinates(coordinates, xys, ctx);
                    idx++;
                }
            }

            s.setCoordinates(cs);
            s.setSeparators(separators);
        } else if(geometry instanceof MultiLineString) {
            // Each part line becomes its own coordinate array, with no separators.
            Shape.Coordinates[] cs = new Shape.Coordinates[((MultiLineString) geometry).getNumGeometries()];
            for(int i=0; i<cs.length; i++) {
                Shape.Coordinates csi = new Shape.Coordinates();
                cs[i] = csi;
                Coordinate[] coordinates = ((MultiLineString) geometry).getGeometryN(i).getCoordinates();
                float[] xys = new float[coordinates.length * 2];
                csi.setCoordinates(xys);
                convertCoordinates(coordinates, xys, ctx);
            }
            s.setCoordinates(cs);
        } else if(geometry instanceof LineString) {
            LineString ls = (LineString) geometry;
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            Coordinate[] coordinates = ls.getCoordinates();
            float[] xys = new float[coordinates.length * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(coordinates, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry instanceof Point) {
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            Coordinate[] coordinates = ((Point) geometry).getCoordinates();
            float[] xys = new float[coordinates.length * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(coordinates, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry instanceof MultiPoint) {
            // All points of a MultiPoint share one array, unlike the parts of a multi-line.
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            Coordinate[] coordinates = ((MultiPoint) geometry).getCoordinates();
            float[] xys = new float[coordinates.length * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(coordinates, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry == null) {
            // ignore
            s.setCoordinates(EMPTY_COORDINATES);
        } else {
            // e.g. GeometryCollection not supported
            log.warn("unsupported geometry: " + geometry);
        }

    }

    /**
     * GeoJSON counterpart of the JTS converter, producing the same layout from longitude/latitude
     * lists. A single Polygon is split into rings with separators {0}, matching the MULTI_POLYGON
     * type loadFeature gives it. The unchecked get(0) requires each polygon to have at least its
     * exterior ring.
     */
    private void convert(Feature f, Shape s, LoaderContext ctx) {
        GeoJsonObject geometry = f.getGeometry();
        if(geometry instanceof org.geojson.Polygon) {
            List<List<LngLatAlt>> polygon = ((org.geojson.Polygon) geometry).getCoordinates();
            List<LngLatAlt> exteriorRing = polygon.get(0);
            int interiorRingsCount = polygon.size()-1;

            Shape.Coordinates[] cs = new Shape.Coordinates[polygon.size()];

            // exterior:
            Shape.Coordinates extRing = new Shape.Coordinates();
            cs[0] = extRing;
            float[] xys = new float[exteriorRing.size() * 2];
            extRing.setCoordinates(xys);
            convertCoordinates(exteriorRing, xys, ctx);
            int idx = 1;
            // interior:
            for(int j=0; j<interiorRingsCount; j++) {
                List<LngLatAlt> in = polygon.get(j + 1);
                Shape.Coordinates intRing = new Shape.Coordinates();
                cs[idx] = intRing;
                xys = new float[in.size() * 2];
                intRing.setCoordinates(xys);
                convertCoordinates(in, xys, ctx);
                idx++;
            }

            s.setCoordinates(cs);
            s.setSeparators(new int[] { 0 });

        } else if(geometry instanceof org.geojson.MultiPolygon) {
        	org.geojson.MultiPolygon mp = (org.geojson.MultiPolygon) geometry;
            List<List<List<LngLatAlt>>> coordinates = mp.getCoordinates();
            int cnt = 0;
            // count number of rings:
            int numGeometries = coordinates.size();
            // Same two-pass scheme as the JTS multipolygon: polygon i begins at ring
            // separators[i]. For example, polygons with 3 and 1 rings give separators {0, 3} and 4
            // rings in total.
            int[] separators = new int[numGeometries];
            for(int i=0; i<numGeometries; i++) {
                separators[i] = cnt;
                cnt++; // exterior
                List<List<LngLatAlt>> polygon = coordinates.get(i);
                int interiorRingsCount = polygon.size()-1;
                cnt += interiorRingsCount; // interior
            }

            // now set coordinates:
            Shape.Coordinates[] cs = new Shape.Coordinates[cnt];
            int idx = 0;
            for(int i=0; i<numGeometries; i++) {
                List<List<LngLatAlt>> polygon = coordinates.get(i);
                int interiorRingsCount = polygon.size()-1;
                List<LngLatAlt> ex = polygon.get(0);
                Shape.Coordinates csi = new Shape.Coordinates();
                cs[idx] = csi;
                float[] xys = new float[ex.size() * 2];
                csi.setCoordinates(xys);
                convertCoordinates(ex, xys, ctx);
                idx++;

                for(int j=0; j<interiorRingsCount; j++) {
                    List<LngLatAlt> in = polygon.get(j+1);
                    csi = new Shape.Coordinates();
                    cs[idx] = csi;
                    xys = new float[in.size() * 2];
                    csi.setCoordinates(xys);
                    convertCoordinates(in, xys, ctx);
                    idx++;
                }
            }

            s.setCoordinates(cs);
            s.setSeparators(separators);
        } else if(geometry instanceof org.geojson.MultiLineString) {
            org.geojson.MultiLineString mls = (org.geojson.MultiLineString) geometry;
            List<List<LngLatAlt>> coordinates = mls.getCoordinates();
            int numGeometries = coordinates.size();
            Shape.Coordinates[] cs = new Shape.Coordinates[numGeometries];
            for(int i=0; i<cs.length; i++) {
                Shape.Coordinates csi = new Shape.Coordinates();
                cs[i] = csi;
                List<LngLatAlt> linestring = coordinates.get(i);
                float[] xys = new float[linestring.size() * 2];
                csi.setCoordinates(xys);
                convertCoordinates(linestring, xys, ctx);
            }
            s.setCoordinates(cs);
        } else if(geometry instanceof org.geojson.LineString) {
            org.geojson.LineString ls = (org.geojson.LineString) geometry;
            List<LngLatAlt> linestring = ls.getCoordinates();
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            float[] xys = new float[linestring.size() * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(linestring, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry instanceof org.geojson.Point) {
        	org.geojson.Point point = (org.geojson.Point) geometry;
            LngLatAlt coordinates = point.getCoordinates();
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            // A point has one position, so the array holds two floats, and it goes through the
            // list converter as a one-element list.
            float[] xys = new float[2];
            cs0.setCoordinates(xys);
            convertCoordinates(Collections.singletonList(coordinates), xys, ctx);
            
            s.setCoordinates(cs);
        } else if(geometry instanceof org.geojson.MultiPoint) {
        	org.geojson.MultiPoint multipoint = (org.geojson.MultiPoint) geometry;
            List<LngLatAlt> points = multipoint.getCoordinates();
            Shape.Coordinates[] cs = new Shape.Coordinates[1];
            Shape.Coordinates cs0 = new Shape.Coordinates();
            cs[0] = cs0;
            float[] xys = new float[points.size() * 2];
            cs0.setCoordinates(xys);
            convertCoordinates(points, xys, ctx);
            s.setCoordinates(cs);
        } else if(geometry == null) {
            // ignore
            s.setCoordinates(EMPTY_COORDINATES);
        } else {
            // e.g. GeometryCollection not supported
            log.warn("unsupported geometry: " + geometry);
        }

    }

    /**
     * Writes each reprojected coordinate into xys as a float pair. A point whose reprojection
     * throws a RuntimeException has its stack trace printed and writes nothing. idx advances only
     * after both values of a pair are written.
     */
    private void convertCoordinates(Coordinate[] coordinates, float[] xys, LoaderContext ctx) {
        int idx = 0;
        // One Coordinate is reused as the output of every reproject call, so no object is
        // allocated per point.
        Coordinate c2 = new Coordinate();
        CoordinateTransformation t = ctx.transformation;
        for(Coordinate c : coordinates) {
            try {
                t.reproject(c.x, c.y, c2);
                xys[idx] = (float) c2.x;
                idx++;
                xys[idx] = (float) c2.y;
                idx++;
            } catch(RuntimeException e) {
                // reprojection not possible
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same as the array version, with longitude as x and latitude as y; altitude is not read.
     */
    private void convertCoordinates(List<LngLatAlt> coordinates, float[] xys, LoaderContext ctx) {
        int idx = 0;
        Coordinate c2 = new Coordinate();
        CoordinateTransformation t = ctx.transformation;
        for(LngLatAlt c : coordinates) {
            try {
                t.reproject(c.getLongitude(), c.getLatitude(), c2);
                xys[idx] = (float) c2.x;
                idx++;
                xys[idx] = (float) c2.y;
                idx++;
            } catch(RuntimeException e) {
                // reprojection not possible
                e.printStackTrace();
            }
        }
    }

    /**
     * Access to the shapes
     *
     * @return The shapes
     */
    public Shapes getShapes() {
        return shapes;
    }

    @Override
    public Class<? extends Dataset> getCharacteristicClass() {
        return ShapeFileDataset.class;
    }

    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    /**
     * Starts a new background load using the current settings and name; loadLock makes it wait for
     * any load still running.
     */
    void reload() {
        ViaBackgroundWorker.runIndependentInBackground(new ShapeCreator(this));
    }

    public int getDataVersion() {
        return version;
    }

    /**
     * Runnable that performs one full load of the dataset on a background thread; load() and
     * reload() each create a new instance.
     */
    private static class ShapeCreator implements Runnable {
        
        private final ShapeFileDataset dataset;

        public ShapeCreator(ShapeFileDataset dataset) {
            this.dataset = dataset;
        }

        @Override
        public void run() {
            // The busy indicator is shown before waiting on the lock, so it also covers time spent
            // queued behind another load.
            if(dataset.settingsPanel != null) {
                dataset.settingsPanel.busyLabel.setBusy(true);
                dataset.settingsPanel.busyLabel.setVisible(true);
            }
            synchronized (dataset.loadLock) {
                // The context is built inside the lock, so it reads the settings as they are when
                // this load actually starts.
                LoaderContext context = new LoaderContext(dataset);

                // Clearing first means every load rebuilds the shapes from scratch rather than
                // appending to the previous result.
                dataset.shapes.reset();

                log.info("start convert features...");
                
                if(IOUtils.hasFileEnding(dataset.filename, ".geojsonl")) {
                	loadGeoJsonLines(context);
                } else if(IOUtils.hasFileEnding(dataset.filename, ".geojson")) {
                	loadGeoJsonFeatureCollection(context);
                } else if(IOUtils.hasFileEnding(dataset.filename, ".shp")) {
                	loadShapeFile(context);
                } else if(IOUtils.hasFileEnding(dataset.filename, ".gpkg")) {
                	loadGeopackage(context);
                } else {
                	log.error("Unsupported file format: " + dataset.filename);
                }
                
                log.info("end convert features...");
                // Columns and type are published only after all features are read, because the
                // GeoJSON and GeoPackage loaders discover columns feature by feature.
                dataset.shapes.setAttributes(context.attributeNames.toArray(new String[0]), context.attributeTypes.toArray(new Class<?>[0]));
                dataset.shapes.setType(context.type);

                if(dataset.settingsPanel != null) {
                    // Passes the layers seen during this load to the chooser: shape type names for
                    // GeoJSON, table names for GeoPackage.
                    dataset.settingsPanel.setLayers(context.availableLayers, context.selectedLayer);
                }
                
                dataset.shapes.shapesChanged();
                if(dataset.model != null) {
                	dataset.model.requestRedraw();
                	dataset.model.recalcExtent();
                }
                if(dataset.settingsPanel != null) {
                    dataset.settingsPanel.busyLabel.setVisible(false);
                    dataset.settingsPanel.busyLabel.setBusy(false);
                }
                dataset.version++;

                // The point data provider is registered at most once per dataset. It is only
                // registered when there is a model and the loaded type is POINT, and remove() unregisters it again.
                if(dataset.model != null && !dataset.rasterDataProviderRegistered && dataset.shapes.getType() == Shape.ShapeType.POINT) {
                    dataset.shapePointDataProvider = new ShapePointDataProvider(dataset);
                    dataset.model.registry().register(dataset.shapePointDataProvider);
                    dataset.rasterDataProviderRegistered = true;
                }
            }  
        }

		/**
		 * Streams the file one feature per line into loadFeature, decoding with the context
		 * charset. An IOException ends the read and keeps the features already loaded.
		 */
		private void loadGeoJsonLines(LoaderContext ctx) {
			try (InputStream stream = IOUtils.getBufferedInputStream(dataset.filename)) {
				GeoJsonLReader.readStream(stream, ctx.charset, f -> {
					loadFeature(f, ctx);
				});
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		/**
		 * Reads the whole FeatureCollection first, then passes its features to loadFeature in
		 * order; no charset is passed here, unlike the line reader.
		 */
		private void loadGeoJsonFeatureCollection(LoaderContext ctx) {
			try (InputStream stream = IOUtils.getBufferedInputStream(dataset.filename)) {
				FeatureCollection fc = GeoJsonFeatureCollectionReader.readStream(stream);
				for (Feature f : fc.getFeatures()) {
					loadFeature(f, ctx);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		/**
		 * Adds one GeoJSON feature if its geometry type matches the dataset type; otherwise it
		 * only records that type as an available layer. Single lines and polygons are grouped with
		 * their multi forms, so Polygon and MultiPolygon features load together.
		 */
		private void loadFeature(Feature f, LoaderContext ctx) {
            Shape.ShapeType type;
            GeoJsonObject geometry = f.getGeometry();
            // A feature with null or other geometry matches none of these branches and is skipped
            // without being counted.
            if(geometry instanceof org.geojson.Point) {
                type = Shape.ShapeType.POINT;
            } else if(geometry instanceof org.geojson.LineString) {
                type = Shape.ShapeType.MULTI_LINESTRING;
            } else if(geometry instanceof org.geojson.MultiPoint) {
                type = Shape.ShapeType.MULTI_POINT;
            } else if(geometry instanceof org.geojson.Polygon) {
                // A single polygon is treated as MULTI_POLYGON here.
                type = Shape.ShapeType.MULTI_POLYGON;
            } else if(geometry instanceof org.geojson.MultiLineString) {
                type = Shape.ShapeType.MULTI_LINESTRING;
            } else if(geometry instanceof org.geojson.MultiPolygon) {
                type = Shape.ShapeType.MULTI_POLYGON;
            } else {
                // other geometry types are not supported
                return;
            }
            // The first supported geometry of the layer chosen in the settings (any, if none is
            // chosen) fixes the dataset's type.
            if(ctx.type == null && (ctx.selectedLayer == null || ctx.selectedLayer.equals(type.name()))) {
                // Example: with no layer chosen and features Point, LineString, Point, the type
                // becomes POINT, the line is skipped, and availableLayers ends as POINT,
                // MULTI_LINESTRING.
                ctx.type = type;
                ctx.availableLayers.add(type.name());
            }

            if(ctx.type != type) {
                // only support for one shape type - geometry type does not match
                String name = type.name();
                if(!ctx.availableLayers.contains(name)) {
                    ctx.availableLayers.add(name);
                }
                return;
            }
            
            // GeoJSON ids come from the context counter, so they start at 0 and count only
            // features that were actually loaded.
            Shape s = new Shape(ctx.cnt);
            ctx.cnt++;
            dataset.convert(f, s, ctx);
            Map<String, Object> props = f.getProperties();
            List<Object> attributes = new ArrayList<>();
            // Attributes are stored as alternating name and value. A column's type is fixed by the
            // first value seen for that name: numeric gives Double, anything else String. Later
            // values are converted by their own kind, so pop 12 followed by pop "n/a" gives a
            // Double column holding a number and then the string n/a.
            for(Map.Entry<String, Object> e : props.entrySet()) {
            	String name = StringCache.get(e.getKey());
            	Object value = e.getValue();
            	boolean isNumericAttribute = DoubleUtils.isDoubleCompatible(value);
            	Integer attributeIdx = ctx.attributeIndices.get(name);
                if(attributeIdx == null) {
                	attributeIdx = ctx.attributeIndices.size();
                    ctx.attributeIndices.put(name, attributeIdx);
                    ctx.attributeNames.add(name);
                    ctx.attributeTypes.add(isNumericAttribute ? Double.class : String.class);
                }
                attributes.add(name);
                // Non-numeric null values are stored as the empty string.
                attributes.add(isNumericAttribute ? DoubleUtils.asDouble(value) : StringCache.get(value == null ? "" : value.toString()));
            }
            s.setAttributes(attributes.toArray(new Object[0]));
            dataset.shapes.add(s);
		}

		/**
		 * Reads a shapefile with the context charset. Attribute columns come from the schema up
		 * front, skipping the geometry column. The dataset type comes from the first feature only,
		 * and every feature is converted by its own geometry.
		 */
		private void loadShapeFile(LoaderContext ctx) {
			try(ShapeFileReader shpReader = new ShapeFileReader(
					dataset.filename,
					ctx.charset)) {
				SimpleFeatureSource source = shpReader.getFeatureSource();
				SimpleFeatureType schema = shpReader.getFeatureType();

				String geomAttrName = schema.getGeometryDescriptor().getLocalName();

				// find the attributes, skipping the geometry column
				for (AttributeDescriptor d : schema.getAttributeDescriptors()) {
					if (d.getLocalName().equals(geomAttrName))
						continue;
					ctx.attributeNames.add(d.getLocalName());
					// A column is Double when its bound class is double-compatible, otherwise
					// String.
					if(DoubleUtils.isDoubleCompatibleClass(d.getType().getBinding())) {
						ctx.attributeTypes.add(Double.class);
					} else {
						ctx.attributeTypes.add(String.class);
					}
				}

				SimpleFeatureIterator iterator = source.getFeatures().features();
				Shape.ShapeType type = null;
				int cnt = 0;
				while (iterator.hasNext()) {
					// An IllegalArgumentException drops only that feature and the loop continues.
					// Because cnt is increased before conversion, a feature that fails afterwards
					// still uses up its id.
					try {
						SimpleFeature f = iterator.next();
						if (type == null) {
							type = ShapeFileDataset.detectType(f);
							ctx.type = type; 
							// The type is set on the shapes right away, ahead of the final setType
							// in run().
							dataset.shapes.setType(type);
						}
						Shape s = new Shape(cnt);
						cnt++;
						dataset.convert(f, s, ctx);

						ArrayList<Object> attributes = new ArrayList<>();
						for (AttributeDescriptor d : schema.getAttributeDescriptors()) {
							if (d.getLocalName().equals(geomAttrName))
								continue;
							// Null numeric values and null values of other non-string classes are
							// left out, so a shape may lack a pair for that column; string columns
							// always add a pair.
							if(DoubleUtils.isDoubleCompatibleClass(d.getType().getBinding())) {
								Object o = f.getAttribute(d.getName());
								if(o != null) {
									attributes.add(d.getLocalName());
									attributes.add(DoubleUtils.asDouble(o));								
								}
							} else if(d.getType().getBinding().equals(String.class)) {
								attributes.add(d.getLocalName());
								attributes.add(StringCache.get((String) f.getAttribute(d.getName())));
							} else {
								Object o = f.getAttribute(d.getName());
								if(o != null) {
									attributes.add(d.getLocalName());
									attributes.add(StringCache.get(o.toString()));
								}
							}
						}
						s.setAttributes(attributes.toArray(new Object[0]));
						dataset.shapes.add(s);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				iterator.close();
				// Signals the change here, and run() signals it again after publishing attributes
				// and type.
				dataset.shapes.shapesChanged();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		}

		/**
		 * Reads one feature table of a GeoPackage. Every table name is listed as a layer, and the
		 * table chosen in the settings is used when it exists, else the first one. A file with no
		 * feature tables loads nothing.
		 */
		private void loadGeopackage(LoaderContext ctx) {
			try {
				GeoPackage gp = new GeoPackage(new File(dataset.filename));
				for(FeatureEntry fe : gp.features()) {
					ctx.availableLayers.add(fe.getTableName());
				}
				if(ctx.availableLayers.isEmpty()) {
					return;
				}
				if(ctx.selectedLayer == null || !ctx.availableLayers.contains(ctx.selectedLayer)) {
					//prefer user defined layer, but use first available layer otherwise
					ctx.selectedLayer = ctx.availableLayers.get(0);
				}
				FeatureEntry fe = gp.feature(ctx.selectedLayer);
				SimpleFeatureReader fr = gp.reader(fe, null, new DefaultTransaction());

				int index = 0;
				while(fr.hasNext()) {
					SimpleFeature sf = fr.next();
					Shape s = new Shape(index);
					// The type comes from the first feature; later features are converted by their
					// own geometry, as with shapefiles.
					if (ctx.type == null) {
						ctx.type = detectType(sf);
					}
					dataset.convert(sf, s, ctx);

					SimpleFeatureType featureType = sf.getFeatureType();
					List<Object> attributes = new ArrayList<>();
					// Columns are discovered per feature, as for GeoJSON, keyed by name, with the
					// type fixed by the first value; the geometry column named by the table entry
					// is skipped.
					for (AttributeDescriptor attr : featureType.getAttributeDescriptors()) {
						String name = attr.getLocalName();
						if(name.equals(fe.getGeometryColumn())) {
							//skip geometry
							continue;
						}
		            	Object value = sf.getAttribute(attr.getName());
		            	boolean isNumericAttribute = DoubleUtils.isDoubleCompatible(value);
		            	Integer attributeIdx = ctx.attributeIndices.get(name);
		                if(attributeIdx == null) {
		                	attributeIdx = ctx.attributeIndices.size();
		                    ctx.attributeIndices.put(name, attributeIdx);
		                    ctx.attributeNames.add(name);
		                    ctx.attributeTypes.add(isNumericAttribute ? Double.class : String.class);
		                }
						attributes.add(name);
						attributes.add(isNumericAttribute ? DoubleUtils.asDouble(value) : StringCache.get(value == null ? "" : value.toString()));
					}
					s.setAttributes(attributes.toArray(new Object[0]));
	                dataset.shapes.add(s);
	                index++;
				}
				gp.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Per-load state shared by ShapeCreator and the converters: the settings read at the start,
     * the detected type, the GeoJSON id counter, and the attribute columns found so far.
     */
    private static class LoaderContext {
    	
    	/**
    	 * Layer name from the settings; GeoPackage loading may replace it with its first table.
    	 */
    	String selectedLayer = null;
    	/**
    	 * Filled during loading with shape type names for GeoJSON or table names for GeoPackage;
    	 * shapefile loading adds none.
    	 */
    	List<String> availableLayers = new ArrayList<>();
    	CoordinateTransformation transformation;
    	Charset charset;
        Shape.ShapeType type = null;
        /**
         * Next shape id for GeoJSON features; the shapefile and GeoPackage loaders keep their own
         * counters.
         */
        int cnt = 0;
    	/**
    	 * Maps an attribute name to its position in attributeNames and attributeTypes, which stay
    	 * parallel because all three are added together. Shapefile loading fills the two lists
    	 * directly without this map.
    	 */
    	Map<String, Integer> attributeIndices = new HashMap<>();
        List<String> attributeNames = new ArrayList<>();
    	List<Class<?>> attributeTypes = new ArrayList<>();
    	
    	public LoaderContext(ShapeFileDataset dataset) {
            // Without a settings panel (no model, or dropped by getDataReader) the panel's defaults
            // apply: no conversion, no chosen layer, and the default encoding of the file format.
            SettingsPanel settings = dataset.settingsPanel;
            CoordinateReferenceSystem fromCRS = settings == null ? null : settings.fromCRS.getCrs();
            CoordinateReferenceSystem toCRS = settings == null ? null : settings.toCRS.getCrs();
    		// A conversion is set up only when both source and target systems are chosen;
    		// otherwise coordinates pass through unchanged.
    		if (fromCRS == null || toCRS == null) {
    			transformation = new IdentityTransformation();
    		} else {
    			transformation = CoordinateTransformationFactory.getTransformation(fromCRS, toCRS);
    		}
            selectedLayer = settings == null ? null : (String) settings.layerChooser.getSelectedItem();
            // Without settings, files ending in .shp get ISO-8859-1 and all others UTF-8. The
            // suffix is compared in upper case, so ROADS.SHP also gets ISO-8859-1.
            charset = settings != null ? (Charset) ((NamedObject) settings.encodings.getSelectedItem()).get()
                    : dataset.filename.toUpperCase(Locale.ROOT).endsWith(".SHP") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
    	}
    	
    }

}
