package com.welrania.via.data.attributefactories.filebased;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import it.unimi.dsi.fastutil.floats.FloatOpenHashSet;
import it.unimi.dsi.fastutil.floats.FloatSet;

import java.awt.Color;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DoubleDynamicAttribute extends AbstractAttribute implements NumericAttribute {

    private static final float[] EMPTY_TIMES = new float[0];
    private static final double[] EMPTY_VALUES = new double[0];

    private final String name;
    /**
     * Attribute data: maps the ids of the entities to their time-dependent
     * values.
     */
    private final Map<Id, DataTuple> data = new ConcurrentHashMap<>();
    /**
     * Sorted, de-duplicated union of all ids' times. It is built lazily and reset to null by
     * addValue whenever a new time is inserted.
     */
    private float[] allTimes = null;

    public DoubleDynamicAttribute(AttributeFactory factory, String uuid, String name) {
        super(factory, uuid);
        this.name = name;
    }

    @Override
    public double getValue(Id id, float time) {
        DataTuple d = data.get(id);
        if (d == null) {
            return Double.NaN;
        }
        // Needs d.times sorted ascending, which addValue maintains by inserting at the
        // binary-search position.
        int idx = Arrays.binarySearch(d.times, time);
        if (idx >= 0) {
            return d.values[idx];
        } else {
            // Not found, return a negative number -(insertion point) - 1.
            // The insertion point is defined as the index of the first element
            // greater than the key, or a.length if all elements in the array
            // are less than the specified key.
            idx = -idx - 1;
            // The query time lies before this id's first sample. An id with no samples at all ends
            // up here too.
            if (idx == 0) {
                // before the first timestep it is undefined.
                return Double.NaN;
            }
            // last time before the wanted time.
            idx--;

            // Step function: the value holds from its time until the next sample, e.g. times
            // {0,10} with values {5,7} give 5 at t=9.9 and 7 at t=10.
            return d.values[idx];
        }
    }

    /**
     * Adds the values for a given time and the given object.
     */
    public void addValue(Id id, float time, double value) {
        // Times and values are separate arrays that are replaced as a pair. There is no locking,
        // so concurrent addValue calls for the same id can lose an insert.
        DataTuple d = data.computeIfAbsent(id, key -> new DataTuple());
        int insert = Arrays.binarySearch(d.times, time);
        if (insert >= 0) {
            // This time is contained, we replace the value
            d.values[insert] = value;
        } else {
            // For times {0,10} and time 5, binarySearch returns -2, so the insertion point is 1
            // and the result is {0,5,10}.
            insert = -insert - 1; // insertion point
            // insert point (index of first (greater or equal) element)

            float[] newTimes = new float[d.times.length + 1];
            double[] newValues = new double[d.values.length + 1];
            // up to insertion point
            System.arraycopy(d.times, 0, newTimes, 0, insert);
            System.arraycopy(d.values, 0, newValues, 0, insert);
            // the inserted entry.
            newTimes[insert] = time;
            newValues[insert] = value;
            // rest
            System.arraycopy(d.times, insert, newTimes, insert + 1, d.times.length - insert);
            System.arraycopy(d.values, insert, newValues, insert + 1, d.values.length - insert);
            d.times = newTimes;
            d.values = newValues;
            // Only a new time can change the union; replacing a value at an existing time leaves
            // the cache valid.
            allTimes = null;
        }
    }

    @Override
    public float getMinTime() {
        requestAllTimes();
        // With no data at all the cache is an empty array, and min and max are NaN.
        if (allTimes.length > 0) {
            return allTimes[0];
        } else {
            return Float.NaN;
        }
    }

    @Override
    public float getMaxTime() {
        requestAllTimes();
        if (allTimes.length > 0) {
            return allTimes[allTimes.length - 1];
        } else {
            return Float.NaN;
        }
    }

    private void requestAllTimes() {
        if (allTimes == null) {
            FloatSet set = new FloatOpenHashSet();
            for (DataTuple d : data.values()) {
                for (float f : d.times) {
                    set.add(f);
                }
            }
            float[] array = set.toFloatArray();
            Arrays.sort(array);
            allTimes = array;
        }
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(0, Color.RED.getRGB());
        ramp.addColor(1000, Color.BLUE.getRGB());
        return ramp;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping mapping = new NumericFloatMapping();
        mapping.addMapping(0, 1f);
        mapping.addMapping(1000, 3f);
        return mapping;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Position in allTimes of the last queried time; -99 never matches a real position, so the
     * first call always reports new data.
     */
    private int lastTimeIndex = -99; // = none yet

    @Override
    public boolean hasNewData(float newTime) {
        requestAllTimes();
        int pos = Arrays.binarySearch(allTimes, newTime);
        // Maps a time that is not present onto the index of the last time before it, and onto -1
        // when it lies before all times.
        if (pos < 0) {
            pos = -pos - 1; // see Javadoc of binarySearch
            pos--;
        }
        // Compares positions, not times, so moving within one time step reports no change.
        boolean hasChanged = pos != lastTimeIndex;
        // Any data added later does not reset this index.
        lastTimeIndex = pos;
        return hasChanged;
    }

    @Override
    public void remove() {
        // Clear all data.
        data.clear();
    }

    @Override
    public void listValues(NumericValueListener listener) {
        requestAllTimes();
        if (allTimes.length > 0) {
            // The global maximum, not this id's, so every last value is weighted up to the same
            // end. An id whose last time is the maximum contributes weight 0.
            float maxTime = allTimes[allTimes.length - 1];
            for (DataTuple t : data.values()) {
                // each value is weighted with the duration until the next time
                // of the same object
                for (int i = 1; i < t.times.length; i++) {
                    // A false return from the listener stops the whole listing, not just this id.
                    if (!listener.addValue(t.values[i - 1], t.times[i] - t.times[i - 1])) {
                        return;
                    }
                }
                // the last value lasts until the overall maximum time
                if (t.times.length > 0) {
                    if (!listener.addValue(t.values[t.values.length - 1], maxTime - t.times[t.times.length - 1])) {
                        return;
                    }
                }
            }
        }
    }

    Map<Id, DataTuple> getData() {
        return data;
    }

    public ValueIterator iterator(Id id) {
        // An unknown id gives an iterator of size 0 instead of failing.
        return new DataTupleValueIterator(data.get(id));
    }

    /**
     * Helper class capsulating data for one id.
     *
     */
    static class DataTuple {
        float[] times = EMPTY_TIMES;
        /**
         * Values for the object id at the respective time.
         */
        double[] values = EMPTY_VALUES;
    }

    /**
     * An Iterator-like class for {@link DoubleDynamicAttribute}.
     *
     */
    public interface ValueIterator {

        int size();

        boolean hasNext();

        void next();

        float time();

        double value();
    }

    /**
     * A value iterator that iterates over the given data tuple.
     *
     */
    public static class DataTupleValueIterator implements ValueIterator {

        private final DataTuple tuple;
        private int i = 0;
        private final int n;

        public DataTupleValueIterator(DataTuple tuple) {
            this.tuple = tuple;
            // The length is read once; addValue swaps in new arrays, so the iterator keeps reading
            // the arrays it was built on only until the next insert.
            this.n = (tuple == null) ? 0 : tuple.times.length;
        }

        @Override
        public int size() {
            return n;
        }

        @Override
        public boolean hasNext() {
            return i < n;
        }

        @Override
        public void next() {
            // next must be called before time() and value(); they read index i-1, so calling
            // either first throws an exception.
            i++;
        }

        @Override
        public float time() {
            return tuple.times[i - 1];
        }

        @Override
        public double value() {
            return tuple.values[i - 1];
        }
    }
}
