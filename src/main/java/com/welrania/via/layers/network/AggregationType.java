/*
 * Lists the aggregation modes, each with a display name and an integer id; fromId maps a stored id
 * back to its mode.
 */
package com.welrania.via.layers.network;

public enum AggregationType
{
    SUM("Sum", 1),
    AVERAGE("Average", 2),
    MINIMUM("Minimum", 3),
    MAXIMUM("Maximum", 4);

    final String name;
    final int id;

    private AggregationType(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    public static AggregationType fromId(int id)
    {
        for (AggregationType type: values())
        {
            if (type.id == id)
            {
                return type;
            }
        }
        // Ids matching no mode, such as 0 or 5, yield null.
        return null;
    }
}
