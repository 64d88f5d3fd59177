/*
 * Stores one String per item index in blocks of container.getBlockSize() consecutive slots. Writes
 * go into a writable block that keeps each distinct string once. When a write reaches a later
 * block, or writeLock runs, a block is sealed into a read-only form: each distinct string appears
 * once as length-prefixed UTF-8 bytes, each slot keeps a position into them, and the narrowest
 * index type that fits is used. Reads map an item index to a block and offset, and indices past
 * the last block read null. filterBy walks the blocks up to container.size() and lets sealed full
 * blocks test each distinct string only once.
 */
package com.welrania.via.data.xyt;

import com.welrania.utils.collections.IntSet;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This XytAttribute handles String values.
 * <p>
 * It is optimized to occupy as little memory as possible.
 */
@SuppressWarnings("unused")
public class XytStringAttribute extends XytAttribute {

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    /**
     * Thresholds for writeLength: an encoded value below 2^7 takes one byte, below 2^14 two bytes,
     * and below 2^22 three bytes.
     */
    private static final int POWER_2_7 = (int) Math.pow(2, 7);
    private static final int POWER_2_14 = (int) Math.pow(2, 14);
    private static final int POWER_2_22 = (int) Math.pow(2, 22);

    /**
     * Entry k covers item indices k*blockSize to (k+1)*blockSize-1. Only blocks not yet passed by
     * a later write, or not yet hit by writeLock, are still writable.
     */
    private final ArrayList<StringsBlock> blocks = new ArrayList<>();

    /**
     * Create a new XytStringAttribute.
     *
     * @param container     The container that this attribute belongs to.
     * @param attributeName The attribute name.
     */
    public XytStringAttribute(XytContainer container, String attributeName) {
        super(container, attributeName);
    }

    /**
     * This method stores the given String for the selected item.
     * <p>
     * A null value is ignored, any other non-String value is rejected.
     *
     * @param item  The selected item.
     * @param value The value to set.
     */
    @Override
    public void set(XytItem item, Object value) {
        // Null is ignored rather than stored, so it cannot erase a value already set for the item.
        if (value instanceof String) {
            // Example: with blockSize 1000, item 2345 lands in block 2 at offset 345.
            int idx = (int) (item.getItemIndex() / container.getBlockSize());
            int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
            // getBlock may seal the previous last block, and a later write into a sealed block
            // throws UnsupportedOperationException. Items should therefore be written in ascending
            // block order.
            StringsBlock block = getBlock(idx);
            block.putString(offset, (String) value);
        } else if (value != null) {
            throw new UnsupportedOperationException("Only Strings are supported.");
        }
    }

    /**
     * This method returns the String for the selected item.
     *
     * @param item The selected item.
     * @return The String value for the item.
     */
    @Override
    public String get(XytItem item) {
        int idx = (int) (item.getItemIndex() / container.getBlockSize());
        int offset = (int) (item.getItemIndex() - idx * container.getBlockSize());
        // Items beyond every created block read null, the same as unset slots.
        if (idx >= blocks.size()) {
            return null;
        }
        StringsBlock block = blocks.get(idx);
        return block.getString(offset);
    }

    @Override
    public void writeLock() {
        // Seals every block so that the attribute becomes read-only. Blocks that are already
        // sealed are skipped by optimizeBlock.
        for (int i = 0, n = blocks.size(); i < n; i++) {
            optimizeBlock(i);
        }
    }

    @Override
    public void clear() {
        blocks.clear();
    }

    private StringsBlock getBlock(int idx) {
        if (idx >= blocks.size()) {
            if (!blocks.isEmpty()) {
                // Only the current last block is sealed before growing. Blocks added in between by
                // the loop stay writable until a later growth or writeLock.
                optimizeBlock(blocks.size() - 1);
            }
            for (int i = blocks.size(); i <= idx; i++) {
                blocks.add(createBlock());
            }
        }
        return blocks.get(idx);
    }

    private StringsBlock createBlock() {
        return new WritableStringsBlock(container.getBlockSize());
    }

    private void optimizeBlock(int index) {
        StringsBlock block = blocks.get(index);
        // Read-only blocks are left as they are, so sealing twice has no further effect.
        if (block instanceof WritableStringsBlock) {
            int blockSize = container.getBlockSize();
            ByteBuffer tmp = ByteBuffer.allocate(5 * blockSize); // initial capacity, grown when needed
            // positions[i] is one plus the byte offset of slot i's record in the buffer, which
            // leaves 0 free to mean null.
            int positions[] = new int[blockSize];
            int maxPosition = 0;
            int cntPositions = 0;
            Map<String, Integer> stringPositions = new HashMap<>();
            for (int i = 0; i < blockSize; i++) {
                String val = block.getString(i);
                // Null slots are skipped; they stay at position 0 and read back as null.
                if (val == null) {
                    continue;
                }
                // Equal strings share one record. Example: slots "a","b","a",null give buffer
                // bytes [2,'a',2,'b'], positions 1,3,1,0 and cntPositions 2.
                Integer newPosition = stringPositions.get(val);
                if (newPosition == null) {
                    int pos = tmp.position() + 1;
                    positions[i] = pos;
                    maxPosition = pos;
                    cntPositions++;

                    stringPositions.put(val, pos);

                    byte bytes[] = val.getBytes(UTF8);
                    // The check keeps room for up to 3 length bytes plus the UTF-8 bytes. The new
                    // size is 1.1 times the old capacity, but never less than this record needs.
                    if (tmp.capacity() - pos < 4 + bytes.length) {
                        int minSize = pos + 4 + bytes.length;
                        int newSize = (int) (tmp.capacity() * 1.1);
                        if (newSize < minSize) {
                            newSize = minSize;
                        }
                        ByteBuffer newData = ByteBuffer.allocate(newSize);
                        // put copies from position 0 to the limit, which still equals the old
                        // capacity, so every written byte moves over. The write position is then
                        // restored to pos - 1, the start of this record.
                        tmp.position(0);
                        newData.put(tmp);
                        tmp = newData;
                        tmp.position(pos - 1);
                    }
                    writeLength(tmp, bytes.length);
                    tmp.put(bytes);
                } else {
                    positions[i] = newPosition;
                }
            }

            // Trims the sealed data to exactly the bytes written.
            byte bytes[] = new byte[tmp.position()];
            tmp.flip();
            tmp.get(bytes);

            // With no strings the block reads all null. Up to 127 distinct strings get a one-byte
            // index per slot. Otherwise short positions are used if every offset fits in a short,
            // and int positions if not.
            if (cntPositions == 0) {
                blocks.set(index, new ReadonlyStringsBlockEmptyIndex());
            } else if (cntPositions <= Byte.MAX_VALUE) {
                blocks.set(index, new ReadonlyStringsBlockByteIndex(bytes, positions, cntPositions));
            } else if (maxPosition <= Short.MAX_VALUE) {
                blocks.set(index, new ReadonlyStringsBlockShortPositions(bytes, positions, cntPositions));
            } else {
                blocks.set(index, new ReadonlyStringsBlockIntPositions(bytes, positions, cntPositions));
            }
        }
    }

    public XytItemSet filterBy(XytStringFilterMethod filterMethod) {
        XytStringFilterMethod fm = filterMethod;
        XytItemSet result = new XytItemSet();
        long idx = 0;
        long size = container.size();
        for (StringsBlock block : blocks) {
            // remaining is blockSize for full blocks and smaller for the block holding the last of
            // container.size() items. Blocks past that point get zero or less and add nothing.
            long remaining = size - idx;
            if (remaining >= container.getBlockSize()) {
                remaining = container.getBlockSize();
            }

            // Full read-only blocks filter all blockSize slots themselves; a partly filled last
            // block goes through the loop below, which stops at container.size().
            if (block instanceof ReadonlyStringsBlock && remaining == container.getBlockSize()) {
                result.addAll(((ReadonlyStringsBlock) block).filterBy(idx, fm));
                idx += container.getBlockSize();
                continue;
            }

            for (int i = 0; i < remaining; i++) {
                String val = block.getString(i);
                // Unset slots reach the filter as null, so exact(null, ...) selects them in this
                // loop.
                if (fm.matches(val)) {
                    result.addItem(idx);
                }
                idx++;
            }
        }
        return result;
    }


    private interface StringsBlock {
        void putString(int index, String value);

        String getString(int index);
    }


    public static abstract class XytStringFilterMethod {
        public abstract boolean matches(String value);
    }

    /**
     * Performs a simple pattern match (using '*' and '?') on the string content.
     *
     * @param pattern The pattern to match (may contain '*' and '?')
     */
    public static XytStringFilterMethod patternMatch(String pattern) {
        // Only '.' is escaped, so other regex characters in the pattern keep their regex meaning.
        // Example: "a*.txt" becomes "a.*\.txt". Because regex uses matches, the pattern must cover
        // the whole string.
        String regex = pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        return regex(regex);
    }

    /**
     * Checks if the string content is equal to the value.
     *
     * @param value      The string to compare with.
     * @param ignoreCase Compare case insensitive
     */
    public static XytStringFilterMethod exact(final String value, boolean ignoreCase) {
        if (ignoreCase) {
            return new XytStringFilterMethod() {
                @Override
                public boolean matches(String v) {
                    // A null slot matches only when value is null too.
                    if (v != null) {
                        return v.equalsIgnoreCase(value);
                    } else {
                        return value == null;
                    }
                }
            };
        } else {
            return new XytStringFilterMethod() {
                @Override
                public boolean matches(String v) {
                    if (v != null) {
                        return v.equals(value);
                    } else {
                        return value == null;
                    }
                }
            };
        }
    }

    /**
     * Performs a regex pattern match on the string content.
     *
     * @param pattern The pattern to match.
     */
    public static XytStringFilterMethod regex(final String pattern) {
        return new XytStringFilterMethod() {
            // One Matcher is compiled per filter and reset on each call. A filter instance
            // therefore carries state between calls and should not be used from several threads at
            // once.
            private final Matcher matcher = Pattern.compile(pattern).matcher("");

            @Override
            public boolean matches(String v) {
                if (v != null) {
                    return matcher.reset(v).matches();
                } else {
                    // Null slots never match a regex or pattern filter.
                    return false;
                }
            }
        };
    }

    private static class WritableStringsBlock implements StringsBlock {

        /**
         * strings holds each distinct value once, in order of first store. stringIndex holds that
         * 0-based index plus one for each slot, and stringIndices maps a value back to its 0-based
         * index.
         */
        String strings[];
        int stringIndex[];
        Map<String, Integer> stringIndices = new HashMap<>();

        public WritableStringsBlock(int blockSize) {
            strings = new String[blockSize];
            stringIndex = new int[blockSize];
        }

        @Override
        public String getString(int index) {
            // Unset slots have index 0 and read null; stored strings are referenced one-based.
            int idx = stringIndex[index];
            return idx > 0 ? strings[idx - 1] : null;
        }

        @Override
        public void putString(int index, String value) {
            Integer idx = stringIndices.get(value);
            if (idx == null) {
                // Entries are only ever added to stringIndices, so its size is the next free index
                // into strings.
                int newIdx = stringIndices.size();
                stringIndices.put(value, newIdx);
                strings[newIdx] = value;
                stringIndex[index] = newIdx + 1;
            } else {
                stringIndex[index] = idx + 1;
            }
        }
    }

    private static abstract class ReadonlyStringsBlock implements StringsBlock {
        @Override
        public void putString(int index, String value) {
            throw new UnsupportedOperationException();
        }

        /**
         * offset is the item index of slot 0, and it is added to each matching slot number.
         */
        public abstract XytItemSet filterBy(long offset, XytStringFilterMethod fm);
    }

    private static class ReadonlyStringsBlockIntPositions extends ReadonlyStringsBlock {

        private final ByteBuffer data;
        private final int[] positions;

        public ReadonlyStringsBlockIntPositions(byte[] bytes, int[] positions, int positionsCount) {
            this.data = ByteBuffer.wrap(bytes);
            this.positions = positions;
        }

        @Override
        public XytItemSet filterBy(long offset, XytStringFilterMethod fm) {
            XytItemSet set = new XytItemSet();
            IntSet matchingStringPositions = new IntSet();
            IntSet nonMatchingStringPositions = new IntSet();
            // Slots sharing a position share a string, so each distinct position, including 0 for
            // null, is decoded and tested once and its result is reused.
            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                if (matchingStringPositions.contains(pos)) {
                    set.addItem(offset + i);
                } else if (!nonMatchingStringPositions.contains(pos)) {
                    String val = getString(i);
                    if (fm.matches(val)) {
                        matchingStringPositions.add(pos);
                        set.addItem(offset + i);
                    } else {
                        nonMatchingStringPositions.add(pos);
                    }
                }
            }
            return set;
        }

        @Override
        public String getString(int index) {
            int position = positions[index];
            if (position > 0) {
                // Reading from a duplicate gives each read its own position and leaves data's
                // position unchanged. A record is the length value followed by that many UTF-8
                // bytes.
                ByteBuffer copy = data.duplicate();
                copy.position(position - 1);
                int length = getLength(copy);
                byte bytes[] = new byte[length];
                copy.get(bytes);
                return new String(bytes, UTF8);
            } else {
                return null;
            }
        }
    }

    private static class ReadonlyStringsBlockShortPositions extends ReadonlyStringsBlock {
        private final ByteBuffer data;
        private final short[] positions;

        public ReadonlyStringsBlockShortPositions(byte[] bytes, int[] positions, int positionsCount) {
            this.data = ByteBuffer.wrap(bytes);
            // The narrowing keeps every value, because optimizeBlock uses this class only when the
            // largest position is at most Short.MAX_VALUE.
            this.positions = new short[positions.length];
            for (int i = 0; i < this.positions.length; i++) {
                this.positions[i] = (short) positions[i];
            }
        }

        @Override
        public XytItemSet filterBy(long offset, XytStringFilterMethod fm) {
            XytItemSet set = new XytItemSet();
            IntSet matchingStringPositions = new IntSet();
            IntSet nonMatchingStringPositions = new IntSet();
            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                if (matchingStringPositions.contains(pos)) {
                    set.addItem(offset + i);
                } else if (!nonMatchingStringPositions.contains(pos)) {
                    String val = getString(i);
                    if (fm.matches(val)) {
                        matchingStringPositions.add(pos);
                        set.addItem(offset + i);
                    } else {
                        nonMatchingStringPositions.add(pos);
                    }
                }
            }

            return set;
        }

        @Override
        public String getString(int index) {
            int position = positions[index];
            if (position > 0) {
                ByteBuffer copy = data.duplicate();
                copy.position(position - 1);
                int length = getLength(copy);
                byte bytes[] = new byte[length];
                copy.get(bytes);
                return new String(bytes, UTF8);
            } else {
                return null;
            }
        }
    }

    private static class ReadonlyStringsBlockEmptyIndex extends ReadonlyStringsBlock {
        public ReadonlyStringsBlockEmptyIndex() {
        }

        @Override
        public XytItemSet filterBy(long offset, XytStringFilterMethod fm) {
            // Returns an empty set without calling fm, so even a filter that accepts null selects
            // nothing from this block.
            return new XytItemSet();
        }

        @Override
        public String getString(int index) {
            return null;
        }

        @Override
        public void putString(int index, String value) {
            throw new UnsupportedOperationException();
        }
    }

    private static class ReadonlyStringsBlockByteIndex extends ReadonlyStringsBlock {
        private final ByteBuffer data;
        private final int[] positions;
        private final byte[] indices;

        public ReadonlyStringsBlockByteIndex(byte[] bytes, int[] positions, int positionsCount) {
            this.data = ByteBuffer.wrap(bytes);
            // Distinct positions are listed in order of first appearance. The table has one extra
            // entry because null slots add position 0 as one more distinct value, and unused
            // trailing entries stay 0.
            this.positions = new int[positionsCount + 1];
            this.indices = new byte[positions.length];

            // At most 127 strings plus the null entry give indices 0 to 127, so every stored index
            // fits in a byte.
            byte cnt = 0;
            Map<Integer, Integer> posMap = new HashMap<>();
            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                Integer posIdx = posMap.get(pos);
                if (posIdx == null) {
                    this.positions[cnt] = pos;
                    posMap.put(pos, (int) cnt);
                    indices[i] = cnt;
                    cnt++;
                } else {
                    indices[i] = posIdx.byteValue();
                }
            }
        }

        @Override
        public XytItemSet filterBy(long offset, XytStringFilterMethod fm) {
            XytItemSet set = new XytItemSet();
            IntSet matchingStringIndices = new IntSet();
            // fm is tested once per table entry, and slots are then mapped to results through
            // their byte index. The slot pass is skipped when no entry matches.
            for (int i = 0; i < positions.length; i++) {
                String val = getStringAtPos(positions[i]);
                if (fm.matches(val)) {
                    matchingStringIndices.add(i);
                }
            }

            if (matchingStringIndices.isEmpty()) {
                return set;
            }

            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                if (matchingStringIndices.contains(idx)) {
                    set.addItem(offset + i);
                }
            }
            return set;
        }

        @Override
        public String getString(int index) {
            // A read takes two lookups: slot to byte index, then byte index to byte position.
            int position = positions[indices[index]];
            return getStringAtPos(position);
        }

        private String getStringAtPos(int position) {
            if (position > 0) {
                ByteBuffer copy = data.duplicate();
                copy.position(position - 1);
                int length = getLength(copy);
                byte bytes[] = new byte[length];
                copy.get(bytes);
                return new String(bytes, UTF8);
            } else {
                return null;
            }
        }

        @Override
        public void putString(int index, String value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Write a variable length integer (1 to 3 bytes).
     *
     * @param tmp    - The ByteBuffer to write to.
     * @param length - The length value to write.
     * @return The number of bytes necessary to write the length.
     */
    private static int writeLength(ByteBuffer tmp, int length) {
        // The stored value is length + 1, written in 7-bit groups from low to high. The first two
        // bytes set bit 7 when another byte follows, and the third byte carries bits 14 to 21
        // unmarked.
        int l = length + 1;
        if (l < POWER_2_7) {
            tmp.put((byte) l);
            return 1;
        } else if (l < POWER_2_14) {
            // Example: length 200 gives l = 201, which is written as 128 + 73 = 201 followed by
            // 201 >> 7 = 1.
            int part1 = POWER_2_7 + (l & 127);
            int part2 = (l & 16256) >> 7;
            tmp.put((byte) part1);
            tmp.put((byte) part2);
            return 2;
        } else if (l < POWER_2_22) {
            int part1 = POWER_2_7 + (l & 127);
            int part2 = POWER_2_7 + ((l & 16256) >> 7);
            // 16256 masks bits 7 to 13 of l and 4177920 masks bits 14 to 21.
            int part3 = (l & 4177920) >> 14;
            tmp.put((byte) part1);
            tmp.put((byte) part2);
            tmp.put((byte) part3);
            return 3;
        }
        // Lengths of 2^22 - 1 bytes or more land here. Because this runs inside optimizeBlock, the
        // exception surfaces from the write or writeLock that seals the block.
        throw new RuntimeException("String is too long to be stored.");
    }


    /**
     * Reads a variable length integer from the buffer.
     *
     * @param tmp The ByteBuffer to read from.
     * @return The length.
     */
    private static int getLength(ByteBuffer tmp) {
        // Bytes are signed, so a negative value means the high continuation bit was set; adding
        // 128 recovers the low 7 bits. The third byte has no continuation bit, so adding 256 keeps
        // all 8 of its bits.
        int part1 = tmp.get();
        int part2 = 0;
        int part3 = 0;
        // A second byte is read only after a marked first byte, and a third only after a marked
        // second, so a one-byte length consumes exactly one byte.
        if (part1 < 0) {
            part1 = part1 + 128;
            part2 = tmp.get();
        }
        if (part2 < 0) {
            part2 = part2 + 128;
            part3 = tmp.get();
        }
        if (part3 < 0) {
            part3 = part3 + 256;
        }
        // Continuing the example: bytes 201 and 1 read as -55 and 1, so part1 becomes 73 and part2
        // stays 1. (1 << 7) | 73 gives 201, and the method returns 200.
        int length = (part3 << 14) | (part2 << 7) | part1;
        return length - 1;
    }
}
