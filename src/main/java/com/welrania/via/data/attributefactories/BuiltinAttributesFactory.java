package com.welrania.via.data.attributefactories;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

/**
 * This class is the AttributeFactory for builtin attributes, which are neither
 * saved nor loaded by it.
 */
public class BuiltinAttributesFactory implements AttributeFactory {

    @Override
    public String getName() {
        return "Builtin Attributes";
    }

    @Override
    public String getKey() {
        // Key under which this factory is looked up; it must stay unique among the factories.
        return "builtin";
    }

    @Override
    public JPanel getSettingsPanel(AttributesManager<?> attributesManager) {
        return null;
    }

    /**
     * Saves nothing, so load has no bytes to read for such attributes.
     */
    @Override
    public void save(Attribute attribute, DataOutputStream context, List<Id> ids) throws IOException {
        // as they are builtin they are not saved
    }

    /**
     * Returns null because nothing was written; the caller must not expect an Attribute here.
     */
    @Override
    public Attribute load(DataInputStream context, List<Id> ids, String name, String uuid) throws IOException {
        // they are builtin
        return null;
    }

}
