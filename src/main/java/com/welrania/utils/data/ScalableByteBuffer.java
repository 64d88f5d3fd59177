package com.welrania.utils.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A byte buffer that grows without copying: it allocates further chunks as needed. Records are
 * written at a position obtained from {@link #getPositionForCapacity(int)}, which keeps each record
 * within one chunk, and are read again after {@link #position(long)}. Positions are opaque longs.
 * The current position is shared, so callers hold {@link #lock()} while they write or read a
 * record.
 */
public class ScalableByteBuffer {

	private final int chunkSize;
	private final List<ByteBuffer> chunks = new ArrayList<>();
	/** bytes reserved in the last chunk */
	private int used = 0;
	private ByteBuffer current = null;
	/**
	 * Reserving changes chunks and used with no locking of its own, so callers hold this lock
	 * while reserving as well.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * @param chunkSize the size in bytes of each chunk allocated
	 */
	public ScalableByteBuffer(final int chunkSize) {
		// Chunks are at least 16 bytes.
		this.chunkSize = Math.max(chunkSize, 16);
	}

	public void lock() {
		this.lock.lock();
	}

	public void unlock() {
		this.lock.unlock();
	}

	/**
	 * Reserves room for a record of the given size, in one chunk.
	 *
	 * @return the position of the reserved room
	 */
	public long getPositionForCapacity(final int bytes) {
		ByteBuffer last = this.chunks.isEmpty() ? null : this.chunks.get(this.chunks.size() - 1);
		// A record that does not fit the rest of the last chunk gets a new chunk, and the leftover
		// bytes stay unused. A record larger than chunkSize gets a chunk of exactly its size.
		if (last == null || last.capacity() - this.used < bytes) {
			last = ByteBuffer.allocate(Math.max(this.chunkSize, bytes));
			this.chunks.add(last);
			this.used = 0;
		}
		// Chunk index in the upper 32 bits, offset in the lower: chunk 2, offset 40 gives (2 <<
		// 32) | 40 = 8589934632.
		final long position = ((long) (this.chunks.size() - 1) << 32) | this.used;
		// Only reserves room; the caller then calls position and writes.
		this.used += bytes;
		return position;
	}

	/**
	 * Moves to a position obtained from {@link #getPositionForCapacity(int)}; the following gets
	 * and puts read and write from there on.
	 *
	 * @throws IllegalArgumentException if there is no such position
	 */
	public void position(final long position) {
		final long chunk = position >>> 32;
		// The cast keeps the lower 32 bits, the offset.
		final int offset = (int) position;
		// An offset equal to the capacity is accepted, but any get or put there fails.
		if (chunk >= this.chunks.size() || offset < 0 || offset > this.chunks.get((int) chunk).capacity()) {
			throw new IllegalArgumentException("no position " + position);
		}
		this.current = this.chunks.get((int) chunk);
		// Buffers from allocate are big-endian, so values are read back in the order they were
		// written.
		this.current.position(offset);
	}

	public void putInt(final int value) {
		// Writing more than was reserved runs into the next record, or throws at the end of the
		// chunk.
		this.current.putInt(value);
	}

	public void putFloat(final float value) {
		this.current.putFloat(value);
	}

	public int getInt() {
		return this.current.getInt();
	}

	public float getFloat() {
		return this.current.getFloat();
	}

}
