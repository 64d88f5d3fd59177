/*
 * Keeps the shapes of one shape file together with their common type, name and attribute schema,
 * and answers point and region lookups through a quad tree built lazily from the shapes' extents.
 * Calling add or shapesChanged marks the tree stale, and the next getShapesAt, getShapeAt or
 * forAllShapesInRegion rebuilds it before querying. For polygon and multi-polygon types the tree
 * comes from initQuadTreeContaining, and candidates are then filtered with Shape.contains. For
 * point-like types the nearest shape by ShapeAdaptor distance is returned. JTS polygons are built
 * on demand from flat x,y float arrays and cached per shape until the next add.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.geotools.PointFeatureCreator;
import com.welrania.utils.geotools.PolygonFeatureCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.geotools.api.feature.simple.SimpleFeature;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;

/**
 * Holds all shapes of a shape file together with their associated attributes
 */
public class Shapes {

    /**
     * Shared by every shape here; it selects the tree builder, the query branch in getShapesAt and
     * getShapeAt, and the distance formula in ShapeAdaptor. While it is null, getShapesAt returns
     * an empty list and getShapeAt returns null.
     */
    private Shape.ShapeType type = null;

    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Read-only view over shapes, so callers of getAllShapes see later adds but cannot change the
     * list themselves.
     */
    private final List<Shape> safeShapes = Collections.unmodifiableList( shapes );

    // TODO: threads might create attribute names too late and thus not get them
    // make immutable after init for safety reasons
    private volatile String[] attributeNames = null;
    /**
     * Parallel to attributeNames: index i holds the type of the attribute named at index i, which
     * getAttributeType depends on.
     */
    private Class<?>[] attributeTypes = null;

    // TODO: thread might query name too early not seeing the changes by setName()
    // make immutable (final) after init for safety reasons
    private String name = null;

    /**
     * Incremented only by shapesChanged, so callers can compare two readings to detect in-place
     * shape changes.
     */
    private final AtomicLong modificationCount = new AtomicLong( 0 );

    /**
     * Replaced as a whole by initQuadTree or initQuadTreeContaining, never updated incrementally.
     */
    private VisualAreaQuadTree<Shape> quadTree = null;
    /**
     * Set false by add and shapesChanged, and set true after a query rebuilds the tree.
     */
    private final AtomicBoolean quadTreeValid = new AtomicBoolean( false );

    private final PolygonFeatureCreator polygonCreator = new PolygonFeatureCreator.Builder().create();

    private final PointFeatureCreator pointCreator = new PointFeatureCreator.Builder().create();

    /**
     * Filled lazily by getPolygon and by ShapeAdaptor distance calls, and emptied by add.
     */
    private final Map<Shape, Polygon> polygonCache = new ConcurrentHashMap<>();

    /**
     * Filled lazily by getMultiPolygon and by ShapeAdaptor distance calls, and emptied by add.
     */
    private final Map<Shape, MultiPolygon> multiPolygonCache = new ConcurrentHashMap<>();

    public void setType(Shape.ShapeType type) {
        this.type = type;
    }

    public Shape.ShapeType getType() {
        return type;
    }

    /**
     * Empties only the shape list; type, name and attribute settings are kept.
     */
    public void reset() {
        shapes.clear();
    }

    /**
     * Builds the polygon from the first coordinate part on the first request, then serves it from
     * polygonCache; returns null unless type is POLYGON.
     */
    public Polygon getPolygon(Shape shape) {
        if ( Shape.ShapeType.POLYGON == type ) {
            Polygon p = polygonCache.get( shape );
            if ( p == null ) {
                p = createPolygon( shape );
                polygonCache.put( shape, p );
            }
            return p;
        }
        else {
            return null;
        }
    }

    /**
     * Builds the multi-polygon with createMultiPolygon on the first request, then serves it from
     * multiPolygonCache; returns null unless type is MULTI_POLYGON.
     */
    public MultiPolygon getMultiPolygon(Shape shape) {
        if ( Shape.ShapeType.MULTI_POLYGON == type ) {
            MultiPolygon mp = multiPolygonCache.get( shape );
            if ( mp == null ) {
                mp = createMultiPolygon( shape );
                multiPolygonCache.put( shape, mp );
            }
            return mp;
        }
        else {
            return null;
        }
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static final String[] EMPTY_ATTRIBUTES = new String[0];

    private static final Class<?>[] EMPTY_ATTR_TYPES = new Class[0];

    /**
     * Both arrays are stored as given and must have matching lengths for getAttributeType to index
     * types by name position.
     */
    void setAttributes(String[] names, Class<?>[] types) {
        this.attributeNames = names;
        this.attributeTypes = types;
    }

    /**
     * Returns a copy, so callers cannot alter the stored names; when unset, the shared empty array
     * is returned instead.
     */
    public String[] getAttributeNames() {
        if ( attributeNames == null ) {
            return EMPTY_ATTRIBUTES;
        }
        return attributeNames.clone();
    }

    public Class<?>[] getAttributeTypes() {
        if ( attributeTypes == null ) {
            return EMPTY_ATTR_TYPES;
        }
        return attributeTypes.clone();
    }

    /**
     * Linear search by exact name: the first match wins if names repeat, and null is returned when
     * attributes are unset or the name is absent.
     */
    public Class<?> getAttributeType(String attributeName) {
        if ( attributeNames == null ) {
            return null;
        }
        for ( int i = 0; i < attributeNames.length; ++i ) {
            if ( attributeNames[ i ].equals( attributeName ) ) {
                return attributeTypes[ i ];
            }
        }
        return null;
    }

    /**
     * Marks the tree stale and drops both geometry caches, so the next lookup or geometry request
     * rebuilds them.
     */
    void add(Shape shape) {
        shapes.add( shape );
        quadTreeValid.set( false );
        polygonCache.clear();
        multiPolygonCache.clear();
    }

    public List<Shape> getAllShapes() {
        return safeShapes;
    }

    /**
     * Retrieve the shapes at the specified x-y-coordinates. Depending upon the actual shapes this method might return 0, 1 or more.
     * <ul>
     * <li>Shapes of type polygon or multi-polygon return all shapes which actually contain that point (in other words, where the point lies within the polygon).</li>
     * <li>For point, multi-point and multi-line-string shapes the method returns the shape, which is nearest to that point.</li>
     * </ul>
     * For all other shape types an empty list is returned.
     * 
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @return the shapes for that position, possibly empty.
     */
    public List<Shape> getShapesAt(final double x, final double y) {
        final List<Shape> shps = new ArrayList<>();
        // Lazy rebuild: polygon types get the extent-filtered tree, and every other type gets the
        // plain tree.
        if ( quadTreeValid.get() == false ) {
            if ( type == Shape.ShapeType.POLYGON || type == Shape.ShapeType.MULTI_POLYGON ) {
                initQuadTreeContaining();
            }
            else {
                initQuadTree();
            }
            quadTreeValid.set( true );
        }
        if ( type == Shape.ShapeType.POLYGON || type == Shape.ShapeType.MULTI_POLYGON ) {
            // Candidates are chosen by extent only, so contains checks the actual outline; a point
            // inside several overlapping polygons yields all of them.
            for ( Shape shp : quadTree.getCandidates( x, y ) ) {
                if ( shp.contains( x, y ) ) {
                    shps.add( shp );
                }
            }
        }
        else if ( type == Shape.ShapeType.POINT || type == Shape.ShapeType.MULTI_POINT || type == Shape.ShapeType.MULTI_LINESTRING ) {
            // Nearest by ShapeAdaptor.calcDistance, so point shapes are measured to their extent
            // and lines to their segments.
            Shape shp = quadTree.getNearest( x, y );
            if ( shp != null ) {
                shps.add( shp );
            }
        }
        return shps;
    }

    /**
     * Retrieve the shape at the specified x-y-coordinates.
     * <ul>
     * <li>Shapes of type polygon or multi-polygon return the shape which actually contain that point (in other words, where the point lies within the polygon).</li>
     * <li>For point, multi-point and multi-line-string shapes the method returns the shape, which is nearest to that point.</li>
     * </ul>
     * If the point is within the extent of several polygon shapes then only the first shape in which the point is contained is returned. If the position is not within any shape, <code>null</code> is returned.
     * 
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @return the shape for that position, or {@code null}.
     */
    public Shape getShapeAt(final double x, final double y) {
        // Same lazy rebuild as getShapesAt, so the two methods share one tree.
        if ( quadTreeValid.get() == false ) {
            if ( type == Shape.ShapeType.POLYGON || type == Shape.ShapeType.MULTI_POLYGON ) {
                initQuadTreeContaining();
            }
            else {
                initQuadTree();
            }
            quadTreeValid.set( true );
        }
        if ( type == Shape.ShapeType.POLYGON || type == Shape.ShapeType.MULTI_POLYGON ) {
            // Returns the first containing shape in the quad tree's candidate order, which is not
            // necessarily the order of getAllShapes.
            for ( Shape shp : quadTree.getCandidates( x, y ) ) {
                if ( shp.contains( x, y ) ) {
                    return shp;
                }
            }
            return null;
        }
        else if ( type == Shape.ShapeType.POINT || type == Shape.ShapeType.MULTI_POINT || type == Shape.ShapeType.MULTI_LINESTRING ) {
            return quadTree.getNearest( x, y );
        }
        return null;
    }

    public interface ShapeVisitor {
        void visit(Shape shape);
    }

    public void forAllShapesInRegion(final double minX, final double minY, final double maxX, final double maxY, final ShapeVisitor visitor) {
        // Both builders run in turn. For polygon types the second tree replaces the first; for
        // other types initQuadTreeContaining returns at once, so the plain tree remains.
        if ( quadTreeValid.get() == false ) {
            initQuadTree();
            initQuadTreeContaining();
            quadTreeValid.set( true );
        }
        quadTree.forEachInRegion( minX, minY, maxX, maxY, visitor::visit );
    }

    /**
     * Call this after shapes are altered in place so the next lookup rebuilds the tree; the
     * geometry caches are not cleared here.
     */
    void shapesChanged() {
        modificationCount.incrementAndGet();
        quadTreeValid.set( false );
    }

    public long getModificationCount() {
        return modificationCount.get();
    }

    /**
     * Synchronized and works on a copy of the list, so concurrent adds do not disturb the bounds
     * pass or the insertion loop.
     */
    private synchronized void initQuadTree() {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        final ArrayList<Shape> copy = new ArrayList<>( shapes );
        for ( Shape s : copy ) {
            // The union of all extents becomes the tree bounds; for example, (0,0)-(2,1) and
            // (1,-3)-(4,0) give (0,-3)-(4,1).
            minX = Math.min( minX, s.getExtent().minX );
            maxX = Math.max( maxX, s.getExtent().maxX );
            minY = Math.min( minY, s.getExtent().minY );
            maxY = Math.max( maxY, s.getExtent().maxY );
        }
        quadTree = new VisualAreaQuadTree<>( minX, minY, maxX, maxY, new ShapeAdaptor(), 100 );
        for ( Shape s : copy ) {
            quadTree.put( s );
        }
    }

    private synchronized void initQuadTreeContaining() {
        // Polygon-only builder: for other types it leaves the current tree untouched.
        if ( type != Shape.ShapeType.POLYGON && type != Shape.ShapeType.MULTI_POLYGON ) {
            return;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        final ArrayList<Shape> copy = new ArrayList<>( shapes );
        for ( Shape s : copy ) {
            minX = Math.min( minX, s.getExtent().minX );
            maxX = Math.max( maxX, s.getExtent().maxX );
            minY = Math.min( minY, s.getExtent().minY );
            maxY = Math.max( maxY, s.getExtent().maxY );
        }
        final ShapeAdaptor shapeAdaptor = new ShapeAdaptor();
        quadTree = new VisualAreaQuadTree<>( minX, minY, maxX, maxY, new VisualAreaQuadTree.ObjectAdaptor<Shape>() {
            @Override
            public VisualAreaQuadTree.Rect getBounds(final Shape element) {
                return shapeAdaptor.getBounds( element );
            }

            @Override
            public double calcDistance(final double x, final double y, final Shape element) {
                // Outside the extent the distance is Double.MAX_VALUE; for example, an extent
                // spanning x 0..10 and a query at x=12 returns it at once without any geometry
                // work. Inside, the exact polygon distance is used.
                final Rect extent = element.getExtent();
                if ( extent.minX > x ) return Double.MAX_VALUE;
                if ( extent.maxX < x ) return Double.MAX_VALUE;
                if ( extent.minY > y ) return Double.MAX_VALUE;
                if ( extent.maxY < y ) return Double.MAX_VALUE;
                return shapeAdaptor.calcDistance( x, y, element );
            }
        }, 100 );
        for ( Shape s : copy ) {
            quadTree.put( s );
        }
    }

    /**
     * Converts shape extents into tree rectangles and measures point-to-shape distance with a
     * method chosen by the collection's type.
     */
    private class ShapeAdaptor implements VisualAreaQuadTree.ObjectAdaptor<Shape> {

        @Override
        public VisualAreaQuadTree.Rect getBounds(Shape element) {
            com.welrania.via.extensions.shapeFile.data.Rect r = element.getExtent();
            return new VisualAreaQuadTree.Rect( r.minX, r.minY, r.maxX, r.maxY );
        }

        @Override
        public double calcDistance(double x, double y, Shape element) {
            // Distance to the extent rectangle, zero inside it; for example, extent (1,1)-(1,1)
            // and query (4,5) give dx 3, dy 4 and a result of 5.
            if ( type == Shape.ShapeType.POINT ) {
                com.welrania.via.extensions.shapeFile.data.Rect r = element.getExtent();
                double distanceX;
                if ( r.minX <= x && x <= r.maxX ) {
                    distanceX = 0;
                } else {
                    distanceX = Math.min( Math.abs( r.minX - x ), Math.abs( r.maxX - x ) );
                }
                double distanceY;
                if ( r.minY <= y && y <= r.maxY ) {
                    distanceY = 0;
                } else {
                    distanceY = Math.min( Math.abs( r.minY - y ), Math.abs( r.maxY - y ) );
                }
                return Math.sqrt( distanceX * distanceX + distanceY * distanceY );
            } else if ( type == Shape.ShapeType.MULTI_POINT ) {
                // Minimum distance over all points. Each coordinate array stores pairs x0,y0,x1,y1
                // and so on; with no points the result stays Double.MAX_VALUE.
                double distance = Double.MAX_VALUE;
                for (Shape.Coordinates coordinates : element.getCoordinates()) {
                    float[] xys = coordinates.getCoordinates();
                    for (int i = 0, n = xys.length; i < n; i += 2) {
                        double d = CoordUtils.calcDistance( x, y, xys[i], xys[i + 1] );
                        distance = Math.min( distance, d );
                    }
                }
                return distance;
            } else if ( type == Shape.ShapeType.POLYGON ) {
                // Uses the same cache as getPolygon, and JTS distance from the polygon to a point
                // geometry made by pointCreator, which is zero when the point lies inside.
                Polygon p = polygonCache.get( element );
                if ( p == null ) {
                    p = createPolygon( element );
                    polygonCache.put( element, p );
                }
                final SimpleFeature point = pointCreator.createPoint( new Coordinate( x, y ) );
                return p.distance( (Geometry) point.getDefaultGeometry() );
            } else if ( type == Shape.ShapeType.MULTI_LINESTRING ) {
                double distance = Double.MAX_VALUE;
                for ( Shape.Coordinates coordinates : element.getCoordinates() ) {
                    float[] xys = coordinates.getCoordinates();
                    // Walks consecutive point pairs as segments; with n=6 the segments start at
                    // indexes 0 and 2. A part with a single point (n=2) adds no segment.
                    for ( int i = 0, n = xys.length; i < n - 2; i += 2 ) {
                        double d = CoordUtils.calcDistanceToLineSegment( x, y, xys[ i ], xys[ i + 1 ], xys[ i + 2 ], xys[ i + 3 ] );
                        distance = Math.min( distance, d );
                    }
                }
                return distance;
            } else if ( type == Shape.ShapeType.MULTI_POLYGON ) {
                MultiPolygon mp = multiPolygonCache.get( element );
                if ( mp == null ) {
                    mp = createMultiPolygon( element );
                    multiPolygonCache.put( element, mp );
                }
                final SimpleFeature point = pointCreator.createPoint( new Coordinate( x, y ) );
                return mp.distance( (Geometry) point.getDefaultGeometry() );
            }
            // NaN for any type not handled above.
            return Double.NaN;
        }
    }

    /**
     * Only the first coordinate part becomes the shell. Its points must already end where they
     * start, since a JTS LinearRing rejects an open ring.
     */
    private Polygon createPolygon(Shape element) {
        float[] xys = element.getCoordinates()[ 0 ].getCoordinates();
        final Coordinate[] coordinates = new Coordinate[ xys.length / 2 ];
        for ( int i = 0; i < coordinates.length; ++i ) {
            coordinates[ i ] = new Coordinate( xys[ i * 2 ], xys[ i * 2 + 1 ] );
        }
        final LinearRing shell = new LinearRing( new CoordinateArraySequence( coordinates ), polygonCreator.getGeometryFactory() );
        final LinearRing[] holes = null; // TODO: use holes
        return new Polygon( shell, holes, polygonCreator.getGeometryFactory() );
    }

    private MultiPolygon createMultiPolygon(Shape element) {
        Shape.Coordinates[] cs = element.getCoordinates();
        int[] separators = element.getSeparators();
        // A sorted copy, so separator order in the input does not matter and the shape's own array
        // is left untouched.
        if ( separators != null ) {
            separators = separators.clone();
            Arrays.sort( separators );
        }
        // One slot per coordinate part as an upper bound on the polygon count; unused trailing
        // slots stay null and are counted off later.
        float[][][] coords = new float[ cs.length ][][];
        int polygon = -1;
        int ring = 0;
        int separatorIdx = 0;
        // With no separators, nextSeparator is cs.length and never matches i; the first ring
        // always opens the first polygon, whether or not a separator at 0 is given.
        int nextSeparator = ( separators != null && separators.length > 0 ) ? separators[ 0 ] : cs.length;
        for ( int i = 0, n = cs.length; i < n; ++i ) {
            // A new polygon starts at each separator index. Example: 5 parts with separators
            // {0,3}: parts 0 to 2 form polygon 0 with three rings, and parts 3 and 4 form polygon
            // 1 with two rings. With separators {3}, part 0 still opens polygon 0 and sizes it to
            // 3 rings.
            if ( i == nextSeparator || polygon < 0 ) {
                ++polygon;
                if ( i == nextSeparator ) {
                    ++separatorIdx;
                    nextSeparator = separators.length > separatorIdx ? separators[ separatorIdx ] : cs.length;
                }
                // The ring count for this polygon is the distance to the next separator, or to the
                // end of the parts.
                coords[ polygon ] = new float[ nextSeparator - i ][];
                ring = 0;
            }
            float[] xys = cs[ i ].getCoordinates();
            coords[ polygon ][ ring ] = new float[ xys.length ];
            // The points are copied, so later changes to the shape's arrays do not reach the
            // cached geometry.
            System.arraycopy( xys, 0, coords[ polygon ][ ring ], 0, xys.length );
            ++ring;
        }

        Polygon[] polys;
        // A single polygon with a single ring is closed automatically; for example,
        // (0,0),(1,0),(1,1) gets (0,0) appended and becomes four coordinates.
        if ( coords.length == 1 && coords[ 0 ].length == 1 ) {
            polys = new Polygon[ 1 ];
            float[] xys = coords[ 0 ][ 0 ];

            final boolean needsClosing = xys.length >= 2
                    && ( xys[ 0 ] != xys[ xys.length - 2 ] || xys[ 1 ] != xys[ xys.length - 1 ] );
            final Coordinate[] coordinates = new Coordinate[ xys.length / 2 + ( needsClosing ? 1 : 0 ) ];
            for ( int i = 0, n = xys.length / 2; i < n; ++i ) {
                coordinates[ i ] = new Coordinate( xys[ 2 * i ], xys[ 2 * i + 1 ] );
            }
            if ( needsClosing ) {
                coordinates[ coordinates.length - 1 ] = coordinates[ 0 ];
            }
            final LinearRing outer = new LinearRing( new CoordinateArraySequence( coordinates ), polygonCreator.getGeometryFactory() );

            final LinearRing[] inners = new LinearRing[ 0 ];
            polys[ 0 ] = new Polygon( outer, inners, polygonCreator.getGeometryFactory() );
        }
        else {
            // create multi-polygon with holes
            int n1 = 0;
            // Counts the filled polygon slots, stopping at the first null left by the sizing
            // above.
            for ( float[][] coord : coords ) {
                if ( coord == null ) {
                    break;
                }
                ++n1;
            }
            polys = new Polygon[ n1 ];
            for ( int i = 0; i < n1; ++i ) {
                // The first ring of each polygon is the outer boundary and the rest are holes;
                // unlike the single-ring case, these rings are used exactly as given, without
                // closing.
                final Coordinate[] points = new Coordinate[ coords[ i ][ 0 ].length / 2 ];
                for ( int j = 0, m = coords[ i ][ 0 ].length / 2; j < m; ++j ) {
                    points[ j ] = new Coordinate( coords[ i ][ 0 ][ j * 2 ], coords[ i ][ 0 ][ j * 2 + 1 ] );
                }
                final LinearRing outer = new LinearRing( new CoordinateArraySequence( points ), polygonCreator.getGeometryFactory() );

                final LinearRing[] inners = new LinearRing[ coords[ i ].length - 1 ];
                for ( int j = 1, m = coords[ i ].length; j < m; ++j ) {
                    final Coordinate[] points2 = new Coordinate[ coords[ i ][ j ].length / 2 ];
                    for ( int k = 0, l = coords[ i ][ j ].length / 2; k < l; ++k ) {
                        points2[ k ] = new Coordinate( coords[ i ][ j ][ k * 2 ], coords[ i ][ j ][ k * 2 + 1 ] );
                    }
                    inners[ j - 1 ] = new LinearRing( new CoordinateArraySequence( points2 ), polygonCreator.getGeometryFactory() );
                }
                polys[ i ] = new Polygon( outer, inners, polygonCreator.getGeometryFactory() );
            }
        }
        return new MultiPolygon( polys, polygonCreator.getGeometryFactory() );
    }
}
