/*
 * Saves and restores node attributes that live in the network's own node attribute store. Saving
 * writes only a one-byte type tag: 1 for discrete, 2 for numeric, 0 otherwise, with no values and
 * no use of the id list. The layer-aware load reads that tag back and builds a discrete or numeric
 * node object attribute bound to the layer's node attributes, under the given name and uuid. The
 * load overload without a layer throws, and getSettingsPanel returns null.
 */
package com.welrania.via.layers.network.nodeattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteNodeObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericNodeObjectAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

public class IntegratedNodeAttributeFactory implements LinkAttributeFactory {

    @Override
    public String getName() {
        return "integrated network node attributes";
    }

    @Override
    public String getKey() {
        return "integratedNetworkNode";
    }

    @Override
    public JPanel getSettingsPanel(AttributesManager<?> attributesManager) {
        return null;
    }

    @Override
    public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
        // Checked before NumericAttribute, so an attribute that is both gets tag 1.
        if (attribute instanceof DiscreteAttribute) {
            out.writeByte(1);
        }
        else if (attribute instanceof NumericAttribute) {
            out.writeByte(2);
        }
        else {
            out.writeByte(0);
        }
    }

    @Override
    public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        // Always throws; reading needs the overload that takes a NetworkLayer.
        throw new RuntimeException();
    }

    @Override
    public Attribute load(NetworkLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        // Must be read in step with save(): one byte, with no further data following it.
        final byte type = in.readByte();
        if (type == 1) {
            return new DiscreteNodeObjectAttribute(this, uuid, layer, layer.getNetwork().getNodeAttributes(), name);
        }
        else if (type == 2) {
            return new NumericNodeObjectAttribute(this, uuid, layer, layer.getNetwork().getNodeAttributes(), name);
        }
        else {
            // Tag 0 or any unknown byte gives null, so callers must handle a missing attribute.
            return null;
        }
    }
}
