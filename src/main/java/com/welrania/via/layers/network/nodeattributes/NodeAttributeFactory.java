/*
 * Extends AttributeFactory without adding any members.
 */
package com.welrania.via.layers.network.nodeattributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

public interface NodeAttributeFactory extends AttributeFactory {
}
