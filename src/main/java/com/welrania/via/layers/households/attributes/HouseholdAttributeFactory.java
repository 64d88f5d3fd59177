/*
 * Marker interface for factories that build household attributes; it adds nothing to
 * AttributeFactory.
 */
package com.welrania.via.layers.households.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

public interface HouseholdAttributeFactory extends AttributeFactory {}
