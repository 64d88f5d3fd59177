/*
 * Checks DataFilter against settings with three attributes and two filters: mode equals "car", and
 * distance between 1000 and 5000. It runs the filter in three ways: with the default any-filter
 * matching, with matchAllFilter, and with a time window on the departure attribute. Items are
 * lambdas that return the values by attribute index.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.data.AttributedData;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.extensions.aggregator.common.Filter;
import com.welrania.via.extensions.aggregator.common.NumericOperation;
import com.welrania.via.extensions.aggregator.common.TextualOperation;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;

import org.junit.jupiter.api.Test;

class DataFilterTest {

	private static ODDataSettings settings() {
		ODDataSettings settings = new ODDataSettings();
		// Supplies only attribute names and types; the values come from item, indexed in the same
		// order: mode, distance, departure.
		settings.provider = new AttributedDataProvider() {
			@Override
			public String getName() {
				return "legs";
			}

			@Override
			public String[] getAttributeNames() {
				return new String[] {"mode", "distance", "departure"};
			}

			@Override
			public Class<?>[] getAttributeTypes() {
				return new Class<?>[] {String.class, Double.class, String.class};
			}

			@Override
			public long getDataVersion() {
				return 0;
			}
		};
		settings.filters.add(new Filter("mode", TextualOperation.EQUALS, "car", Double.NaN, Double.NaN));
		// The assertions below show both bounds included: 1000 and 5000 match, and 999 does not.
		settings.filters.add(new Filter("distance", NumericOperation.BETWEEN, null, 1000, 5000));
		return settings;
	}

	private static AttributedData item(Object... values) {
		// AttributedData is built from a lambda, so attribute index i returns the i-th argument.
		return index -> values[index];
	}

	@Test
	void itemsMustMatchAnyOrAllFiltersAndLieInTheTimeWindow() {
		ODDataSettings settings = settings();
		// The last argument is the time in seconds; it matters only once time-dependent filtering
		// is on.
		DataFilter any = new DataFilter(settings, null, 0);
		// With any-matching, "car" passes on mode despite 200; "walk" at 5000 passes on distance;
		// "walk" at 999 fails both filters.
		assertTrue(any.matches(item("car", 200.0, "08:00:00")));
		assertTrue(any.matches(item("walk", 5000.0, "08:00:00")));
		assertFalse(any.matches(item("walk", 999.0, "08:00:00")));

		settings.matchAllFilter = true;
		DataFilter all = new DataFilter(settings, null, 0);
		// Both filters must pass: 1000 sits on the lower bound, and 200 fails the distance filter.
		assertTrue(all.matches(item("car", 1000.0, "08:00:00")));
		assertFalse(all.matches(item("car", 200.0, "08:00:00")));

		// a 15 minute window holding 08:07 is [08:00, 08:15)
		settings.useTimedependentFiltering = true;
		settings.timedependentAttributeName = "departure";
		settings.timedependentTimeWindowSizeMinutes = 15;
		// 8 · 3600 + 7 · 60 = 29220 s; the 15-minute window holding it runs from 28800 s up to but
		// not including 29700 s. matchAllFilter is still set, and every item here passes both
		// filters, so only the departure decides.
		DataFilter timed = new DataFilter(settings, null, 8 * 3600 + 7 * 60);
		assertTrue(timed.matches(item("car", 2000.0, "08:00:00")));
		// 08:15:00 is the window's excluded end, and 07:59:59 lies one second before its start.
		assertFalse(timed.matches(item("car", 2000.0, "08:15:00")));
		assertFalse(timed.matches(item("car", 2000.0, "07:59:59")));
	}
}
