package com.welrania.via.data.xyt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
* 
*  
* A container attribute that can store unlimited double values (one per item).
*
*/
public final class XytDoubleAttribute extends XytAttribute {

    /**
     * The blocks of data for this attribute.
     * 
     * Each block represents the values for container.getBlockSize() values.
     */
    private final ArrayList<DoublesBlock> blocks = new ArrayList<>();
    
    public XytDoubleAttribute(XytContainer container, String attributeName) {
        super(container, attributeName);
    }
    
    /**
     * Sets the attribute value of item.
     * 
     * value must be a Double, otherwise an UnsupportedOperationException is thrown.
     */
    public void set(final XytItem item, final Object value) {
        // Only boxed Double is accepted; an Integer or Float throws even though it could be
        // widened.
        if (value instanceof Double) {
            set(item, ((Double) value).doubleValue());
        } else {
            throw new UnsupportedOperationException("Only Double values are supported.");
        }
    }
    
    public void set(final XytItem item, final double value) {
        // Example: index 120000 with block size 50000 gives block 2 and offset 20000.
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        // Creating a new block first freezes the previous last block, so writes must go in
        // ascending block order; a later write to a compressed block throws
        // UnsupportedOperationException.
        DoublesBlock block = getBlock(idx);
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        block.put(offset, value);
    }
    
    /**
     * Marks the end of the write phase. The internal structure
     * of the container attributes will be optimized.
     */
    public void writeLock() {
        // Compresses every block, the last one included, which getBlock never froze.
        int n = blocks.size();
        for (int i = 0; i < n; i++) {
            optimizeBlock(i);
        }
    }
    
    /**
     * Removes all data that is currently stored in the XytDoubleAttribute.
     */
    public void clear() {
        this.blocks.clear();
    }
    
    /**
     * Returns the DoublesBlock with the index idx.
     */
    private DoublesBlock getBlock(final int idx) {
        // Writes beyond the last block allocate blocks filled with NaN; reads there return NaN
        // without allocating.
        if (idx >= blocks.size()) {
            if (!blocks.isEmpty()) {
                // Only the block that was last until now is compressed, so gaps filled by the loop
                // below stay writable ArrayBlocks.
                optimizeBlock(this.blocks.size() - 1);
            }
            int missing = idx - blocks.size() + 1;
            for (int i = 0; i < missing; i++) {
                blocks.add(createBlock());
            }
        }
        return blocks.get(idx);
    }

    /**
     * Creates a new block with size container.getBlockSize() Data values.
     */
    private DoublesBlock createBlock() {
        return new ArrayBlock(container.getBlockSize());
    }
    
    /**
     * Optimizes the storage of the block with the index index.
     * 
     * The block will be stored as OptimizedDoublesBlock if the
     * block contains only a few different values, otherwise the
     * block will be stored as ArrayBlock (uncompressed).
     */
    private void optimizeBlock(final int index) {
        DoublesBlock block = blocks.get(index);
        if (block instanceof ArrayBlock) {
            ArrayBlock ab = (ArrayBlock) block;
            // A block that proved not worth compressing is skipped without scanning it again.
            if (ab.isOptimized) {
                return;
            }
            
            double[] values = new double[ab.values.length];
            int[] indices = new int[ab.values.length];
            // distinct value counter
            int cnt = 0;
            Map<Long, Integer> idxMap = new HashMap<>();
            for (int i = 0; i < ab.values.length; i++) {
                double d = ab.values[i];
                // Groups values by raw bits, so the identical NaN fills collapse into one entry,
                // while +0.0 and -0.0 stay apart.
                long bits = Double.doubleToRawLongBits(d);
                Integer idx = idxMap.get(bits);
                if (idx == null) {
                    // not found, store value, and index
                    values[cnt] = d;
                    indices[i] = cnt;
                    idxMap.put(bits, cnt);
                    cnt++;
                } else {
                    // value has already been found,
                    // so we only store the index of the
                    // already defined value.
                    indices[i] = idx.intValue();
                }
            }
            
            // Byte indices are signed, so only up to 127 distinct values fit in the non-negative
            // range.
            if (cnt <= Byte.MAX_VALUE && optimizeUseful(cnt, 1)) {
                double[] vs = new double[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedDoublesBlockByte(vs, indices));
                return;
            }
            
            // Short indices go up to Short.MAX_VALUE, 32767, distinct values.
            if (cnt <= Short.MAX_VALUE && optimizeUseful(cnt, 2)) {
                double[] vs = new double[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedDoublesBlockShort(vs, indices));
                return;
            }
            
            if (optimizeUseful(cnt, 4)) {
                double[] vs = new double[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedDoublesBlockInt(vs, indices));
                return;
            }
            
            // Marks the block so it is not scanned again; it keeps accepting puts.
            ab.isOptimized = true;
        }
    }
    
    /**
     * Returns true if the chosen optimization really reduces the memory consumption.
     * 
     * valueCounts is the number of unique double values in the List of Data values.
     * 
     * indexBytes is the number of bytes that are used for the int index that maps
     * the data values to the former data values.
     */
    private boolean optimizeUseful(int valueCounts, int indexBytes) {
        //  valueCounts * 8: the number of valueCount double values
        //  container.getBlockSize() * indexBytes: we need an int|short|byte-value as index for each value in the
        //  container.getBlockSize() * 8: no compression
        return (valueCounts * 8 + container.getBlockSize() * indexBytes) < (container.getBlockSize() * 8);
    }
    
    /**
     * A simple DoublesBlock is used to abstract the memory
     * implementation of arrays of double values.
     */
    private interface DoublesBlock {
        public void put(final int index, final double d);
        public double get(final int index);
    }
    
    /**
     * Tests a single double value; used by filterBy to test the stored values.
     */
    public static abstract class XytDoubleFilterMethod {
        public abstract boolean matches(final double d);
    }
    
    public static XytDoubleFilterMethod largerThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(final double d) {
                return d > value; 
            }
        };
    }
    
    public static XytDoubleFilterMethod largerOrEqualThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(final double d) {
                return d >= value; 
            }
        };
    }
    
    public static XytDoubleFilterMethod smallerThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(final double d) {
                return d < value; 
            }
        };
    }
    
    public static XytDoubleFilterMethod smallerOrEqualThan(final double value) {
        return new XytDoubleFilterMethod() {
            @Override
            public boolean matches(final double d) {
                return d <= value; 
            }
        };
    }

    @Override
    public Object get(final XytItem item) {
        return getDouble(item);
    }
    
    public double getDouble(final XytItem item) { 
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        if (idx >= blocks.size()) {
            return Double.NaN;
        }
        DoublesBlock block = blocks.get(idx);
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        return block.get(offset);
    }

    /**
     * Walks the blocks in order; the last block stops at container.size(), so unused slots of it
     * are skipped.
     */
    XytItemSet filterBy(XytDoubleFilterMethod filterMethod) {
        XytItemSet result = new XytItemSet();
        long idx = 0;
        final long size = container.size();
        for (DoublesBlock block : blocks) {
            // Example: with size 120000, blocks 0 and 1 scan 50000 values and block 2 scans 20000.
            long remaining = size - idx;
            if (remaining >= container.getBlockSize()) {
                remaining = container.getBlockSize();
            }
            for (int i = 0; i < remaining; i++) {
                double d = block.get(i);
                if (filterMethod.matches(d)) {
                    result.addItem(idx);
                }
                idx += 1;
            }
        }
        return result;
    }
    
    private static class ArrayBlock implements DoublesBlock {
        
        private final double[] values;
        
        private boolean isOptimized = false;
        
        public ArrayBlock(final int blockSize) {
            this.values = new double[blockSize];
            // NaN marks values never set; NaN fails every comparison, so these never match the
            // filters here.
            Arrays.fill(values, Double.NaN);
        }
        
        @Override
        public double get(final int index) {
            return values[index];
        }
        
        @Override
        public void put(final int index, final double d) {
            values[index] = d;
        }
    }
    
    /**
     * Frozen block storing each value once plus one byte index per slot.
     */
    private static class OptimizedDoublesBlockByte implements DoublesBlock {
        private final double[] values;
        private final byte[] indices;
        public OptimizedDoublesBlockByte(final double[] values, final int[] indices) {
            this.values = values;
            this.indices = new byte[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (byte) indices[i];
            }
        }
        public double get(int index) {
            // The indices are non-negative here, because only blocks with at most 127 distinct
            // values get this form.
            return values[indices[index]];
        }
        @Override
        public void put(int index, double d) {
            throw new UnsupportedOperationException();
        }
    }
    
    private static class OptimizedDoublesBlockShort implements DoublesBlock {
        private final double[] values;
        private final short[] indices;
        public OptimizedDoublesBlockShort(final double[] values, final int[] indices) {
            this.values = values;
            this.indices = new short[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (short) indices[i];
            }
        }
        public double get(int index) {
            return values[indices[index]];
        }
        @Override
        public void put(int index, double d) {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Shares the indices array built during optimization rather than copying it.
     */
    private static class OptimizedDoublesBlockInt implements DoublesBlock {
        private final double[] values;
        private final int[] indices;
        public OptimizedDoublesBlockInt(final double[] values, final int[] indices) {
            this.values = values;
            this.indices = indices;
        }
        public double get(int index) {
            return values[indices[index]];
        }
        @Override
        public void put(int index, double d) {
            throw new UnsupportedOperationException();
        }
    }
}
