/*
 * Fills one label's computed drawing values into shared visitor data.
 */
package com.welrania.via.layers.labels.display;

public interface DisplayVisitorDataProvider {
	void provideData(LabelDisplayVisitorData data);
}
