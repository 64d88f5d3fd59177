package com.welrania.via.gui.setupdialog.editors.color;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;

import java.util.Arrays;

/**
 * A Histogram is a collection of data observations that can be used for histograms.
 */
public class Histogram
{
  /**
   * Holds either a sorted plain array or a weighted map, never both; each setter clears the other
   * form.
   */
  private boolean containsNaN = false;

  private double[] values = new double[0];

  private Double2DoubleMap weightedValues = null;

  private double min;

  private double max;

  public void setValues(double[] values)
  {
    this.values = values.clone();
    weightedValues = null;
    analyze();
  }

  public void setValues(Double2DoubleMap weightedValues)
  {
    this.values = new double[0];
    this.weightedValues = weightedValues;
    analyzeWeighted();
  }

  private void analyze()
  {
    // initial values
    containsNaN = false;
    // After sorting, NaN values sit at the end and the infinities at the two ends, so trimming
    // both ends removes all non-finite values.
    Arrays.sort(values);

    // bounds of the range of finite, non-NaN values in the sorted array
    int from = 0;
    int to = values.length;

    // start from the beginning
    for (from = 0; from < values.length; from++)
    {
      // skip infinite values
      if (Double.isInfinite(values[from]))
      {
        continue;
      }

      if (Double.isNaN(values[from]))
      {
        containsNaN = true;
        continue;
      }

      break;
    }

    // start from the end
    for (to = values.length - 1; to >= from; to--)
    {
      // skip infinite values
      if (Double.isInfinite(values[to]))
      {
        continue;
      }

      if (Double.isNaN(values[to]))
      {
        containsNaN = true;
        continue;
      }

      break;
    }

    // when we got here, values[from] and values[to] are not Infinite or NaN

    // copy the array, if infinite or NaN values must be shaved off
    if ((from > 0) || (to < values.length - 1))
    {
      // If every value is non-finite, to ends at from - 1 and the copy is empty, so min and max
      // become NaN.
      double[] tmp = new double[to - from + 1];
      System.arraycopy(values, from, tmp, 0, to - from + 1);

      values = tmp;
    }

    min = (values.length > 0) ? values[0] : Double.NaN;
    max = (values.length > 0) ? values[values.length - 1] : Double.NaN;
  }

  private void analyzeWeighted()
  {
    containsNaN = false;
    MutableDouble min = new MutableDouble(Double.POSITIVE_INFINITY);
    MutableDouble max = new MutableDouble(Double.NEGATIVE_INFINITY);

    weightedValues.forEach((value, weight) ->
      {
        // skip infinite values
        if (Double.isInfinite(value))
        {
          return;
        }

        if (Double.isNaN(value))
        {
          containsNaN = true;
          return;
        }

        if (value > max.v)
        {
          max.v = value;
        }
        if (value < min.v)
        {
          min.v = value;
        }
      });

    // With no finite values in the map, min stays +Infinity and max stays -Infinity, not NaN as in
    // analyze.
    this.min = min.v;
    this.max = max.v;
  }

  private static class MutableDouble
  {
    double v;

    MutableDouble(double v)
    {
      this.v = v;
    }
  }

  public double getMinimum()
  {
    // computation is done in analyze...()
    return min;
  }

  public double getMaximum()
  {
    // computation is done in analyze...()
    return max;
  }

  public int[] getHistoCounts(int binCount)
  {
    final double min = getMinimum();
    double max = getMaximum();

    int[] counts = new int[binCount];
    // evenly distributed bin width
    double binWidth = (max - min) / (binCount - 1);

    if (weightedValues != null)
    {
      weightedValues.forEach((value, weight) ->
        {
          // skip infinite and NaN values, as in analyzeWeighted
          if (!Double.isFinite(value))
          {
            return;
          }
          int bin = (int)((value - min) / binWidth);
          if (bin >= binCount)
          {
            bin = binCount - 1; // values beyond the last bin are counted in the last bin
          }
          // The weight is added to an int counter, so fractional weights are truncated on each
          // addition.
          counts[bin] += weight;
        });
    }
    else
    {
      for (double v : values)
      {
        int bin = (int)((v - min) / binWidth);
        if (bin >= binCount)
        {
          bin = binCount - 1; // values beyond the last bin are counted in the last bin
        }
        counts[bin]++;
      }
    }

    return counts;
  }

  public double[] getValues()
  {
    return values;
  }

  public Double2DoubleMap getWeightedValues()
  {
    return weightedValues;
  }

  public boolean containsNaN()
  {
    return containsNaN;
  }
}
