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
 * Provides methods for creating, persisting and restoring attributes of a
 * certain kind.
 */
public interface AttributeFactory {

    /**
     * Returns the name of the factory.
     *
     * @return the name of the factory
     */
    public String getName();

    /**
     * Returns the (unique) key of the factory.
     *
     * @return the (unique) key of the factory
     */
    public String getKey();

    /**
     * Returns a GUI component that provides the means to create the attributes
     * managed by this factory. May return null if there are no GUI-controllable
     * settings.
     *
     * @param attributesManager  attribute manager
     * @return GUI component that allows the user to set additional options for the attributes (or null)
     */
    public JPanel getSettingsPanel(AttributesManager<?> attributesManager);

    /**
     * This method saves the given attribute.
     */
    public void save(Attribute attribute, DataOutputStream context, List<Id> ids) throws IOException;

    /**
     * This method loads an attribute.
     */
    public Attribute load(DataInputStream context, List<Id> ids, String name, String uuid) throws IOException;
}
