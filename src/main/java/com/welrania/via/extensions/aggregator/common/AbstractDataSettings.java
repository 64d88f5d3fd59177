package com.welrania.via.extensions.aggregator.common;

import com.welrania.via.data.AttributedDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One data source of an aggregator layer: the provider, which items of it are used (filters) and
 * how their values are combined per zone (method and the attribute it reads).
 */
public abstract class AbstractDataSettings<P extends AttributedDataProvider> {
	public P provider = null;
	public String name = null;
	public UUID uuid = null;
	/**
	 * COUNT reads no value field, so new settings work before any field is chosen.
	 */
	public Method method = Method.COUNT;
	public String minField = null;
	public String avgField = null;
	public String maxField = null;
	public String sumField = null;
	/**
	 * The condition an item must meet to count for SHARE.
	 */
	public Filter shareFilter = null;
	public final List<Filter> filters = new ArrayList<>();
	/**
	 * true: an item must match all filters; false: any one filter.
	 */
	public boolean matchAllFilter = false;
	public boolean useTimedependentFiltering = false;
	public String timedependentAttributeName = null;
	public int timedependentTimeWindowSizeMinutes = 15;

	protected AbstractDataSettings() {
	}

	/**
	 * Copies every setting. The filters go into this object's own list, so adding or removing
	 * filters on the copy leaves the other list as it is. Provider and Filter objects are shared.
	 */
	protected AbstractDataSettings(AbstractDataSettings<P> other) {
		provider = other.provider;
		name = other.name;
		uuid = other.uuid;
		method = other.method;
		minField = other.minField;
		avgField = other.avgField;
		maxField = other.maxField;
		sumField = other.sumField;
		shareFilter = other.shareFilter;
		// The list is final, so the other object's entries are copied in instead of the list being
		// taken over.
		filters.addAll(other.filters);
		matchAllFilter = other.matchAllFilter;
		useTimedependentFiltering = other.useTimedependentFiltering;
		timedependentAttributeName = other.timedependentAttributeName;
		timedependentTimeWindowSizeMinutes = other.timedependentTimeWindowSizeMinutes;
	}

	/**
	 * The provider attribute the method reads (null for COUNT and SHARE).
	 */
	public String getValueField() {
		switch (method) {
		case MINIMUM:
			return minField;
		case AVERAGE:
			return avgField;
		case MAXIMUM:
			return maxField;
		case SUM:
			return sumField;
		default:
			return null;
		}
	}

	/**
	 * The index of the named provider attribute, -1 if there is no such attribute or no provider.
	 */
	public int getAttributeIndex(String attributeName) {
		// A name that occurs twice among the attribute names gives its first index.
		if (provider == null || attributeName == null) {
			return -1;
		}
		String[] names = provider.getAttributeNames();
		for (int i = 0; i < names.length; i++) {
			if (attributeName.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}
}
