package com.welrania.via.layers.households.visCache;

/**
 * This is the interface for classes that holds the attribute values for the {@link VisCache} and its {@link VisPoint}s
 * 
 *
 */
public interface VisPointAttributeValueProvider {

	/**
	 * @param visPoint the point where the value is needed
	 * @param attributeIndex links to some attribute in the {@link VisCache}.
	 */
	public Object getAttributeValue(VisPoint visPoint, int attributeIndex);
}
