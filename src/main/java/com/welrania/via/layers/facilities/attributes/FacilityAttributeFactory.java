/*
 * An attribute factory for facility layers, whose extra load method receives the FacilitiesLayer
 * so that rebuilt attributes can read that layer's facility data.
 */
package com.welrania.via.layers.facilities.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.layers.facilities.FacilitiesLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public interface FacilityAttributeFactory extends AttributeFactory {

	Attribute load(FacilitiesLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException;
}
