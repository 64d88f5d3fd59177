/*
 * A sparse per-link store of vehicle volume and travel-time sum, keyed by integer slot position.
 * Three parallel arrays hold positions in ascending order along with their values. Every lookup
 * uses binary search on the positions. Slots that have never been set read as zero. Each insert
 * rebuilds all three arrays one element larger, keeping them sorted, so memory use is exact but
 * inserting costs time proportional to the size.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import java.util.Arrays;
import java.util.Iterator;

public class LinkSpeedsSparseDataArray {

	/**
	 * An immutable snapshot of a single slot, created by the entries iterator.
	 */
	public static class Entry {
		private final int position;
		private final double volume;
		private final double traveltimeSum;
		Entry(int position, double volume, double traveltimeSum) {
			this.position = position;
			this.volume = volume;
			this.traveltimeSum = traveltimeSum;
		}
		/**
		 * @return the position
		 */
		public int getPosition() {
			return position;
		}
		/**
		 * @return the volume
		 */
		public double getVolume() {
			return volume;
		}
		/**
		 * @return the traveltimeSum
		 */
		public double getTraveltimeSum() {
			return traveltimeSum;
		}
	}

	/**
	 * Must stay sorted ascending and equal in length to volumes and traveltimeSums, because every
	 * binary search relies on it.
	 */
	int[] positions = new int[0];

	double[] volumes = new double[0];

	double[] traveltimeSums = new double[0];

	public LinkSpeedsSparseDataArray() {
	}

	public void set(int position, double volume, double traveltimeSum) {
		int idx = Arrays.binarySearch(positions, position);
		if (idx < 0) {
			// Binary search returns -(insertion point) - 1. Searching [2, 5] for 4 gives -2, so
			// the new slot is inserted at index 1.
			int insertPos = - (idx + 1);
			insert(insertPos, position, volume, traveltimeSum);
		} else {
			volumes[idx] = volume;
			traveltimeSums[idx] = traveltimeSum;
		}
	}

	/**
	 * An absent slot receives the set values; an existing slot gets the increments added, and the
	 * set values are ignored.
	 */
	public void setOrIncrement(int position, double setVolume, double setTraveltimeSum, double incVolume, double incTraveltime) {
		int idx = Arrays.binarySearch(positions, position);
		if (idx < 0) {
			int insertPos = - (idx + 1);
			insert(insertPos, position, setVolume, setTraveltimeSum);
		} else {
			volumes[idx] += incVolume;
			traveltimeSums[idx] += incTraveltime;
		}
	}

	private void insert(int insertArrayPosition, int position, double volume, double traveltimeSum) {
		// New arrays are allocated for every insert, so any reference to the old arrays keeps the
		// earlier contents.
		int[] tmpPos = new int[positions.length + 1];
		double[] tmpVolumes = new double[positions.length + 1];
		double[] tmpTraveltimeSums = new double[positions.length + 1];

		if (insertArrayPosition > 0) {
			System.arraycopy(positions, 0, tmpPos, 0, insertArrayPosition);
			System.arraycopy(volumes, 0, tmpVolumes, 0, insertArrayPosition);
			System.arraycopy(traveltimeSums, 0, tmpTraveltimeSums, 0, insertArrayPosition);
		}

		// The entries from the insertion point onward are shifted right by one, which leaves that
		// index free for the new slot.
		System.arraycopy(positions, insertArrayPosition, tmpPos, insertArrayPosition+1, positions.length - insertArrayPosition);
		System.arraycopy(volumes, insertArrayPosition, tmpVolumes, insertArrayPosition+1, positions.length - insertArrayPosition);
		System.arraycopy(traveltimeSums, insertArrayPosition, tmpTraveltimeSums, insertArrayPosition+1, positions.length - insertArrayPosition);

		positions = tmpPos;
		volumes = tmpVolumes;
		traveltimeSums = tmpTraveltimeSums;

		positions[insertArrayPosition] = position;
		volumes[insertArrayPosition] = volume;
		traveltimeSums[insertArrayPosition] = traveltimeSum;

	}

	public double getVolume(int position) {
		int idx = Arrays.binarySearch(positions, position);
		// Unset slots return 0, so sums over a bin can skip them without checks.
		if (idx < 0) {
			return 0;
		} else {
			return volumes[idx];
		}
	}

	public double getTraveltimeSum(int position) {
		int idx = Arrays.binarySearch(positions, position);
		if (idx < 0) {
			return 0;
		} else {
			return traveltimeSums[idx];
		}
	}

	public int numberOfEntries() {
		return positions.length;
	}

	/**
	 * The iterator reads the current arrays by index; remove throws UnsupportedOperationException.
	 */
	public Iterable<Entry> entries() {
		return new Iterable<Entry>() {
			@Override public Iterator<Entry> iterator() {
				return new Iterator<Entry>() {
					private int iterPos = 0;

					@Override public boolean hasNext() {
						return positions.length > iterPos;
					}

					@Override public Entry next() {
						if (iterPos >= positions.length) {
							return null;
						}
						Entry e = new Entry(positions[iterPos], volumes[iterPos], traveltimeSums[iterPos]);
						iterPos++;
						return e;
					}

					@Override public void remove() {
						// not supported
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

}
