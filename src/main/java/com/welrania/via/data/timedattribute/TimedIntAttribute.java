/*
 * Holds one int value per entry after the float time that TimedAttribute stores and sorts on.
 * Values are written by add right after the time, and they are read back either directly by index
 * or, in time order, through IntValueIterator.
 */
package com.welrania.via.data.timedattribute;

import java.nio.ByteBuffer;

/**
 * Storage for timed attributes.
 */
public class TimedIntAttribute extends TimedAttribute {

    public TimedIntAttribute() {
        // Four extra bytes for the int give an 8-byte entry, 4 for the time and 4 for the value.
        super(4);
    }


    public void add(int id, float time, int value) {
        ByteBuffer block = super.add(id, time);
        // Written straight after the time, the position loadValue expects when it reads the int.
        block.putInt(value);
    }


    public int getValue(int index) {
        final ByteBuffer block = getBlockForIndex(index);
        // With 8-byte entries, index 5 of a block reads the int at 5 * 8 + 4 = 44, just past that
        // entry's time.
        return block.getInt(getBaseAddress(index));
    }

    @Override
    public IntValueIterator iterator(int id) {
        return new IntValueIterator(id, this);
    }

    public static class IntValueIterator extends TimedValueIterator {

        int value = 0;

        private IntValueIterator(int id, TimedIntAttribute container) {
            super(id, container);
        }

        @Override
        public void loadValue(ByteBuffer bblock) {
            value = bblock.getInt();
        }

        public int getValue() {
            return value;
        }
    }
}
