/*
 * Stores one double value per entry next to the float time that TimedAttribute writes and sorts
 * by. add writes the time through the superclass and then the value, and the iterator reads the
 * two back in that same order.
 */
package com.welrania.via.data.timedattribute;

import java.nio.ByteBuffer;

/**
 * Storage for timed attributes.
 */
public class TimedDoubleAttribute extends TimedAttribute {

    public TimedDoubleAttribute() {
        // The 8 extra bytes hold the double, so each entry takes 4 + 8 = 12 bytes.
        super(8);
    }

    public void add(int id, float time, double value) {
        ByteBuffer block = super.add(id, time);
        // Must directly follow the time, because loadValue reads the double immediately after the
        // iterator reads the float.
        block.putDouble(value);
    }

    public double getValue(int index) {
        final ByteBuffer block = getBlockForIndex(index);
        // getBaseAddress skips the 4-byte time; with 12-byte entries, index 3 in a block reads at
        // 3 * 12 + 4 = 40.
        return block.getDouble(getBaseAddress(index));
    }

    @Override
    public DoubleValueIterator iterator(int id) {
        return new DoubleValueIterator(id, this);
    }

    public static class DoubleValueIterator extends TimedValueIterator {

        double value = 0;

        private DoubleValueIterator(int id, TimedDoubleAttribute container) {
            super(id, container);
        }

        @Override
        public void loadValue(ByteBuffer bblock) {
            value = bblock.getDouble();
        }

        public double getValue() {
            return value;
        }
    }
}
