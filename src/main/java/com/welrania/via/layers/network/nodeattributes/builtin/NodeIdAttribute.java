/*
 * Discrete node attribute whose value is the node's id as text, for any time. It has no data that
 * changes, so hasNewData is always false, and it cannot be removed. listValues reports each node
 * id of the layer once. The default colour and float mappings put one rule under the key "*".
 */
package com.welrania.via.layers.network.nodeattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class NodeIdAttribute extends AbstractAttribute implements DiscreteNodeAttribute {

    public static final String VALUE_NAME = "Node Id";

    private final NetworkLayer network;

    public NodeIdAttribute(AttributeFactory factory, String key, NetworkLayer network) {
        super(factory, key);
        this.network = network;
    }

    /**
     * Nothing to release: the attribute holds no data of its own.
     */
    @Override
    public void remove() {
    }

    @Override
    public String getValue(Node node, float time) {
        // The time argument is ignored; an id is the same at every time.
        return node.getId().toString();
    }

    @Override
    public String getValue(Id id, float time) {
        return id.toString();
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public String getName() {
        return VALUE_NAME;
    }

    @Override
    public void listValues(DiscreteValueListener dvl) {
        for (final Node node : network.getNodes()) {
            // Each id counts once; a false return from the listener stops the walk over the
            // remaining nodes.
            if (!dvl.addValue(node.getId().toString(), 1)) {
                break;
            }
        }
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        final DiscreteColorMapping colorMapping = new DiscreteColorMapping();

        // A single dark grey (76, 76, 76, fully opaque) under the key "*".
        colorMapping.addMapping("*", ColorUtils.color2int(76, 76, 76, 255));

        return colorMapping;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        final DiscreteFloatMapping mapping = new DiscreteFloatMapping();
        mapping.addMapping("*", 1);
        return mapping;
    }
}
