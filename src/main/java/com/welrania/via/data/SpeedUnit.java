/*
 * Converts speeds among m/s, km/h and mph. convert first switches on the source unit, then a
 * per-source helper switches on the target unit. Conversions involving mph pass through m/s using
 * a single factor, while km/h and m/s differ by 3.6.
 */
package com.welrania.via.data;

/**
 * This class provides constants for speed units and conversions between them.
 */
public enum SpeedUnit {
    METER_PER_SECOND("m/s", "meters per second"), KILOMETER_PER_HOUR("km/h", "kilometer per hour"), MILES_PER_HOUR(
            "mph", "miles per hour");

    private final String abbrevation;
    private final String description;

    SpeedUnit(String abbrevation, String description) {
        this.abbrevation = abbrevation;
        this.description = description;
    }

    public String getAbbrevation() {
        return abbrevation;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Miles per hour in one metre per second, so multiplying m/s by it yields mph.
     */
    private static final double METERSECOND_TO_MILESHOUR = 2.2369362920544025;

    public static double convert(double value, SpeedUnit fromUnit, SpeedUnit toUnit) {
        switch (fromUnit) {
        case METER_PER_SECOND:
            return convertFromMS(value, toUnit);
        case KILOMETER_PER_HOUR:
            return convertFromKMH(value, toUnit);
        case MILES_PER_HOUR:
            return convertFromMPH(value, toUnit);
        }
        // Reached only if fromUnit is a constant with no case above; a null fromUnit throws
        // NullPointerException at the switch instead.
        return Double.NaN;
    }

    private static double convertFromMS(double value, SpeedUnit toUnit) {
        switch (toUnit) {
        case METER_PER_SECOND:
            return value;
        case KILOMETER_PER_HOUR:
            return value * 3.6;
        case MILES_PER_HOUR:
            return value * METERSECOND_TO_MILESHOUR;
        }
        return Double.NaN;
    }

    private static double convertFromKMH(double value, SpeedUnit toUnit) {
        switch (toUnit) {
        case METER_PER_SECOND:
            return value / 3.6;
        case KILOMETER_PER_HOUR:
            return value;
        case MILES_PER_HOUR:
            // Goes via m/s: 36 km/h / 3.6 = 10 m/s, times the factor gives about 22.37 mph.
            return value / 3.6 * METERSECOND_TO_MILESHOUR;
        }
        return Double.NaN;
    }

    private static double convertFromMPH(double value, SpeedUnit toUnit) {
        switch (toUnit) {
        case METER_PER_SECOND:
            return value / METERSECOND_TO_MILESHOUR;
        case KILOMETER_PER_HOUR:
            // Reverse route of the km/h-to-mph case: 22.37 mph / factor is about 10 m/s, times 3.6
            // gives 36 km/h.
            return value / METERSECOND_TO_MILESHOUR * 3.6;
        case MILES_PER_HOUR:
            return value;
        }
        return Double.NaN;
    }

}
