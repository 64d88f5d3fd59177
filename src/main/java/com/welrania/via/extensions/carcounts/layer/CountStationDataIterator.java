/*
 * Declares a minimal forward iterator over count station records.
 */
package com.welrania.via.extensions.carcounts.layer;

public interface CountStationDataIterator {

	public boolean hasNext();

	public CarCountsLayer.CountStationData next();

}
