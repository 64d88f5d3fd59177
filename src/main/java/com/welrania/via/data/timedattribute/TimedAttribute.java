package com.welrania.via.data.timedattribute;

import gnu.trove.procedure.TIntIntProcedure;

import java.nio.ByteBuffer;

/**
 * Superclass for timed attributes. Entries for the same element are sorted by
 * time, ascending.
 */
public abstract class TimedAttribute extends BlockStoredAttribute {
    /**
     * Every entry starts with a 4-byte float time, followed by the subclass's value bytes.
     */
    public TimedAttribute(int additionalBytes) {
        super(4 + additionalBytes);
    }

    /**
     * Returns the block positioned just after the time so the subclass can append its value.
     */
    protected ByteBuffer add(int id, float time) {
        ByteBuffer block = super.add(id);
        block.putFloat(time);
        return block;
    }

    @Override
    public abstract TimedValueIterator iterator(int id);

    public abstract static class TimedValueIterator extends BlockStoredAttribute.ValueIterator {

        float time = Float.NaN;

        public TimedValueIterator(int id, TimedAttribute container) {
            super(id, container);
        }

        public float getTime() {
            return time;
        }

        @Override
        public final void loadData(ByteBuffer bblock) {
            // Time comes first in each entry, so it must be read before the value.
            time = bblock.getFloat();
            loadValue(bblock);
        }

        /** load attribute-specific data into value */
        public abstract void loadValue(ByteBuffer bblock);
    }

    /**
     * Overridden to order each ID's data by time
     */
    @Override
    protected void postLock() {
        // Each id's entries are contiguous from its start index for its length, so each range is
        // sorted on its own.
        idMap.forEachEntry(new TIntIntProcedure() {

            public boolean execute(int key, int value) {
                int length = idLengthMap.get(key);
                // The upper bound is exclusive: an id at index 10 with 3 entries sorts indices 10
                // to 12.
                quickSort_byTime(value, value + length);
                return true;
            }
        });

    }

    /**
     * Address inside a data block for given index
     */
    int getBaseAddress(int index) {
        // Data blocks hold 1048576 entries each; index 1048577 is entry 1 of block 1.
        final int blockIndex = index / BLOCKSIZE;
        final int blockBase = blockIndex * BLOCKSIZE;
        // Skips the leading 4-byte time; with structureSize 12, entry 2 has its value at byte 28.
        return structureSize * (index - blockBase) + 4;
    }

    private void quickSort_byTime(int lo, int hi) {
        // Ranges are half-open, so size 0 or 1 needs no work.
        if (hi - lo <= 1) { // partition of 1 is sorted by definition!
            return;
        }

        // 1048576 entries per data block
        final int loBufferIdx = lo / BLOCKSIZE;
        final int hiBufferIdx = (hi - 1) / BLOCKSIZE;

        // Two entries are compared and swapped directly, since the partition loop below may not
        // reach the last element of tiny ranges.
        if (hi - lo == 2) {
            // special case for 2 entries here, because of symmetry problem below: quickSort will never include the
            // very last element for partitions < 3.
            float v1 = getBlock(loBufferIdx).getFloat(structureSize * (lo - loBufferIdx * BLOCKSIZE));
            float v2 = getBlock(hiBufferIdx).getFloat(structureSize * ((hi - 1) - hiBufferIdx * BLOCKSIZE));
            if (v1 > v2) {
                swap(lo, lo + 1);
            }
            return;
        }

        // The single-block path reads one buffer directly; the other path looks up the block for
        // every index.
        if (loBufferIdx == hiBufferIdx) {
            // simple case: the partition lies within one data buffers...
            quickSort_byTime_singleBlock(lo, hi);
        } else {
            // partition reaches over several buffers
            quickSort_byTime_multiBlocks(lo, hi);
        }
    }

    private void quickSort_byTime_singleBlock(int lo, int hi) {

        final int blockIndex = lo / BLOCKSIZE;
        ByteBuffer block = getBlock(blockIndex);

        final int offset = blockIndex * BLOCKSIZE;
        float pivot1 = block.getFloat(structureSize * (lo - offset));
        float pivot2 = block.getFloat(structureSize * ((hi - 1) - offset));
        float pivot3 = block.getFloat(structureSize * (((lo + hi) / 2) - offset));
        // Median of first, last and middle entry limits degenerate splits on already sorted input.
        float pivot = middle(pivot1, pivot2, pivot3);
        // temporary pivot is needed because values will identify points at the very left and right that have been
        // moved already to the center
        int pivotIndex;
        // The pivot's position is tracked while entries are swapped.
        if (pivot == pivot1) {
            pivotIndex = lo;
        } else if (pivot == pivot2) {
            pivotIndex = hi - 1;
        } else {
            pivotIndex = (lo + hi) / 2;
        }

        int leftCursor = lo;
        int rightCursor = hi - 1;

        // remember the elements need to be sorted *within the index interval*, independently of their values.
        // So all elements absolutely need to be sorted, not only find a partition that has values above and 
        // beyond the pivot value.
        while (true) {

            // skip over left values already on the right side
            while (leftCursor < rightCursor && block.getFloat(structureSize * (leftCursor - offset)) < pivot) {
                leftCursor++;
            }
            // skip over right values already on the left side                    
            while (rightCursor > leftCursor && block.getFloat(structureSize * (rightCursor - offset)) > pivot) {
                rightCursor--;
            }

            if (leftCursor >= rightCursor) {
                break;
            }

            swap(leftCursor, rightCursor);
            // A swap that moves the pivot entry also moves its recorded index.
            if (leftCursor == pivotIndex) {
                pivotIndex = rightCursor;
            } else if (rightCursor == pivotIndex) {
                pivotIndex = leftCursor;
            }

            leftCursor++;
            rightCursor--;
        }

        // if cursors are pointing to the same index, that entry belongs left when its value is smaller than pivot
        if (leftCursor == rightCursor) {
            if (block.getFloat(structureSize * (rightCursor - offset)) < pivot) {
                leftCursor++;
            }
        }

        final int partition = leftCursor;

        // The partition index splits the range; both halves recurse through the dispatcher so
        // block boundaries are rechecked.
        quickSort_byTime(lo, partition);
        quickSort_byTime(partition, hi);
    }

    /**
     * Reads the time at byte offset 0 of the entry, across block boundaries.
     */
    float getTime(int index) {
        final int blockIndex = index / BLOCKSIZE;
        ByteBuffer block = getBlock(blockIndex);
        final int offset = blockIndex * BLOCKSIZE;
        return block.getFloat(structureSize * (index - offset));
    }

    private void quickSort_byTime_multiBlocks(int lo, int hi) {
        float pivot1 = getTime(lo);
        float pivot2 = getTime(hi - 1);
        float pivot3 = getTime((lo + hi) / 2);
        float pivot = middle(pivot1, pivot2, pivot3);
        // temporary pivot is needed because values will identify points at the very left and right that have been
        // moved already to the center
        int pivotIndex;
        if (pivot == pivot1) {
            pivotIndex = lo;
        } else if (pivot == pivot2) {
            pivotIndex = hi - 1;
        } else {
            pivotIndex = (lo + hi) / 2;
        }

        int leftCursor = lo;
        int rightCursor = hi - 1;
        while (true) {
            // skip over left values already on the right side
            while (leftCursor < rightCursor && getTime(leftCursor) <= pivot) {
                leftCursor++;
            }

            // skip over right values already on the left side
            while (getTime(rightCursor) > pivot) {
                rightCursor--;
            }

            // done right now?
            if (leftCursor >= rightCursor) {
                break;
            }

            swap(leftCursor, rightCursor);
            if (leftCursor == pivotIndex) {
                pivotIndex = rightCursor;
            } else if (rightCursor == pivotIndex) {
                pivotIndex = leftCursor;
            }

            leftCursor++;
            rightCursor--;
        }

        // do another swap if cursors are pointing to the same index (but only if value is smaller than pivot)
        if (leftCursor == rightCursor) {
            if (getTime(rightCursor) < pivot) {
                swap(pivotIndex, rightCursor);
            }
        }

        final int partition = leftCursor;
        quickSort_byTime(lo, partition);
        quickSort_byTime(partition, hi);
    }

    /**
     * Copies whole entries (time and value) so pairs stay together; the two entries may lie in
     * different blocks.
     */
    private void swap(int left, int right) {
        final ByteBuffer leftBlock = getBlock(left / BLOCKSIZE);
        final ByteBuffer rightBlock = getBlock(right / BLOCKSIZE);

        byte[] tmpLeft = new byte[structureSize];
        byte[] tmpRight = new byte[structureSize];
        leftBlock.position(structureSize * (left - (left / BLOCKSIZE) * BLOCKSIZE));
        leftBlock.get(tmpLeft);
        rightBlock.position(structureSize * (right - (right / BLOCKSIZE) * BLOCKSIZE));
        rightBlock.get(tmpRight);
        rightBlock.position(structureSize * (right - (right / BLOCKSIZE) * BLOCKSIZE));
        rightBlock.put(tmpLeft);
        leftBlock.position(structureSize * (left - (left / BLOCKSIZE) * BLOCKSIZE));
        leftBlock.put(tmpRight);
    }

    private float middle(float pivot1, float pivot2, float pivot3) {
        // Returns the middle value of three; for 5, 1, 3 it returns 3.
        return pivot1 > pivot2 ? (pivot1 > pivot3 ? (pivot2 > pivot3 ? pivot2 : pivot3) : pivot1) : (pivot3 < pivot1 ? pivot1
                : (pivot2 < pivot3 ? pivot2 : pivot3));
    }

    public Finder newFinder() {
        return new Finder(this);
    }

    public static class Finder {
        private final TimedAttribute container;
        private int start = -1;
        private int floorPos = -1;
        private int ceilPos = -1;

        protected Finder(TimedAttribute container) {
            this.container = container;
        }

        /**
         * Scans entries of the id in time order: floor is the last with time at most qTime, ceil
         * the first with time above it, or the last entry when none is later. Returns false for an
         * unknown id.
         */
        public boolean find(int qId, double qTime) {
            start = container.idMap.get(qId);
            floorPos = -1;
            ceilPos = -1;

            if (start >= 0) {
                ValueIterator iter = container.iterator(qId);

                int pos = 0;
                while (iter.hasNext()) {
                    iter.next();
                    // Set before the comparison, so when all times are at most qTime, ceil ends
                    // equal to floor.
                    ceilPos = pos; // set it every time until time matches 
                    double time = container.getTime(start + pos);
                    if (time > qTime) {
                        break;
                    }

                    floorPos = pos; // set this pos before increasing
                    pos++;
                }
            }

            return start >= 0;
        }

        public boolean hasFloor() {
            return floorPos >= 0;
        }

        public boolean hasCeil() {
            return ceilPos >= 0;
        }

        /**
         * Only meaningful when hasFloor() is true; otherwise it returns start - 1.
         */
        public int getFloorIndex() {
            return start + floorPos;
        }

        public int getCeilIndex() {
            return start + ceilPos;
        }
    }
}
