/*
 * Immutable 2D coordinate stored as floats. Double inputs are narrowed by a cast, and string
 * inputs are parsed with Float.parseFloat, which throws NumberFormatException for malformed text.
 */
package com.welrania.via.data;

public class FloatCoord {

    public final float x;
    public final float y;

    public FloatCoord(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public FloatCoord(final double x, final double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    public FloatCoord(final String x, final String y) {
        this.x = Float.parseFloat(x);
        this.y = Float.parseFloat(y);
    }
}
