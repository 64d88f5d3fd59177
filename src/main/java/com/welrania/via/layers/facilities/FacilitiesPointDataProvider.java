/*
 * Adapts a facilities layer to the PointDataProvider interface so its facilities can be read as
 * generic points. Attribute names and types come from the layer's attributes manager.
 * getDataPoints wraps each facility lazily, one per iteration step, into a point that reads
 * attribute values by index and coordinates from the facility. Names, types and point values all
 * follow the order of that manager's attribute list.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FacilitiesPointDataProvider implements PointDataProvider {

    private final FacilitiesLayer facilities;

    FacilitiesPointDataProvider(final FacilitiesLayer facilities) {
        this.facilities = facilities;
    }

    @Override
    public String getName() {
        return facilities.getName();
    }

    @Override
    public String[] getAttributeNames() {
        final List<? extends Attribute> attributes = facilities.attributes().getAttributes();

        final int count = attributes.size();
        final String[] names = new String[count];

        int i = 0;
        for (final Attribute vp : attributes)
            names[i++] = vp.getName();
        return names;
    }

    @Override
    public Class<?>[] getAttributeTypes() {
        final List<? extends Attribute> attributes = facilities.attributes().getAttributes();
        final int count = attributes.size();
        final Class<?>[] types = new Class[count];

        int i = 0;
        for (final Attribute vp : attributes) {
            // Discrete attributes, and any attribute of another kind, are reported as String; only
            // numeric ones are reported as Double.
            if (vp instanceof DiscreteAttribute)
                types[i] = String.class;
            else if (vp instanceof NumericAttribute)
                types[i] = Double.class;
            else
                types[i] = String.class;
            i++;
        }
        return types;
    }

    @Override
    public long getDataVersion() {
        // The version is a constant, so this provider never signals a data change through it.
        return 1;
    }

    @Override
    public long size() {
        return facilities.getFacilitiesDataset().getFacilities().size();
    }

    @Override
    public Iterable<? extends DataPoint> getDataPoints() {

        // The attribute list is copied once per getDataPoints call. Points from this iterable
        // therefore resolve indices against that snapshot even if the manager's list changes
        // later.
        final List<Attribute> attributes = new ArrayList<>(
            facilities.attributes().getAttributes());
        return new Iterable<DataPoint>() {
            @Override
            public Iterator<DataPoint> iterator() {
                // Each iterator() call opens a fresh iterator over the facility map's values, so
                // the iterable can be traversed repeatedly. No points are built ahead of time.
                return new WrappingIterator<Facility, DataPoint>(
                        facilities.getFacilitiesDataset().getFacilities().values().iterator()) {
                    @Override
                    public DataPoint wrap(final Facility s) {
                        return new FacilityDataPoint(s, attributes);
                    }
                };
            }
        };
    }

    /**
     * Delegates hasNext and next to the source iterator and converts each element with wrap.
     * remove is not overridden, so the Iterator default applies.
     */
    private static abstract class WrappingIterator<S, T> implements Iterator<T> {
        private final Iterator<S> sourceIterator;

        WrappingIterator(final Iterator<S> sourceIterator) {
            this.sourceIterator = sourceIterator;
        }

        @Override
        public boolean hasNext() {
            return sourceIterator.hasNext();
        }

        @Override
        public T next() {
            final S next = sourceIterator.next();
            return wrap(next);
        }

        public abstract T wrap(S next);
    }

    private static class FacilityDataPoint implements DataPoint {
        private final Facility facility;
        private final List<Attribute> attributes;

        FacilityDataPoint(final Facility f, final List<Attribute> attributes) {
            this.facility = f;
            this.attributes = attributes;
        }

        @Override
        public Object getAttribute(final int attributeIndex) {
            // attributeIndex is a position in the snapshot list; an out-of-range index throws from
            // List.get.
            final Attribute provider = attributes.get(attributeIndex);
            Object o = null;
            // Both lookups pass the facility id and 0.0f as the second argument. An attribute that
            // is neither discrete nor numeric yields null.
            if (provider instanceof DiscreteAttribute) o = ((DiscreteAttribute)provider)
                    .getValue(facility.getId(), 0.0f);
            if (provider instanceof NumericAttribute) o = (((NumericAttribute)provider).getValue(
                facility.getId(), 0.0f));
            return o;
        }

        @Override
        public double getX() {
            return facility.getX();
        }

        @Override
        public double getY() {
            return facility.getY();
        }
    }

}
