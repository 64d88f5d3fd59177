/*
 * Reports, for each agent, whether it drives a transit vehicle according to the supplied transit
 * data, as the text value "true" or "false". The answer comes from TransitUtils on every query and
 * does not depend on time, so the attribute never reports new data. Listing, default colors and
 * default float values cover exactly these two strings.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.agentAttributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class IsPtDriverAttribute
        extends AbstractAttribute
        implements DiscreteAttribute {

    /**
     * Consulted on each value query and never cached here.
     */
    private final Transit transit;

    /**
     * @param transit the transit data used to decide whether an agent is a transit driver
     */
    public IsPtDriverAttribute(AttributeFactory factory, String uuid, Transit transit) {
        super(factory, uuid);
        this.transit = transit;
    }

    @Override
    public String getName() {
        return "[PT] Is transit driver";
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public String getValue(Id agentId, float time) {
        // Recomputed from the transit data on every call; the time argument is ignored, so an
        // agent has the same value at every time.
        return TransitUtils.isTransitDriver(transit, agentId) ? "true" : "false";
    }

    @Override
    public void listValues(DiscreteValueListener listener) {
        // Each possible value is reported once with a count of one, rather than once per agent.
        listener.addValue("false", 1);
        listener.addValue("true", 1);
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public void remove() {
        // nothing to remove
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping colors = new DiscreteColorMapping();
        // Exactly the two possible values get a color rule, so every agent matches one of them.
        colors.addMapping("true", 0xffff0000);
        colors.addMapping("false", 0xff0000ff);
        return colors;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping mapping = new DiscreteFloatMapping();
        // By default drivers map to 3 and all other agents to 1.
        mapping.addMapping("true", 3);
        mapping.addMapping("false", 1);
        return mapping;
    }
}
