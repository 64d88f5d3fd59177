package com.welrania.via.data.xyt;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The XytIntAttribute can hold Integer values.
 */
@SuppressWarnings("unused")
public final class XytIntAttribute extends XytAttribute {

    /**
     * Items are split into blocks of container.getBlockSize() entries; block n holds item indices
     * n*blockSize up to (n+1)*blockSize-1.
     */
    private final ArrayList<IntsBlock> blocks = new ArrayList<>();
    /**
     * Value every fresh block slot starts with; the optimizer also treats it as "no value" and
     * keeps it in dictionary slot 0.
     */
    private final int missingValue;

    /**
     * Create a new XytIntAttribute with the given name.
     * <p>
     * If data does not contain a value for an item, Integer 0 is used.
     *
     * @param container     The container that this attribute belongs to.
     * @param attributeName The name of the attribute.
     */
    public XytIntAttribute(XytContainer container, final String attributeName) {
        this(container, attributeName, 0);
    }

    /**
     * Create a new XytIntAttribute with the given name.
     * <p>
     * If data does not contain a value for an item, the given missingValue is used.
     *
     * @param container     The container that this attribute belongs to.
     * @param attributeName The name of the attribute.
     * @param missingValue  The value to use if no value is defined for an item.
     */
    public XytIntAttribute(XytContainer container, final String attributeName, final int missingValue) {
        super(container, attributeName);
        this.missingValue = missingValue;
    }

    /**
     * This method sets the given Object for the selected item.
     * <p>
     * For this attribute, the object must be an Integer.
     *
     * @param item  The selected item.
     * @param value The value to set.
     */
    @Override
    public void set(XytItem item, Object value) {
        if (value instanceof Integer) {
            set(item, (int) value);
        } else {
            throw new UnsupportedOperationException("Only Integer values are supported.");
        }
    }

    /**
     * This method sets the given int for the selected item.
     *
     * @param item  The selected item.
     * @param value The value to set.
     */
    public void set(XytItem item, int value) {
        // Block number and offset within it; the long item index is narrowed to int, so this
        // assumes fewer than 2^31 blocks.
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        IntsBlock block = getBlock(idx);
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        block.put(offset, value);
    }

    /**
     * Compacts every block that is still a plain array; after this, set fails with
     * UnsupportedOperationException for any compacted block.
     */
    @Override
    public void writeLock() {
        for (int i = 0, n = blocks.size(); i < n; i++) {
            optimizeBlock(i);
        }
    }

    /**
     * Drops all blocks; later writes recreate them filled with missingValue, and reads there
     * return missingValue.
     */
    @Override
    public void clear() {
        blocks.clear();
    }

    /**
     * Grows the list up to idx, first compacting the current last block, so writing is expected to
     * go forward by item index and earlier blocks become read-only.
     */
    private IntsBlock getBlock(int idx) {
        if (idx >= blocks.size()) {
            if (!blocks.isEmpty()) {
                optimizeBlock(blocks.size() - 1);
            }
            // The bound is re-evaluated as blocks grows, yet still adds exactly the missing count;
            // with 2 blocks and idx 4 it adds 3.
            while (blocks.size() <= idx) {
                blocks.add(createBlock());
            }
        }
        return blocks.get(idx);
    }

    private IntsBlock createBlock() {
        return new ArrayBlock(container.getBlockSize(), missingValue);
    }

    /**
     * Replaces a plain block by a dictionary of distinct values plus a per-slot index into it,
     * when that takes fewer bytes.
     */
    private void optimizeBlock(int index) {
        IntsBlock block = blocks.get(index);
        if (block instanceof ArrayBlock) {
            ArrayBlock ab = (ArrayBlock) block;
            if (ab.isOptimized) {
                return;
            }

            // Slots holding missingValue keep index 0 here, so they read back as values[0], which
            // is reserved for missingValue.
            int[] values = new int[ab.values.length + 1];
            int[] indices = new int[ab.values.length];
            values[0] = missingValue;
            int cnt = 1;
            // The map's no-entry value is -1, which is why -1 marks a value not yet in the
            // dictionary.
            TIntIntMap idxMap = new TIntIntHashMap(ab.values.length, 0.75f, missingValue, -1);
            for (int i = 0; i < ab.values.length; i++) {
                int d = ab.values[i];
                if (d != missingValue) {
                    int idx = idxMap.get(d);
                    if (idx == -1) {
                        values[cnt] = d;
                        indices[i] = cnt;
                        idxMap.put(d, cnt);
                        cnt++;
                    } else {
                        indices[i] = idx;
                    }
                }
            }

            // Byte indices are signed, so at most 127 distinct values are allowed before widening
            // to short.
            if (cnt <= Byte.MAX_VALUE && optimizeUseful(cnt, 1)) {
                int[] vs = new int[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedIntsBlockByte(vs, indices));
            } else if (cnt <= Short.MAX_VALUE && optimizeUseful(cnt, 2)) {
                int[] vs = new int[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedIntsBlockShort(vs, indices));
            } else if (optimizeUseful(cnt, 4)) {
                int[] vs = new int[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedIntsBlockInt(vs, indices));
            } else {
                // Marked so the same block is not scanned again when it stays a plain array.
                ab.isOptimized = true;
            }
        }
    }

    /**
     * Compares bytes: dictionary of 4-byte ints plus one index per slot against 4 bytes per slot.
     * With blockSize 1000 and 10 values, 40 + 1000 < 4000.
     */
    private boolean optimizeUseful(int valueCounts, int indexBytes) {
        return (valueCounts * 4) + container.getBlockSize() * indexBytes < container.getBlockSize() * 4;
    }

    /**
     * These filters take doubles because filterBy compares each int widened to double.
     */
    public static XytDoubleFilterMethod largerThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(double d) {
                return d > value;
            }
        };
    }

    public static XytDoubleFilterMethod largerOrEqualThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(double d) {
                return d >= value;
            }
        };
    }

    public static XytDoubleFilterMethod smallerThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(double d) {
                return d < value;
            }
        };
    }

    public static XytDoubleFilterMethod smallerOrEqualThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(double d) {
                return d <= value;
            }
        };
    }

    /**
     * Returns a Double, not an Integer, even though set only accepts Integer.
     */
    @Override
    public Object get(XytItem item) {
        return (double) getInt(item);
    }

    public int getInt(XytItem item) {
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        if (idx >= blocks.size()) {
            return missingValue;
        }
        IntsBlock block = blocks.get(idx);
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        return block.get(offset);
    }

    /**
     * Walks blocks in order and stops each at container.size(), so slots past the last item are
     * never matched.
     */
    XytItemSet filterBy(XytDoubleFilterMethod filterMethod) {
        XytItemSet result = new XytItemSet();
        long idx = 0;
        long size = container.size();
        for (IntsBlock block : blocks) {
            long remaining = size - idx;
            if (remaining >= container.getBlockSize()) {
                remaining = container.getBlockSize();
            }

            for (int i = 0; i < remaining; i++) {
                double d = block.get(i);
                if (filterMethod.matches(d)) {
                    result.addItem(idx);
                }
                idx++;
            }
        }
        return result;
    }

    public static abstract class XytDoubleFilterMethod {
        public abstract boolean matches(double value);
    }

    private interface IntsBlock {
        void put(int index, int value);

        int get(int index);
    }

    private static class ArrayBlock implements IntsBlock {
        private final int values[];
        private boolean isOptimized = false;

        public ArrayBlock(int blockSize, int initValue) {
            values = new int[blockSize];
            Arrays.fill(values, initValue);
        }

        @Override
        public int get(int index) {
            return values[index];
        }

        @Override
        public void put(int index, int value) {
            values[index] = value;
        }
    }

    /**
     * Read-only; indices are stored as bytes, valid only while the dictionary has at most 127
     * entries.
     */
    private static class OptimizedIntsBlockByte implements IntsBlock {
        private final int values[];
        private final byte indices[];

        public OptimizedIntsBlockByte(int[] values, int[] indices) {
            this.values = values;
            this.indices = new byte[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (byte) indices[i];
            }
        }

        @Override
        public int get(int index) {
            return values[indices[index]];
        }

        @Override
        public void put(int index, int value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Read-only; indices stored as shorts, valid up to 32767 dictionary entries.
     */
    private static class OptimizedIntsBlockShort implements IntsBlock {

        private final int values[];
        private final short indices[];

        public OptimizedIntsBlockShort(int[] values, int[] indices) {
            this.values = values;
            this.indices = new short[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (short) indices[i];
            }
        }

        @Override
        public int get(int index) {
            return values[indices[index]];
        }

        @Override
        public void put(int index, int value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Read-only; shares the indices array passed in rather than copying it.
     */
    private static class OptimizedIntsBlockInt implements IntsBlock {
        private final int values[];
        private final int indices[];

        public OptimizedIntsBlockInt(int[] values, int[] indices) {
            this.values = values;
            this.indices = indices;
        }

        @Override
        public int get(int index) {
            return values[indices[index]];
        }

        @Override
        public void put(int index, int value) {
            throw new UnsupportedOperationException();
        }
    }
}
