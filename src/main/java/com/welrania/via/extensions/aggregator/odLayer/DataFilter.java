package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.AttributedData;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.common.Filter;
import com.welrania.via.utils.DataUtils;

import java.util.List;

/**
 * Decides which data items of a data source are aggregated: the filters of the settings (all or
 * any of them) and, for time-dependent filtering, the time window holding the current time.
 */
public class DataFilter {
	private final List<Filter> filters;
	private final int[] filterIndices;
	private final boolean matchAll;
	private final int timeIndex;
	private final double windowStart;
	private final double windowEnd;

	/**
	 * The model is the one the data comes from; the settings name the filtered attributes.
	 */
	public DataFilter(AbstractDataSettings<?> settings, ViaModel model, double currentTime) {
		this.filters = settings.filters;
		this.matchAll = settings.matchAllFilter;
		this.filterIndices = new int[filters.size()];
		for (int i = 0; i < filterIndices.length; i++) {
			filterIndices[i] = settings.getAttributeIndex(filters.get(i).fieldName);
		}
		int idx = settings.useTimedependentFiltering ? settings.getAttributeIndex(settings.timedependentAttributeName) : -1;
		// Time filtering needs a found attribute, a positive window and a finite current time.
		// Otherwise the window is unbounded and no item is dropped for its time.
		if (idx >= 0 && settings.timedependentTimeWindowSizeMinutes > 0 && !Double.isNaN(currentTime) && !Double.isInfinite(currentTime)) {
			double window = settings.timedependentTimeWindowSizeMinutes * 60.0;
			timeIndex = idx;
			// Windows are aligned to whole multiples of their size, not centred on the current
			// time. For example, 15 minutes gives 900, and a current time of 1000 gives the window
			// [900, 1800).
			windowStart = Math.floor(currentTime / window) * window;
			windowEnd = windowStart + window;
		} else {
			timeIndex = -1;
			windowStart = Double.NEGATIVE_INFINITY;
			windowEnd = Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * The start of the time window (inclusive); minus infinity without time-dependent filtering.
	 */
	public double getWindowStart() {
		return windowStart;
	}

	/**
	 * The end of the time window (exclusive); infinity without time-dependent filtering.
	 */
	public double getWindowEnd() {
		return windowEnd;
	}

	public boolean matches(AttributedData data) {
		if (timeIndex >= 0) {
			double time = toTime(data.getAttribute(timeIndex));
			// While time filtering is on, an item whose time is missing or unreadable is dropped.
			// The end is exclusive, so neighbouring windows never share an item.
			if (Double.isNaN(time) || time < windowStart || time >= windowEnd) {
				return false;
			}
		}
		// With no filters, every item that passed the time check matches, whatever matchAll says.
		if (filters.isEmpty()) {
			return true;
		}
		for (int i = 0; i < filterIndices.length; i++) {
			// A filter whose attribute was not found never matches. It fails an all-match and adds
			// nothing to an any-match.
			boolean match = filterIndices[i] >= 0 && filters.get(i).matches(data.getAttribute(filterIndices[i]));
			if (match && !matchAll) {
				return true;
			}
			if (!match && matchAll) {
				return false;
			}
		}
		// Reached only when no filter decided the result: every filter matched under matchAll
		// (true), or none matched otherwise (false).
		return matchAll;
	}

	private static double toTime(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null) {
			return Double.NaN;
		}
		try {
			// Non-numeric values are read from their text. If that throws, DoubleUtils.asDouble
			// converts the value instead.
			return DataUtils.parseTimeOrDouble(value.toString());
		} catch (NumberFormatException e) {
			return DoubleUtils.asDouble(value);
		}
	}
}
