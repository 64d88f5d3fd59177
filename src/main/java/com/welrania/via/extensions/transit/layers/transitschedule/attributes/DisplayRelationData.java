package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public interface DisplayRelationData {

    /**
     * Returns a transit "edge" identifier, that is, an identifier synthesized from the
     * identifiers of its two stops. This is not the
     * line identifier, but the identifier of the edge or segment.
     *
     * @return id
     */
    Id id();
    /**
     * The from and to ends of the edge, matching the two stops it connects.
     */
    Coord from();
    Coord to();
    double fromX();
    double fromY();
    double toX();
    double toY();

    /**
     * Simple holder with public fields. The x and y getters need both coordinates to be set.
     */
    public static class CoordDisplayRelationData
            implements DisplayRelationData {

        public Id id;
        public Coord fromCoord;
        public Coord toCoord;

        @Override
        public Id id() {
            return this.id;
        }

        @Override
        public Coord from() {
            return this.fromCoord;
        }

        @Override
        public Coord to() {
            return this.toCoord;
        }

        @Override
        public double fromX() {
            return this.fromCoord.getX();
        }

        @Override
        public double fromY() {
            return this.fromCoord.getY();
        }

        @Override
        public double toX() {
            return this.toCoord.getX();
        }

        @Override
        public double toY() {
            return this.toCoord.getY();
        }
    }

    /**
     * For example, stops "12" and "34" give the id "12_34". Swapping the arguments gives a
     * different id, so the direction of the edge matters. Ids may collide if the stop ids
     * themselves contain "_".
     */
    public static <T> Id createId(T from, T to) {
        return Id.create(from.toString() + "_" + to.toString());
    }
}
