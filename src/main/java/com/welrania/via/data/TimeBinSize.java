/*
 * Preset bin widths as multiples of a 300-unit base; for example MINUTES_15 has binCount 3,
 * binSize 900 and hourMultiplier 3600/900 = 4.0.
 */
package com.welrania.via.data;

public enum TimeBinSize {
    MINUTES_15(3),
    MINUTES_20(4),
    MINUTES_30(6),
    MINUTES_60(12),
    ALL(99999),
    ;


    public static final int BASE_TIMEBINSIZE = 5*60;
    public final int binSize;
    public final double hourMultiplier;
    public final int binCount;

    TimeBinSize(final int binCount) {
        this.binSize = BASE_TIMEBINSIZE * binCount;
        this.binCount = binCount;

        hourMultiplier = 3600.0 / binSize;
    }
}
