/*
 * Exposes an XyDataset's attributes and rows as point data. The name, type and attribute arrays
 * are rebuilt from the dataset's attribute map on each query, so they follow attributes added
 * after construction, in the map's iteration order. Rows are delivered through one reused point
 * object that the iterator moves onto each row in turn.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.xyt.XytAttribute;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.data.xyt.XytFloatAttribute;
import com.welrania.via.data.xyt.XytItem;
import com.welrania.via.data.xyt.XytStringAttribute;

import java.util.Iterator;
import java.util.Map;

/**
 * @brief PointDataProvider for XyDataset objects.
 */
class XyPointDataProvider implements PointDataProvider {

	private final XyDataset dataset;

	private String[] names = null;

	private Class<?>[] classes = null;

	/**
	 * Kept parallel to names and classes and refreshed by updateCaches.
	 */
	XytAttribute[] attributes = null;

	public XyPointDataProvider(XyDataset dataset) {
		this.dataset = dataset;
		updateCaches();
	}

	@Override
	public String getName() {
		return dataset.getName();
	}

	/**
	 * The fields are replaced only after all three arrays are filled; an attribute of any kind
	 * other than string, float or double is reported as Object.
	 */
	private void updateCaches() {
		Map<String, XytAttribute> map = dataset.attributes;
		String[] names = new String[map.size()];
		XytAttribute[] attributes = new XytAttribute[map.size()];
		Class<?>[] classes = new Class<?>[map.size()];

		int cnt = 0;
		for (Map.Entry<String, XytAttribute> e : dataset.attributes.entrySet()) {
			names[cnt] = e.getKey();
			XytAttribute attr = e.getValue();
			attributes[cnt] = attr;
			Class<?> attributeClass = Object.class;
			if (attr instanceof XytStringAttribute) {
				attributeClass = String.class;
			} else if (attr instanceof XytFloatAttribute) {
				attributeClass = Float.class;
			} else if (attr instanceof XytDoubleAttribute) {
				attributeClass = Double.class;
			}
			classes[cnt] = attributeClass;
			cnt++;
		}
		this.names = names;
		this.attributes = attributes;
		this.classes = classes;
	}

	@Override
	public String[] getAttributeNames() {
		updateCaches();
		return names;
	}

	@Override
	public Class<?>[] getAttributeTypes() {
		updateCaches();
		return classes;
	}

	@Override
	public long getDataVersion() {
		return dataset.getDataVersion();
	}

	@Override
	public long size() {
		return dataset.size();
	}

	@Override
	public Iterable<XyDataPoint> getDataPoints() {
		// Uses the first coordinate definition, and List.get throws IndexOutOfBoundsException if
		// the dataset has none.
		return getDataPoints(dataset.getCoordinateInfos().get(0));
	}

	public Iterable<XyDataPoint> getDataPoints(XyCoordinateInfo coordinate) {
		updateCaches();
		// A null coordinate leaves x and y unset; otherwise both named attributes must be double
		// attributes or the cast fails.
		XytDoubleAttribute xAttribute = coordinate == null ? null
				: (XytDoubleAttribute) dataset.attributes.get(coordinate.xAttributeName);
		XytDoubleAttribute yAttribute = coordinate == null ? null
				: (XytDoubleAttribute) dataset.attributes.get(coordinate.yAttributeName);
		// Every iterator from this Iterable shares one item and one data point, and each next
		// overwrites the item with row i, so callers must copy values out before advancing.
		final XytItem item = new XytItem(0);
		final XyDataPoint dp = new XyDataPoint(item, xAttribute, yAttribute, dataset);
		return new Iterable<XyDataPoint>() {
			@Override
			public Iterator<XyDataPoint> iterator() {
				return new Iterator<XyDataPoint>() {

					// The row count is fixed when the iterator is created.
					private final long size = dataset.dataContainer.size();
					private long i = 0;

					@Override
					public boolean hasNext() {
						return i < size;
					}

					@Override
					public XyDataPoint next() {
						if (hasNext()) {
							dataset.dataContainer.updateItem(item, i++);
							return dp;
						}
						// Past the end, next returns null instead of throwing.
						return null;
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
