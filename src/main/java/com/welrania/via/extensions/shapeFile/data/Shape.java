/*
 * Holds one feature of a shape dataset: its index, an id made from that index, one or more flat
 * coordinate arrays, separator offsets and a name/value attribute list. setCoordinates stores the
 * parts and computes the bounding rectangle in a single pass. contains uses that rectangle to
 * reject points quickly, then runs an even-odd crossing test on each part. Because extent and cs
 * both start null, setCoordinates has to be called before contains.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringUtils;

public class Shape {

    public static enum ShapeType {

        POLYGON, MULTI_POLYGON, MULTI_LINESTRING, POINT, MULTI_POINT;

        /**
         * Compares i against each constant's ordinal. For example, 3 gives POINT, and any value
         * outside 0 to 4 gives null.
         */
        public static ShapeType fromOrdinal(int i) {
            if (i == POLYGON.ordinal()) {
                return POLYGON;
            } else if (i == MULTI_POLYGON.ordinal()) {
                return MULTI_POLYGON;
            } else if (i == MULTI_LINESTRING.ordinal()) {
                return MULTI_LINESTRING;
            } else if (i == POINT.ordinal()) {
                return POINT;
            } else if (i == MULTI_POINT.ordinal()) {
                return MULTI_POINT;
            }
            return null;
        }
    }

    private Rect extent = null;
    private Coordinates[] cs = null;
    private int[] separators = null;
    private Object[] attributes = null;

    private int index;
    private Id id;

    public Shape(int index) {
        this.index = index;
        // The id is the decimal form of the index; for example, index 7 gets id "7".
        this.id = Id.create(Integer.toString(index));
    }

    public Id getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public Rect getExtent() {
        return extent;
    }

    public Shape.Coordinates[] getCoordinates() {
        return cs;
    }

    public int[] getSeparators() {
        return separators;
    }

    public void setCoordinates(Shape.Coordinates[] cs) {
        this.cs = cs;

        // compute extent:

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        // Each array holds interleaved x,y pairs. If cs is empty, the extent stays at +infinity
        // for the minimums and -infinity for the maximums, so contains rejects every point.
        for (Shape.Coordinates c : cs) {
            float[] xys = c.getCoordinates();

            int n = xys.length;
            // Steps two floats at a time and reads xys[i + 1], so each array must have an even
            // length.
            for (int i = 0; i < n; i += 2) {
                float x = xys[i];
                float y = xys[i + 1];
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
        }

        extent = new Rect(minX, minY, maxX, maxY);
    }

    public void setSeparators(int[] separators) {
        this.separators = separators;
    }

    public void setAttributes(Object[] attributes) {
        this.attributes = attributes;
    }

    public Object[] getAttributes() {
        return attributes;
    }

    public Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }

        // Attributes are stored flat as alternating name and value, for example ["NAME", "Main
        // St", "LANES", 2]. Here getAttribute("LANES") returns 2. The first matching name wins,
        // and a missing name gives null.
        for (int i = 0; i < attributes.length; i += 2) {
            if (StringUtils.equal((String) attributes[i], name)) {
                return attributes[i + 1];
            }
        }

        return null;
    }

    public static class Coordinates {

        private float[] xys = null;

        public float[] getCoordinates() {
            return xys;
        }

        public void setCoordinates(float[] xys) {
            this.xys = xys;
        }
    }

    public boolean contains(double x, double y) {
        // Bounding-box rejection, done before the more costly per-edge test.
        if (x < extent.minX || x > extent.maxX || y < extent.minY || y > extent.maxY) {
            return false;
        }

        for (Coordinates coords : cs) {
            float[] c = coords.xys;
            // j starts at the last vertex, so the first edge tested is the one that closes the
            // ring, from the last vertex back to the first.
            int j = c.length - 2;
            boolean oddNodes = false;

            float c_j_x = c[j];
            float c_j_y = c[j + 1];

            for (int i = 0; i < c.length; i += 2) {
                float c_i_x = c[i];
                float c_i_y = c[i + 1];

                // An edge counts when it straddles the horizontal line through y, using half-open
                // bounds so a vertex on that line is counted once, and when at least one of its
                // ends lies at or left of x.
                if (((c_i_y < y && c_j_y >= y) || (c_j_y < y && c_i_y >= y)) && (c_i_x <= x || c_j_x <= x)) {
                    // Computes the x where the edge meets the line through y and flips the parity
                    // when that x is left of the point. For the square (0,0),(2,0),(2,2),(0,2) and
                    // the point (1,1), only the edge from (0,2) to (0,0) flips the parity, so the
                    // point is inside.
                    oddNodes ^= c_i_x + (y - c_i_y) / (c_j_y - c_i_y) * (c_j_x - c_i_x) < x;
                }

                c_j_x = c_i_x;
                c_j_y = c_i_y;
            }

            // Each part is tested on its own, and the first part that contains the point ends the
            // search.
            if (oddNodes) {
                return true;
            }
        }
        return false;
    }

}
