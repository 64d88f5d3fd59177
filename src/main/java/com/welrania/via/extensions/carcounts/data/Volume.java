package com.welrania.via.extensions.carcounts.data;

/**
 * An element of a {@link Count}. Holds a single volume and
 * the hour of the day to which this information belongs.
 */
public interface Volume
{
  /** @return Returns the volume value */
  public double getValue();

}
