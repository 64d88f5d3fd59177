/*
 * Stores, for each int position, one distance and one value per Pollutant in parallel arrays kept
 * sorted by position, so lookups use binary search. set inserts or overwrites an entry and keeps
 * that order. getDistance and getValue return 0 for positions that are not stored. entries() walks
 * the stored entries in ascending position order through Entry views that read the arrays by
 * index.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.emissions.Pollutant;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;

/**
 * Sparse dataset for multiple emission values per position
 *
 */
class SparseEmissionsDataArray {


	/**
	 * All three arrays share one index: positions[i], distance[i] and values[ordinal][i] describe
	 * the same entry, and positions stays strictly ascending.
	 */
	int[] positions;
	double[] distance;
	double[][] values;
	
	/**
	 * The position field is an array index, not a stored position; each getter reads the owner's
	 * current arrays at call time, so after an insert before it, the same index refers to a
	 * shifted entry.
	 */
	public static class Entry {
		private int position;
		private SparseEmissionsDataArray data;
		
		Entry(int position, SparseEmissionsDataArray data) {
			this.position = position;
			this.data = data;
		}
		
		public int getPosition() {
			return this.data.positions[position];
		}
		
		public double getDistance() {
			return this.data.distance[position];
		}
		
		public double getValue(Pollutant p) {
			return this.data.values[p.ordinal()][position];
		}
	}
	
	
	/**
	 * Starts with one empty row per pollutant, so values.length always equals the number of
	 * Pollutant constants.
	 */
	public SparseEmissionsDataArray() {
		positions = new int[0];
		distance = new double[0];
		values = new double[Pollutant.values().length][0];
	}

	/**
	 * Each insert copies every array, so the cost is linear in the entry count. For an existing
	 * position the distance and the pollutant values are replaced.
	 */
	public void set(int position, double distance, EnumMap<Pollutant, Double> newValues) {
		int idx = Arrays.binarySearch(positions, position);
		if(idx<0) {
			
			// binarySearch returns -(insertion point) - 1; example: positions [3, 7], set(5, ...)
			// gives idx -2, so insertPos is 1.
			int insertPos = -(idx+1);
			int[] tmpPos = new int[positions.length+1];
			double[] tmpDistance = new double[positions.length+1];
			double[][] tmpValues = new double[values.length][positions.length+1];
			
			// fill new arrays
			if(insertPos>0) {
				System.arraycopy(positions, 0, tmpPos, 0, insertPos);
				System.arraycopy(this.distance, 0, tmpDistance, 0, insertPos);
				
				for(int p=0;p<values.length;p++) {
					System.arraycopy(values[p], 0, tmpValues[p], 0, insertPos);
				}
			}
			// fill remaining entries
			System.arraycopy(positions, insertPos, tmpPos, insertPos+1, positions.length-insertPos);
			System.arraycopy(this.distance, insertPos, tmpDistance, insertPos+1, positions.length-insertPos);
			
			for(int p=0;p<values.length;p++) {
				System.arraycopy(values[p], insertPos, tmpValues[p], insertPos+1, positions.length-insertPos);
			}
			

			positions = tmpPos;
			this.distance = tmpDistance;
			values = tmpValues;

			
			positions[insertPos] = position;
			this.distance[insertPos] = distance;
			// Pollutants missing from newValues are stored as NaN, not 0.
			for(Pollutant p : Pollutant.values()) {
				values[p.ordinal()][insertPos] = newValues.getOrDefault(p, Double.NaN);
			}
		} else {
			// An existing position is overwritten in place without resizing any array.
			this.distance[idx] = distance;
			for(Pollutant p : Pollutant.values()) {
				values[p.ordinal()][idx] = newValues.getOrDefault(p, Double.NaN);
			}
		}
	}
	
	public double getDistance(int position) {
		
		int idx = Arrays.binarySearch(positions, position);
		// An absent position reads as 0, so callers cannot tell it from a stored 0 distance.
		if(idx<0) {
			return 0;
		}
		return distance[idx];
	}
	
	/**
	 * Absent positions give 0, while a stored position whose pollutant was missing in set gives
	 * NaN.
	 */
	public double getValue(int position, Pollutant p) {
		
		int idx = Arrays.binarySearch(positions, position);
		if(idx<0) {
			return 0;
		}
		return values[p.ordinal()][idx];
	}
	
	public int numberOfEntries() {
		return positions.length;
	}
	
	/**
	 * Each call to iterator() starts a new walk from index 0; remove is not supported.
	 */
	public Iterable<Entry> entries() {
		return new Iterable<SparseEmissionsDataArray.Entry>() {
			
			@Override
			public Iterator<Entry> iterator() {
				
				return new Iterator<SparseEmissionsDataArray.Entry>() {

					private int iterPos = 0;
								
					@Override
					public boolean hasNext() {
						return SparseEmissionsDataArray.this.positions.length > iterPos;
					}

					@Override
					public Entry next() {
						// Past the end this returns null instead of throwing, so callers must rely
						// on hasNext.
						if(iterPos>=SparseEmissionsDataArray.this.positions.length) {
							return null;
						}
						Entry e = new Entry(iterPos, SparseEmissionsDataArray.this);
						iterPos++;
						return e;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};		
	}
}
