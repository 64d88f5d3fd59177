package com.welrania.via.data;

/** RadialAggregator sums values into angular bins around a center point.
 *
 * Each added (x, y) coordinate is translated into the angle around the center,
 * and the value is added to the bin covering that angle.
 * */
public class RadialAggregator {
    // The x position of the centre of the polar coordinate system
    private final double centerX;

    // The y position of the centre of the polar coordinate system
    private final double centerY;

    /**
     * Angular bins cover equal slices of the full circle, starting at angle 0 (positive x
     * direction) and running counter-clockwise.
     */
    private final int binCount;

    private final double[] binSums;

    private final double binSize;

    /** Create a new RadialAggregator centered on x and y.
     *
     * @param centerX The x position of the centre of the polar coordinate system
     * @param centerY The y position of the centre of the polar coordinate system
     * @param binCount Number of bins that the aggregation contains. For example, setting this to 12 means that
     *                 coordinates are aggregated in a manner similar to a 12-hour clock face.
     */
    public RadialAggregator(final double centerX, final double centerY, final int binCount) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.binCount = binCount;
        // binCount must be positive; zero gives an empty array and every add() then fails with an
        // index error.
        this.binSums = new double[binCount];

        double PI2 = 2d * Math.PI;
        // For binCount 12, each bin spans 2*PI/12, about 0.524 rad or 30 degrees.
        binSize = PI2 / binCount;
    }

    /** Add the specified value to Cartesian coordinates x and y.
     * The coordinates are translated to an angle around the center of the polar coordinate system
     * and the value is added to the appropriate bin.
     * angle = atan2(y - centerY, x - centerX). The bin number is calculated from the angle on a 0 to 2*PI basis.
     */
    public void add(double x, double y, double value) {
        int bin = getBin(x,y);
        binSums[bin] += value;
    }

    /** Translates the given coordinates into a linear bin number.
     *
     * @param x Cartesian coordinate x
     * @param y Cartesian coordinate y
     * @return Bin number (integer) corresponding to (x,y).
     */
    private int getBin(double x, double y) {
        double theta = Math.atan2(y - centerY, x - centerX);
        // atan2 returns -PI..PI; negative angles are shifted into PI..2*PI so bins count over
        // 0..2*PI.
        if (theta < 0) {
            theta = Math.PI * 2 + theta;
        }
        // Example with 4 bins: a point straight below the center gives theta 3*PI/2, bin 3.
        return (int) (theta / binSize);
    }

    public double[] getBinValues() {
        // Returns the live array, so later add() calls change what the caller holds.
        return binSums;
    }
}
