package com.welrania.via.extensions.aggregator.common;

/**
 * How the values of the data items falling into one zone (or one relation) are combined into the
 * aggregated value.
 */
public enum Method {
	COUNT, MINIMUM, AVERAGE, MAXIMUM, SUM, SHARE;

	/**
	 * Collects the values of one zone or relation for a method. Each item is counted; SHARE counts
	 * the matching items and gives their share of all items.
	 */
	public static class Aggregate {
		private int count = 0;
		/**
		 * count counts every item, valued only items with a value. Values 2, NaN and 4 give count
		 * 3, valued 2, SUM 6 and AVERAGE 3.
		 */
		private int valued = 0;
		private int matches = 0;
		private double sum = 0;
		private double min = Double.POSITIVE_INFINITY;
		private double max = Double.NEGATIVE_INFINITY;

		/**
		 * Adds one item. value is NaN when the method uses no value (COUNT, SHARE); matching tells
		 * whether the item passes the share filter.
		 */
		public void add(double value, boolean matching) {
			count++;
			if (matching) {
				matches++;
			}
			if (!Double.isNaN(value)) {
				valued++;
				sum += value;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}

		/**
		 * Adds everything another aggregate has collected.
		 */
		public void add(Aggregate other) {
			count += other.count;
			valued += other.valued;
			matches += other.matches;
			sum += other.sum;
			// An empty aggregate still holds the infinities, so merging it leaves min and max
			// unchanged.
			min = Math.min(min, other.min);
			max = Math.max(max, other.max);
		}

		public int getCount() {
			return count;
		}

		/**
		 * The aggregated value for the method; NaN when no item gave a value to a method that needs
		 * one.
		 */
		public double getValue(Method method) {
			switch (method) {
			case COUNT:
				return count;
			case SUM:
				// With no values SUM gives 0, not NaN.
				return sum;
			case MINIMUM:
				// min stays at positive infinity when no item had a value.
				return count == 0 || min == Double.POSITIVE_INFINITY ? Double.NaN : min;
			case MAXIMUM:
				return count == 0 || max == Double.NEGATIVE_INFINITY ? Double.NaN : max;
			case AVERAGE:
				return valued == 0 ? Double.NaN : sum / valued;
			case SHARE:
				// One matching item out of 4 gives 0.25.
				return count == 0 ? Double.NaN : (double) matches / count;
			default:
				return Double.NaN;
			}
		}
	}
}
