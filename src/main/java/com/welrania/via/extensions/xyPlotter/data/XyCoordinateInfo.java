/*
 * Holds one named x/y coordinate pair as immutable values: an identifier, a display name, the
 * names and column indices of the x and y attributes, and the coordinate reference system. All
 * fields are set once in the constructor.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.via.app.preferences.Preferences;

public class XyCoordinateInfo
{
    public final String uuid;

    public final String name;

    public final String xAttributeName;

    public final String yAttributeName;

    public final Preferences.KnownCrs crs;

    public final int xAttributeIndex;

    public final int yAttributeIndex;


    public XyCoordinateInfo(final String uuid, final String name, final String xAttributeName, final String yAttributeName, final Preferences.KnownCrs crs,
            final int xAttributeIndex, final int yAttributeIndex)
    {
        this.uuid = uuid;
        this.name = name;
        this.xAttributeName = xAttributeName;
        this.yAttributeName = yAttributeName;
        this.crs = crs;
        this.xAttributeIndex = xAttributeIndex;
        this.yAttributeIndex = yAttributeIndex;
    }
    
    @Override
    public String toString()
    {
        // For example uuid "a1", name "pos", x "lon" at 2 and y "lat" at 3 give "[a1, pos,
        // x=lon(2), y=lat(3)]".
        return "[" + uuid + ", " + name + ", x="+xAttributeName + "(" + xAttributeIndex + "), y=" + yAttributeName + "(" + yAttributeIndex + ")]"; 
    }
}
