/*
 * Saves and restores facility attributes by kind only. save writes a single tag byte, and the
 * layer-aware load reads it back to build a string or double attribute over the dataset's facility
 * attributes under the given name. No per-facility values are written or read, and the ids list
 * goes unused in both directions. The load overload without a layer always throws, so callers must
 * use the one that takes a FacilitiesLayer.
 */
package com.welrania.via.layers.facilities.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.filebased.DoubleObjectAttribute;
import com.welrania.via.data.attributefactories.filebased.StringObjectAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.facilities.FacilitiesLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

public class IntegratedAttributeFactory implements FacilityAttributeFactory {

	public String getName() {
		return "integrated attributes";
	}

	@Override
	public String getKey() {
		return "integrated";
	}

	public JPanel getSettingsPanel(AttributesManager<?> manager) {
		return null;
	}

	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
		
		// The order of these checks matters: an attribute that implements both DiscreteAttribute
		// and NumericAttribute is tagged 1 and is reloaded as a string attribute.
		if (attribute instanceof DiscreteAttribute) {
			out.writeByte(1);
		} else if (attribute instanceof NumericAttribute) {
			out.writeByte(2);
		} else {
			out.writeByte(0);
		}
	}

	@Override
	public Attribute load(FacilitiesLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		byte type = in.readByte();
		// Tag 0, or any byte other than 1 or 2, makes load return null instead of an attribute.
		if (type == 1) {
			// discrete
			return new StringObjectAttribute(this, uuid, layer.getFacilitiesDataset().getFacilities().getFacilityAttributes(), name);
		} else if (type == 2) {
			// numeric
			return new DoubleObjectAttribute(this, uuid, layer.getFacilitiesDataset().getFacilities().getFacilityAttributes(), name);
		} else {
			return null;
		}
	}

	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		// Throws on every call, because this factory can only rebuild attributes with a
		// FacilitiesLayer in hand.
		throw new RuntimeException();
	}

}
