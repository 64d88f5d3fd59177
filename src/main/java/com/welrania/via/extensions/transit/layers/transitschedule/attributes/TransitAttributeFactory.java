/*
 * Attribute factory for transit schedule layers that can recreate an attribute from a binary data
 * stream, given the layer, an id list, a name and a uuid.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public interface TransitAttributeFactory extends AttributeFactory {

	Attribute load(TransitScheduleLayer layer, DataInputStream dis, List<Id> ids, String name, final String uuid) throws IOException;
	
}
