/*
 * Lets a numeric attribute be used wherever a node attribute is expected, passing each call
 * straight to the wrapped attribute. The one method with logic of its own is getValue(Node,
 * float), which turns the node into its ID and then asks by ID. The wrapper thus reports the
 * wrapped attribute's name, UUID, time range, color ramp and float mapping, and removal or saving
 * act on that attribute.
 */
package com.welrania.via.layers.network.nodeattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.network.Node;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Exposes a general numeric attribute as a node attribute.
 * <p>
 * Node values are looked up in the wrapped attribute by the node's ID.
 */
public class NumericNodeAttributeWrapper implements NumericNodeAttribute {

    /**
     * The wrapped attribute, set once in the constructor; all values and metadata come from it.
     */
    private final NumericAttribute delegate;

    public NumericNodeAttributeWrapper(NumericAttribute delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getUUID() {
        return delegate.getUUID();
    }

    @Override
    public AttributeFactory getFactory() {
        return delegate.getFactory();
    }

    @Override
    public boolean hasNewData(float newTime) {
        return delegate.hasNewData(newTime);
    }

    @Override
    public double getValue(Node node, float time) {
        // Gives the same result as getValue(node.getId(), time); a null node fails with
        // NullPointerException before the delegate is called.
        return delegate.getValue(node.getId(), time);
    }

    @Override
    public double getValue(Id id, float time) {
        return delegate.getValue(id, time);
    }

    @Override
    public void listValues(NumericValueListener listener) {
        delegate.listValues(listener);
    }

    @Override
    public float getMinTime() {
        return delegate.getMinTime();
    }

    @Override
    public float getMaxTime() {
        return delegate.getMaxTime();
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        return delegate.getDefaultColorRamp();
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        return delegate.getDefaultFloatMapping();
    }

    @Override
    public void remove() {
        // Removal reaches the wrapped attribute itself, not just this wrapper.
        delegate.remove();
    }

    @Override
    public void save(DataOutputStream out, List<Id> vehicleIds) throws IOException {
        // The output is whatever the wrapped attribute writes for the given vehicle IDs.
        delegate.save(out, vehicleIds);
    }

}
