package com.welrania.via.utils.colors;

import com.welrania.via.mapping.color.NumericColorMapping;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helper class for handling color gradients.
 *
 */
public class ColorGradients {

    /**
     * Gradients available to this application.
     */
    private final List<NumericColorMapping> gradients = new CopyOnWriteArrayList<NumericColorMapping>();

    /**
     * Constructor.
     */
    public ColorGradients() {
    }

    /**
     * Add a gradient.
     *
     * @param colorMapping Gradient to add
     */
    public void add(final NumericColorMapping colorMapping) {
        gradients.add(colorMapping);
    }

    /**
     * Remove a gradient.
     *
     * @param colorMapping Gradient to remove
     */
    public void remove(final NumericColorMapping colorMapping) {
        gradients.remove(colorMapping);
    }

    /**
     * Return collection of gradients available to this application.
     *
     * @return Collection of gradients available to this application
     */
    public Iterable<NumericColorMapping> getColorMappings() {
        // This returns the list itself, not a copy, so later add or remove calls show up in new
        // iterations.
        return gradients;
    }

    /**
     * Returns a representation of the current color mapping.
     *
     * @param template       Color mapping to get colors from
     * @param colorCount     How many colors to generate
     * @param forInterpolation Whether this is for interpolation or not
     * @param reverse        Reverse mapping or not
     *
     * @return Colors generated from the provided color mapping
     */
    public static int[] assignColors(final NumericColorMapping template, final int colorCount, final boolean forInterpolation, final boolean reverse) {
        // A new array is built on every call. The template is only read, never modified.
        final double templateMin = template.getMinValue();
        final double templateMax = template.getMaxValue();
        // With forInterpolation the samples run exactly from min to max. Example: min 0, max 2,
        // colorCount 5 gives a step of 0.5 and samples 0, 0.5, 1, 1.5 and 2.
        int steps = colorCount;
        if (!forInterpolation) {
            // Without forInterpolation the divisor is one larger, so the step is narrower. Example:
            // min 0, max 2, colorCount 5 gives a step of 0.4.
            steps++;
        }
        // A zero divisor does not throw here because this is double arithmetic. The step becomes
        // infinite or NaN. This happens for colorCount 1 with interpolation.
        final double stepSize = (templateMax - templateMin) / (steps - 1);
        final int[] colors = new int[colorCount];

        int color;
        for (int i = 0; i < colorCount; i++) {
            // The reversed order walks down from max using the same step size. Index 0 therefore
            // gets the max color instead of the min color.
            if (reverse) {
                color = template.getColor(templateMax - i * stepSize);
            } else {
                color = template.getColor(templateMin + i * stepSize);
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * Get gradient as icon.
     *
     * @param mapping Gradient to render
     * @param width   Width of icon
     * @param height  Height of icon
     * @param reverse Whether gradient is reversed or not
     * @return        Icon drawn from supplied gradient
     */
    public static Icon getAsIcon(final NumericColorMapping mapping, final int width, final int height, final boolean reverse) {
        // BufferedImage throws IllegalArgumentException when the width or height is not positive.
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics g = image.getGraphics();
        final Graphics2D g2 = (Graphics2D) g;
        {
            int i;
            Color c;
            final int w = width;
            final int h = height;

            // The white fill is left showing as a 1-pixel frame around the gradient lines.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, w, h);

            final double min = mapping.getMinValue();
            final double max = mapping.getMaxValue();

            // There is one vertical line per inner column, x = 1 to w - 2. The lines run from y =
            // 1 to h - 2.
            final int steps = w - 2;
            // The last sample is one step short of the far end. Example: width 102 over the range
            // 0 to 2 gives 100 lines with a step of 0.02, and the last line samples 1.98. When
            // width is 2 or less, no line is drawn.
            final double stepsize = (max - min) / steps;

            if (reverse) {
                for (i = 0; i < steps; i++) {
                    c = ColorUtils.int2color(mapping.getColor((max - i * stepsize)));
                    g2.setColor(c);
                    g2.drawLine(1 + i, 1, 1 + i, h - 2);
                }
            } else {
                for (i = 0; i < steps; i++) {
                    c = ColorUtils.int2color(mapping.getColor((min + i * stepsize)));
                    g2.setColor(c);
                    g2.drawLine(1 + i, 1, 1 + i, h - 2);
                }
            }
            // The graphics context is released only after every line has been drawn.
            g.dispose();
        }
        return new ImageIcon(image);
    }

}
