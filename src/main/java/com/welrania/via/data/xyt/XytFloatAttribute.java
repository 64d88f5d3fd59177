package com.welrania.via.data.xyt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
* 
*  
* A container attribute that can store unlimited float values (one per item).
*
*/
public final class XytFloatAttribute extends XytAttribute {

    /**
     * The blocks of data for this attribute.
     * 
     * Each block represents the values for container.getBlockSize() values.
     */
    private final ArrayList<FloatsBlock> blocks = new ArrayList<>();
    
    public XytFloatAttribute(XytContainer container, String attributeName) {
        super(container, attributeName);
    }
    
    /**
     * Sets the attribute value of item.
     * 
     * value must be a Float, otherwise an UnsupportedOperationException is thrown.
     */
    public void set(final XytItem item, final Object value) {
        // Only boxed Float is accepted; a Double throws UnsupportedOperationException.
        if (value instanceof Float) {
            set(item, ((Float) value).floatValue());
        } else {
            throw new UnsupportedOperationException("Only Float values are supported.");
        }
    }
    
    public void set(final XytItem item, final float value) {
        // Example: index 120000 with block size 50000 gives block 2 and offset 20000.
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        // Creating a new block first freezes the previous last block, so writes must go in
        // ascending block order; a later write to a compressed block throws.
        FloatsBlock block = getBlock(idx);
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
     * Removes all data that is currently stored in the XytFloatAttribute.
     */
    public void clear() {
        this.blocks.clear();
    }
    
    /**
     * Returns the Floatsblock with the index idx.
     */
    private FloatsBlock getBlock(final int idx) {
        // Writes beyond the last block allocate blocks filled with NaN; reads there return NaN
        // without allocating.
        if (idx >= blocks.size()) {
            if (!blocks.isEmpty()) {
                // Only the block that was last until now is compressed; gaps added below stay
                // writable.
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
    private FloatsBlock createBlock() {
        return new ArrayBlock(container.getBlockSize());
    }
    
    /**
     * Optimizes the storage of the block with the index index.
     * 
     * The block will be stored as OptimizedFloatsBlock if the
     * block contains only a few different values, otherwise the
     * block will be stored as ArrayBlock (uncompressed).
     */
    private void optimizeBlock(final int index) {
        FloatsBlock block = blocks.get(index);
        if (block instanceof ArrayBlock) {
            ArrayBlock ab = (ArrayBlock) block;
            // A block already found not worth compressing is skipped.
            if (ab.isOptimized) {
                return;
            }
            
            float[] values = new float[ab.values.length];
            int[] indices = new int[ab.values.length];
            // distinct value counter
            int cnt = 0;
            Map<Integer, Integer> idxMap = new HashMap<>();
            for (int i = 0; i < ab.values.length; i++) {
                float f = ab.values[i];
                // Groups values by raw bits: the NaN fills collapse into one entry, while +0.0 and
                // -0.0 stay separate.
                int bits = Float.floatToRawIntBits(f);
                Integer idx = idxMap.get(bits);
                if (idx == null) {
                    // not found, store value, and index
                    values[cnt] = f;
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
            
            // Signed byte indices allow at most 127 distinct values.
            if (cnt <= Byte.MAX_VALUE && optimizeUseful(cnt, 1)) {
                float[] vs = new float[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedFloatsBlockByte(vs, indices));
                return;
            }
            
            // Short indices allow up to 32767 distinct values.
            if (cnt <= Short.MAX_VALUE && optimizeUseful(cnt, 2)) {
                float[] vs = new float[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedFloatsBlockShort(vs, indices));
                return;
            }
            
            if (optimizeUseful(cnt, 4)) {
                float[] vs = new float[cnt];
                System.arraycopy(values, 0, vs, 0, cnt);
                blocks.set(index, new OptimizedFloatsBlockInt(vs, indices));
                return;
            }
            
            // Marks the block as not worth compressing; it keeps accepting puts.
            ab.isOptimized = true;
        }
    }
    
    /**
     * Returns true if the chosen optimization really reduces the memory consumption.
     * 
     * valueCounts is the number of unique float values in the List of Data values.
     * 
     * indexBytes is the number of bytes that are used for the int index that maps
     * the data values to the former data values.
     */
    private boolean optimizeUseful(int valueCounts, int indexBytes) {
        //  valueCounts * 4: the number of valueCount float values
        //  container.getBlockSize() * indexBytes: we need an int|short|byte-value as index for each value in the
        //  container.getBlockSize() * 4: no compression
        return (valueCounts * 4 + container.getBlockSize() * indexBytes) < (container.getBlockSize() * 4);
    }
    
    /**
     * A simple FloatsBlock is used to abstract the memory
     * implementation of arrays of float values.
     */
    private interface FloatsBlock {
        public void put(final int index, final float d);
        public float get(final int index);
    }
    
    /**
     * Compares values as double; each stored float is widened before matching.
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
        return getFloat(item);
    }
    
    public float getFloat(final XytItem item) { 
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        if (idx >= blocks.size()) {
            return Float.NaN;
        }
        FloatsBlock block = blocks.get(idx);
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        return block.get(offset);
    }

    /**
     * Walks the blocks in order; the last block stops at container.size().
     */
    XytItemSet filterBy(XytDoubleFilterMethod filterMethod) {
        XytItemSet result = new XytItemSet();
        long idx = 0;
        final long size = container.size();
        for (FloatsBlock block : blocks) {
            long remaining = size - idx;
            if (remaining >= container.getBlockSize()) {
                remaining = container.getBlockSize();
            }
            for (int i = 0; i < remaining; i++) {
                // Widening from float is exact, but a bound given as double may lie between two
                // float values.
                double d = block.get(i);
                if (filterMethod.matches(d)) {
                    result.addItem(idx);
                }
                idx += 1;
            }
        }
        return result;
    }
    
    private static class ArrayBlock implements FloatsBlock {
        
        private final float[] values;
        
        private boolean isOptimized = false;
        
        public ArrayBlock(final int blockSize) {
            this.values = new float[blockSize];
            // NaN marks values never set; it never matches any of the filters here.
            Arrays.fill(values, Float.NaN);
        }
        
        @Override
        public float get(final int index) {
            return values[index];
        }
        
        @Override
        public void put(final int index, final float d) {
            values[index] = d;
        }
    }
    
    /**
     * Frozen block storing each value once plus one byte index per slot.
     */
    private static class OptimizedFloatsBlockByte implements FloatsBlock {
        private final float[] values;
        private final byte[] indices;
        public OptimizedFloatsBlockByte(final float[] values, final int[] indices) {
            this.values = values;
            this.indices = new byte[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (byte) indices[i];
            }
        }
        public float get(int index) {
            // The indices are non-negative, because only blocks with at most 127 distinct values
            // get this form.
            return values[indices[index]];
        }
        @Override
        public void put(int index, float d) {
            throw new UnsupportedOperationException();
        }
    }
    
    private static class OptimizedFloatsBlockShort implements FloatsBlock {
        private final float[] values;
        private final short[] indices;
        public OptimizedFloatsBlockShort(final float[] values, final int[] indices) {
            this.values = values;
            this.indices = new short[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = (short) indices[i];
            }
        }
        public float get(int index) {
            return values[indices[index]];
        }
        @Override
        public void put(int index, float d) {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Shares the indices array built during optimization rather than copying it.
     */
    private static class OptimizedFloatsBlockInt implements FloatsBlock {
        private final float[] values;
        private final int[] indices;
        public OptimizedFloatsBlockInt(final float[] values, final int[] indices) {
            this.values = values;
            this.indices = indices;
        }
        public float get(int index) {
            return values[indices[index]];
        }
        @Override
        public void put(int index, float d) {
            throw new UnsupportedOperationException();
        }
    }
}
