/*
 * Presents a shape dataset as point data: each shape becomes one point placed at its first
 * coordinate pair, with attributes looked up by name. The name, attribute names and types, size
 * and version are each read from the dataset at the time of the call. getDataPoints wraps the
 * dataset's shape iterator, so points are created lazily, one per next call.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;

import java.util.Iterator;

public class ShapePointDataProvider implements PointDataProvider {

    private final ShapeFileDataset dataset;

    ShapePointDataProvider(ShapeFileDataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public String getName() {
        return dataset.getName();
    }

    @Override
    public String[] getAttributeNames() {
        return dataset.getShapes().getAttributeNames();
    }

    @Override
    public Class<?>[] getAttributeTypes() {
        return dataset.getShapes().getAttributeTypes();
    }

    @Override
    public long getDataVersion() {
        return dataset.getDataVersion();
    }

    @Override
    public long size() {
        return dataset.getShapes().getAllShapes().size();
    }

    @Override
    public Iterable<? extends DataPoint> getDataPoints() {
        // Attribute names are read once, here, and shared by every point. The shape list is
        // fetched again on each iterator() call, so the returned Iterable can be walked more than
        // once.
        String[] attributeNames = getAttributeNames();
        return new Iterable<DataPoint>() {
            @Override
            public Iterator<DataPoint> iterator() {
                return new WrappingIterator<Shape, DataPoint>(dataset.getShapes().getAllShapes().iterator()) {
                    @Override
                    public DataPoint wrap(Shape item) {
                        return new ShapeDataPoint(item, attributeNames);
                    }
                };
            }
        };
    }

    /**
     * Adapts an iterator by mapping each element through wrap as it is read. remove is not
     * overridden, so it keeps the default behaviour of Iterator, which throws
     * UnsupportedOperationException.
     */
    private abstract static class WrappingIterator<S, T> implements Iterator<T> {

        private final Iterator<S> sourceIterator;

        WrappingIterator(Iterator<S> sourceIterator) {
            this.sourceIterator = sourceIterator;
        }

        @Override
        public boolean hasNext() {
            return sourceIterator.hasNext();
        }

        @Override
        public T next() {
            S next = sourceIterator.next();
            return wrap(next);
        }

        public abstract T wrap(S source);
    }

    private static class ShapeDataPoint implements DataPoint {

        private final Shape item;
        private final String[] attributeNames;

        public ShapeDataPoint(Shape item, String[] attributeNames) {
            this.item = item;
            this.attributeNames = attributeNames;
        }

        @Override
        public Object getAttribute(int attributeIndex) {
            // Turns the positional index into a name and then searches the shape's name/value list
            // by that name. A name the shape does not carry gives null.
            return item.getAttribute(attributeNames[attributeIndex]);
        }

        @Override
        public double getX() {
            // Uses the first part's first pair, so every shape needs at least one part with two or
            // more floats. For a point stored as [x, y], this returns x.
            return item.getCoordinates()[0].getCoordinates()[0];
        }

        @Override
        public double getY() {
            return item.getCoordinates()[0].getCoordinates()[1];
        }
    }
}
