/*
 * Saves and restores the type of a link attribute stored on the network itself as a single byte.
 * On load, that byte is used to rebuild a discrete or numeric attribute bound to the layer's
 * network link attributes. Only the layer-aware load can restore an attribute.
 */
package com.welrania.via.layers.network.linkattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteLinkObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericLinkObjectAttribute;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

public class IntegratedLinkAttributeFactory implements LinkAttributeFactory {

    public String getName() {
        return "integrated network link attributes";
    }

    @Override
    public String getKey() {
        return "integratedNetworkLink";
    }

    /**
     * Returns null, so this factory offers no settings panel.
     */
    public JPanel getSettingsPanel(AttributesManager<?> mng) {
        return null;
    }

    @Override
    public void save(Attribute attr, DataOutputStream out, List<Id> ids) throws IOException {
        if (attr instanceof DiscreteAttribute) {
            out.writeByte(1);
        } else if (attr instanceof NumericAttribute) {
            out.writeByte(2);
        } else {
            out.writeByte(0);
        }
    }

    @Override
    public Attribute load(NetworkLayer layer, DataInputStream in, List<Id> ids, String name, String uuid)
            throws IOException {
        // Reads the tag written by save. A tag of 0 or any unknown value makes this return null.
        byte type = in.readByte();
        if (type == 1) {
            return new DiscreteLinkObjectAttribute(this, uuid, layer, layer.getNetwork().getLinkAttributes(), name);
        } else if (type == 2) {
            return new NumericLinkObjectAttribute(this, uuid, layer, layer.getNetwork().getLinkAttributes(), name);
        } else
            return null;
    }

    /**
     * Always throws, since an attribute from this factory needs the layer's network to be rebuilt.
     */
    @Override
    public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        throw new RuntimeException();
    }

}
