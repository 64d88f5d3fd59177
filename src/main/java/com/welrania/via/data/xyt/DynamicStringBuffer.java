package com.welrania.via.data.xyt;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 *
 * This buffer can store an array of String objects.
 * 
 * A String is encoded in form of <String.length + 1><String><...>.
 * The length will use a "continuation" bit (the highest bit of a byte)
 * to store the String length with a variable byte count of one to three bytes.
 *
 */
class DynamicStringBuffer {

    /**
     * Strings are stored as UTF-8, so the stored length counts bytes, not chars.
     */
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private static final int POWER_2_7 = 128;
    private static final int POWER_2_14 = 128 * 128;
    /**
     * Lengths reach this bound only with three bytes; a stored value of length + 1 at or above it
     * throws.
     */
    private static final int POWER_2_22 = 4194304;

    /** encoded content of all stored strings */
    private ByteBuffer data;

    /** next free position in data, offset by one (a position of 0 means no string is stored) */
    private int nextPos = 1;
    
    /**
     * Per index, the 1-based start of that string's length prefix in data; 0 means nothing is
     * stored there.
     */
    private int[] positions;
    
    /**
     * Bytes that no string uses any more, left behind by shorter overwrites or by strings that
     * moved to the end.
     */
    private int emptyCount = 0;

    public DynamicStringBuffer(final int capacity) {
        this.positions = new int[capacity];
        // Starts with about five bytes per slot; the buffer grows on demand in putString.
        this.data = ByteBuffer.allocate(capacity * 5);
    }
    
    public int getBufferCapacity() {
        return data.capacity();
    }
    
    public void putString(final int index, final String string) {
        // Throws ArrayIndexOutOfBoundsException when index is outside the capacity given to the
        // constructor.
        int position = this.positions[index];
        
        byte[] bytes = string.getBytes(UTF8);

        if (position > 0) {
            // if there is already some data in the store we check first if we can reuse the store
            
            data.position(position - 1);
            // Reads the old length prefix, which also moves data to the start of the old string
            // bytes.
            int oldLength = getLength();
            
            // Reuse keeps the prefix position, so a shorter string must not need a longer prefix
            // than the old one; equal or smaller byte counts satisfy that only when both fall in
            // the same prefix size range.
            if (bytes.length <= oldLength) {
                // there is enough space to store the new string at the position
                // of the old string
                
                this.emptyCount += oldLength - bytes.length;

                // Rewinds, because getLength moved the position past the old prefix.
                data.position(position - 1);
                writeLength(bytes.length);
                data.put(bytes);
                
                return;
            } else {
                // there is not enough space, so append the new string at the end
                
                this.emptyCount += oldLength;
                // Falls through to the append path; the old slot stays in the buffer as unused
                // bytes.
                position = 0;
            }
        
        }
        
        // Reserves 4 bytes for the prefix, more than the 3 it can take, plus the string bytes.
        if (data.capacity() - nextPos < 4 + bytes.length) {
            // if the rest of the buffer is too small we enlarge the buffer
            
            increaseBuffer(nextPos + 4 + bytes.length);
        }
        
        positions[index] = nextPos;
        data.position(nextPos - 1);
        // The prefix width, 1 to 3 bytes, moves nextPos forward together with the payload.
        int len = writeLength(bytes.length);
        data.put(bytes);
        nextPos += len + bytes.length;
    }
    
    /**
     * Writes length + 1 in 7-bit groups, low group first; every byte but the last has the top bit
     * set. Example: length 200 gives 201, written as 0xC9 then 0x01.
     */
    private int writeLength(final int length) {
        // The +1 keeps a stored value of at least 1, also for an empty string.
        int l = length + 1;
        if (l < POWER_2_7) {
            data.put((byte) l);
            return 1;
        } else if (l < POWER_2_14) {
            // First 7 bits with the continuation bit set.
            int part1 = POWER_2_7 + (l & 0x7f);
            int part2 = (l & (POWER_2_14 - POWER_2_7)) >> 7;
            
            data.put((byte) part1);
            data.put((byte) part2);
            return 2;
        } else if (l < POWER_2_22) {
            int part1 = POWER_2_7 + (l & 0x7f);
            // Bits 7 to 13, again with the continuation bit, since a third byte follows.
            int part2 = POWER_2_7 + ((l & 0x3f80) >> 7);
            int part3 = (l & (POWER_2_22 - POWER_2_14)) >> 14;
            
            data.put((byte) part1);
            data.put((byte) part2);
            data.put((byte) part3);
            return 3;
        }
        
        throw new RuntimeException("String is too long to be stored.");
    }
    
    /**
     * Reads a prefix from the current position and leaves data positioned at the first string
     * byte.
     */
    private int getLength() {
        int part1 = data.get();
        int part2 = 0;
        int part3 = 0;
        
        // Java bytes are signed, so a set top bit shows up as a negative value; adding 128 clears
        // it.
        if (part1 < 0) {
            // highest bit is set, this means we have to read the
            // next byte too.
            part1 += POWER_2_7;
            part2 = data.get();
        }
        
        if (part2 < 0) {
            // highest bit is set, this means we have to read the
            // next byte too.
            part2 += POWER_2_7;
            part3 = data.get();
        }
        
        if (part3 < 0) {
            // the third byte is the last one, so all 8 of its bits belong to the value
            part3 += 2 * POWER_2_7;
        }
        
        // Example: bytes 0xC9, 0x01 give part1 73 and part2 1, so 128 + 73 = 201, and the length
        // is 200.
        int length = (part3 << 14) | (part2 << 7) | part1;
        return length - 1;
    }

    /**
     * Grows to the larger of 110% of the current capacity and minSize, copying all bytes so stored
     * positions stay valid.
     */
    private void increaseBuffer(final int minSize) {
        
        if ((emptyCount * 20) > data.capacity()) {
            // we waste more than 5% of the buffer on not used space
        }
                
        int newSize = (int) (data.capacity() * 1.1);
        if (newSize < minSize) {
            newSize = minSize;
        }
        ByteBuffer newData = ByteBuffer.allocate(newSize);
        // The copy starts at 0 and runs up to the current limit, which is the full old capacity.
        data.position(0);
        newData.put(data);
        
        data = newData;
    }
    
    public String getString(final int index) {
        int position = this.positions[index];
        
        // Indexes that were never written return null.
        if (position > 0) {
            data.position(position - 1);
            int length = getLength();
            
            byte[] bytes = new byte[length];
            data.get(bytes);
            
            return new String(bytes, UTF8);
        }
        
        return null;
    }
}
