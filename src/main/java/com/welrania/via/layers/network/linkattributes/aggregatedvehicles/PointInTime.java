/*
 * Names the two moments in a vehicle's passage over a link, and each one displays its own readable
 * label.
 */
package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

enum PointInTime {
    LINK_ENTER("Vehicle enters link"),
    LINK_LEAVE("Vehicle leaves link")
    ;

    String name;

    PointInTime(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
