/*
 * Presents each trip relation as a point at its origin coordinates, the counterpart of the
 * end-point provider, with attribute names, types, data version and count taken unchanged from the
 * relation provider. Iteration is lazy: each call to next pulls one relation and wraps it, so the
 * points reflect the relations as they are when read, and a new pass can be started at any time.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationData;

import java.util.Iterator;

public class TripStartPointProvider implements PointDataProvider {
    private final TripsRelationProvider relationProvider;

    public TripStartPointProvider(TripsRelationProvider relationProvider) {
        this.relationProvider = relationProvider;
    }

    public String getName() {
        return "Trip Start Locations";
    }

    /**
     * Attribute names and types come from the relations, matching the indices each point forwards
     * to its relation.
     */
    public String[] getAttributeNames() {
        return relationProvider.getAttributeNames();
    }

    public Class<?>[] getAttributeTypes() {
        return relationProvider.getAttributeTypes();
    }

    public long getDataVersion() {
        return relationProvider.getDataVersion();
    }

    /**
     * Each relation yields exactly one point, so the size is the relation count.
     */
    public long size() {
        return relationProvider.size();
    }

    public Iterable<? extends DataPoint> getDataPoints() {
        // new Iterable that wraps the RelationData objects with StartDataPoint objects
        return new Iterable<DataPoint>() {

            @Override
            public Iterator<DataPoint> iterator() {
                // Each pass takes a fresh iterator over the relations.
                final Iterator<? extends RelationData> iter = relationProvider.getRelations().iterator();
                // new Iterator that gets the underlying RelationData, and wraps as StartDataPoint
                return new Iterator<DataPoint>() {

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public DataPoint next() {
                        // A null relation is returned as a null point instead of being wrapped.
                        RelationData rel = iter.next();
                        if (rel == null) {
                            return null;
                        }
                        return new StartDataPoint(rel);
                    }

                    @Override
                    public void remove() {
                        // Points come from the relations and cannot be removed through this view.
                        throw new UnsupportedOperationException();
                    }
                };
            }

        };
    }

    /**
     * Wraps one relation without copying its values; getX and getY return its from-coordinates, so
     * a trip's start and end points share the same attributes but differ in location.
     */
    private static class StartDataPoint implements DataPoint {
        private final RelationData data;

        public StartDataPoint(RelationData data) {
            this.data = data;
        }

        public Object getAttribute(int attributeIndex) {
            return data.getAttribute(attributeIndex);
        }

        @Override
        public double getX() {
            return data.getFromX();
        }

        @Override
        public double getY() {
            return data.getFromY();
        }
    }

}
