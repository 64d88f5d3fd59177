/*
 * Saves and restores attributes backed by entries stored on stop facilities, writing only a
 * one-byte kind tag; the name and uuid are given by the caller on load. save and the layer-aware
 * load must agree on the tags: 1 for discrete, 2 for numeric, 0 for anything else. Restoring needs
 * the layer's schedule, so the overload without a layer is not supported and throws.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

public class IntegratedTransitStopAttributeFactory
        implements TransitAttributeFactory {

    @Override
    public String getName() {
        return "integrated transit stop attributes";
    }

    @Override
    public String getKey() {
        return "integratedPtStop";
    }

    @Override
    public JPanel getSettingsPanel(AttributesManager<?> manager) {
        return null;
    }

    @Override
    public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
        // Discrete is tested first, so an attribute implementing both interfaces is saved with tag
        // 1. The id list is not written.
        if (attribute instanceof DiscreteAttribute) {
            out.writeByte(1);
        } else if (attribute instanceof NumericAttribute) {
            out.writeByte(2);
        } else {
            out.writeByte(0);
        }
    }

    @Override
    public Attribute load(TransitScheduleLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        byte type = in.readByte();
        // Tag 1 restores a discrete attribute and tag 2 a numeric one, each bound to the layer's
        // schedule with the saved name as the entry key; tag 0 or any other tag gives null.
        if (type == 1) {
            return new DiscreteIntegratedTransitStopAttribute(this, uuid, layer.getSchedule(), name);
        } else if (type == 2) {
            return new NumericIntegratedTransitStopAttribute(this, uuid, layer.getSchedule(), name);
        } else {
            return null;
        }
    }

    @Override
    public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        // This kind of attribute needs a layer's schedule, which this overload does not receive,
        // so it always throws.
        throw new RuntimeException();
    }
}
