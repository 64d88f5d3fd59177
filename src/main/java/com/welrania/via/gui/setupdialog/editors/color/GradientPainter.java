/*
 * Paints a horizontal color bar for a numeric color mapping onto a component's Graphics: a
 * background fill, then one vertical line per pixel column, colored by the mapping at values
 * stepped evenly from min to max, or from max to min when reversed.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Helper class for painting gradients.
 * 
 */
public final class GradientPainter
{
  private GradientPainter()
  {
    // utility class, not to be instantiated
  }

  public static void paintComponent(JComponent c, Graphics g, NumericColorMapping colorMapping, boolean reverseGradient)
  {
    // null check
    if (colorMapping == null)
    {
      return;
    }

    Graphics2D g2 = (Graphics2D)g;

    // Cache metrics
    int w = c.getWidth();
    int h = c.getHeight();

    // paint background
    g2.setColor(c.getBackground());
    g2.fillRect(0, 0, w, h);

    // get information about the color mapping
    double min = colorMapping.getMinValue();
    double max = colorMapping.getMaxValue();

    // A 3-pixel left margin and 4 pixels on the right leave w - 7 columns. Example: w = 107, min
    // 0, max 100 gives 100 steps of 1. The last column samples 99, so max itself is never drawn.
    // With w under 8 no bar is painted.
    int steps = w - 7;
    double stepsize = (max - min) / (steps);
    if (reverseGradient)
    {
      for (int i = 0; i < steps; i++)
      {
        // paint bar
        Color col = ColorUtils.int2color(colorMapping.getColor(max - i * stepsize));
        g2.setColor(col);
        g2.drawLine(3 + i, 3, 3 + i, h - 5);
      }
    }
    else
    {
      for (int i = 0; i < steps; i++)
      {
        // paint bar
        Color col = ColorUtils.int2color(colorMapping.getColor(min + i * stepsize));
        g2.setColor(col);
        g2.drawLine(3 + i, 3, 3 + i, h - 5);
      }
    }
  }
}
