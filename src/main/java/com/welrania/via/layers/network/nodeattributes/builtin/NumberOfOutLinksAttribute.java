/*
 * Numeric node attribute giving each node's number of outgoing links. init() builds the counts
 * once and caches them, and getValue and listValues call it first. Counts do not depend on time,
 * and isInitialized is never reset in this class, so the values reflect the network as it was at
 * first use.
 */
package com.welrania.via.layers.network.nodeattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

public class NumberOfOutLinksAttribute extends AbstractAttribute implements NumericNodeAttribute {


    public static final String VALUE_NAME = "Number of Out-Links";

    private final NetworkLayer network;

    /**
     * Node id to out-link count, filled only by init().
     */
    private final TObjectIntMap<Id> outLinks = new TObjectIntHashMap<>();

    /**
     * Read without the lock by the callers; init() checks it again inside its lock, so a caller
     * that waited returns without recounting.
     */
    private boolean isInitialized = false;

    public NumberOfOutLinksAttribute(AttributeFactory factory, String key, NetworkLayer network) {
        super(factory, key);
        this.network = network;
    }

    @Override
    public void remove() {
    }

    private synchronized void init() {
        if (isInitialized) {
            return;
        }

        // Clears any partial content before recounting.
        outLinks.clear();

        // Seeds every node with 0, so nodes with no outgoing links still get a value and appear in
        // listValues.
        for (Node node : network.getNodes()) {
            outLinks.put(node.getId(), 0);
        }

        NetworkLayer.LinkIterator iter = network.linkIterator();
        while (iter.hasNext()) {
            Link link = iter.next();
            // adjustValue only changes existing keys, so a link whose from-node was not seeded is
            // not counted. For example, links A→B and A→C give A = 2, B = 0 and C = 0.
            outLinks.adjustValue(link.getFromNodeId(), 1);
        }

        isInitialized = true;
    }

    @Override
    public double getValue(Node node, float time) {
        if (!isInitialized) {
            init();
        }
        // An id that is not in the map returns the map's no-entry value, 0 by default.
        return outLinks.get(node.getId());
    }

    @Override
    public double getValue(Id id, float time) {
        if (!isInitialized) {
            init();
        }
        return outLinks.get(id);
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public String getName() {
        return VALUE_NAME;
    }

    @Override
    public void listValues(NumericValueListener nvl) {
        if (!isInitialized) {
            init();
        }

        // One value per node, each with weight 1; nodes sharing a count add up in the listener.
        outLinks.forEachValue(t -> nvl.addValue(t, 1));
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        final NumericColorMapping colorRamp = new NumericColorMapping();
        // Colour stops at out-link counts 0 through 5.
        colorRamp.addColor(0, -6710887);
        colorRamp.addColor(1, -65536);
        colorRamp.addColor(2, -256);
        colorRamp.addColor(3, -16711936);
        colorRamp.addColor(4, -65281);
        colorRamp.addColor(5, -16776961);
        return colorRamp;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        final NumericFloatMapping mapping = new NumericFloatMapping();
        // Nodes with no out-links get half width; counts 1 to 5 map to widths 1 to 5.
        mapping.addMapping(0, 0.5f);
        mapping.addMapping(1, 1f);
        mapping.addMapping(2, 2f);
        mapping.addMapping(3, 3f);
        mapping.addMapping(4, 4f);
        mapping.addMapping(5, 5f);
        return mapping;
    }

}
