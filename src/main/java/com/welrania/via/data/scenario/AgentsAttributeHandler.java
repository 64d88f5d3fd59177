/*
 * Connects the attribute-loading and attribute-manager machinery to the attribute collection of a
 * scenario's agents. Loaded attributes are added to that collection, removals go through only when
 * the attribute allows them, and the list handed out is a fresh copy of the current attributes.
 */
package com.welrania.via.data.scenario;

import com.welrania.via.data.attributeLoader.AttributeHandler;
import com.welrania.via.data.attributes.Attribute;

import java.util.ArrayList;
import java.util.List;

public class AgentsAttributeHandler implements AttributeHandler
{
    private final Scenario agents;

    public AgentsAttributeHandler(Scenario agents)
    {
        this.agents = agents;
    }

    @Override
    public String getTitle()
    {
        return "Agent Attributes";
    }

    @Override
    public String getMainIdName()
    {
        return "Agent Id";
    }

    /**
     * No preparation or cleanup is needed around loading; each attribute is added as it arrives.
     */
    @Override
    public void startLoading()
    {
    }

    @Override
    public void stopLoading()
    {
    }

    @Override
    public void handleLoadedAttribute(Attribute attribute)
    {
        agents.agents().getAttributes().addAttribute(attribute);
    }

    @Override
    public boolean handleAttributeRemoval(Attribute attribute)
    {
        // Non-removable attributes are left in place and false is returned. Otherwise the
        // attribute's own remove() runs before it is taken out of the collection.
        if (attribute.isRemovable())
        {
            attribute.remove();
            agents.agents().getAttributes().removeAttribute(attribute);
            return true;
        }
        else
            return false;
    }

    @Override
    public Iterable<Attribute> getAttributeProviders()
    {
        // Copied into a new list, so callers can iterate while attributes are being added or
        // removed without touching the live collection.
        return new ArrayList<Attribute>(agents.agents().getAttributes().getAttributes());
    }
}
