/*
 * Keeps one long value per entry, laid out directly after the float time that TimedAttribute
 * manages. add writes the value after the time, getValue reads it by index, and LongValueIterator
 * yields it together with its time.
 */
package com.welrania.via.data.timedattribute;

import java.nio.ByteBuffer;

/**
 * Storage for timed attributes.
 */
public class TimedLongAttribute extends TimedAttribute {

    public TimedLongAttribute() {
        // The long needs 8 more bytes, so an entry spans 12 bytes: the 4-byte time, then the
        // value.
        super(8);
    }


    public void add(int id, float time, long value) {
        ByteBuffer block = super.add(id, time);
        // Follows the time immediately, matching the read order of loadData and then loadValue.
        block.putLong(value);
    }


    public long getValue(int index) {
        final ByteBuffer block = getBlockForIndex(index);
        // The base address adds 4 to skip the time, so with 12-byte entries index 2 reads at 2 *
        // 12 + 4 = 28.
        return block.getLong(getBaseAddress(index));
    }

    @Override
    public LongValueIterator iterator(int id) {
        return new LongValueIterator(id, this);
    }

    public static class LongValueIterator extends TimedValueIterator {

        long value = 0;

        private LongValueIterator(int id, TimedLongAttribute container) {
            super(id, container);
        }

        @Override
        public void loadValue(ByteBuffer bblock) {
            value = bblock.getLong();
        }

        public long getValue() {
            return value;
        }
    }
}
