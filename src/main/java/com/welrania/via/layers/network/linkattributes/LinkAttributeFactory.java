/*
 * Declares a factory that loads link attributes with access to the network layer they belong to.
 */
package com.welrania.via.layers.network.linkattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.layers.network.NetworkLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public interface LinkAttributeFactory extends AttributeFactory {

	/**
	 * Takes the layer as an extra argument so attributes can bind to its network.
	 */
	Attribute load(NetworkLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException;

}
