package com.welrania.via.utils.colors;

import java.awt.Color;

/**
 * Class for supporting an infinite series of colors that still look good.
 *
 */
public class ColorSerie {

    /**
     * Adding this fraction to the hue each time spreads consecutive hues evenly around the color
     * wheel.
     */
    private static final double GOLDEN_RATIO = 0.618033988749895;

    /**
     * This hue state is per instance. The first color uses hue (0.3 + 0.618...) mod 1, about
     * 0.918.
     */
    private double h = 0.3;

    /**
     * Returns next color in series.
     *
     * @return Next color in series
     */
    public Color nextColor() {
        h += GOLDEN_RATIO;
        // This keeps the hue in the range [0, 1), which HSBtoRGB treats as one turn.
        h %= 1;
        return new Color(Color.HSBtoRGB((float)h, 0.5F, 0.95F));
    }
}
