/*
 * Describes a stop to draw by its id and coordinate, with x and y as shortcuts to the coordinate's
 * components. CoordDisplayStopData keeps these in public mutable fields, so its coord must be set
 * before x or y is called.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public interface DisplayStopData {

    Id id();
    Coord coord();
    double x();
    double y();

    public static class CoordDisplayStopData
            implements DisplayStopData {

        public Id id;
        public Coord coord;

        @Override
        public Id id() {
            return this.id;
        }

        @Override
        public Coord coord() {
            return this.coord;
        }

        @Override
        public double x() {
            return this.coord.getX();
        }

        @Override
        public double y() {
            return this.coord.getY();
        }
    }
}
