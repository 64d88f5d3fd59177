/*
 * Static helpers that turn transit stops and stop areas into display text, falling back to the id
 * whenever the name is null.
 */
package com.welrania.via.extensions.transit;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;

public abstract class TransitUtils {

  /**
   * Private, so this abstract helper class is never instantiated.
   */
  private TransitUtils() {
    //utility class
  }

  public static String getStopAsString(TransitStopFacility stop) {
    return getStopAsString(stop, false, true);
  }

  /**
   * A null name returns the bare id whatever the flags say; otherwise showIds false gives the name
   * alone, and with ids shown, a stop named Central with id 7 gives Central (7), or Central and
   * (7) on two lines when multiline is set.
   */
  public static String getStopAsString(TransitStopFacility stop, boolean multiline, boolean showIds) {
    String name = stop.getName();
    String id = stop.getId().toString();
    if (name == null) {
      return id;
    } else {
      if (!showIds) {
        return name;
      } else {
        if (multiline) {
          return name + "\n(" + id + ")";
        } else {
          return name + " (" + id + ")";
        }
      }
    }
  }

  public static String getStopAreaAsString(StopArea stopArea) {
    return getStopAreaAsString(stopArea, false, true);
  }


  /**
   * Same rules as the stop variant, applied to a stop area's name and id.
   */
  public static String getStopAreaAsString(StopArea stopArea, boolean multiline, boolean showIds) {
    String name = stopArea.getName();
    String id = stopArea.getId().toString();
    if (name == null) {
      return id;
    } else {
      if (!showIds) {
        return name;
      } else {
        if (multiline) {
          return name + "\n(" + id + ")";
        } else {
          return name + " (" + id + ")";
        }
      }
    }
  }

  public static String getStopName(TransitStopFacility stop) {
    String name = stop.getName();
    if (name == null) {
      return stop.getId().toString();
    } else {
      return name;
    }
  }

  public static String getStopAreaName(StopArea stopArea) {
    String name = stopArea.getName();
    if (name == null) {
      return stopArea.getId().toString();
    } else {
      return name;
    }
  }

}
