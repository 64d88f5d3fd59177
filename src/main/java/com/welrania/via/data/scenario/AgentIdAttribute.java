/*
 * Discrete attribute whose value for any agent is the text of its id. It lists every agent's id
 * once, and its default colour and float mappings each hold one "*" entry.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

class AgentIdAttribute extends AbstractAttribute
implements DiscreteAttribute
{
	private final Agents agents;

	AgentIdAttribute(AttributeFactory factory, String uuid, Agents agents)
	{
		super(factory, uuid);
		this.agents = agents;
	}

	@Override
	public String getName() {
		return "Agent Id";
	}

	@Override
	public boolean hasNewData(float newTime)
	{
		return false;
	}

	@Override
	public String getValue(Id id, float time) {
		// Builds the value from the given id alone, ignoring time and whether such an agent is
		// stored.
		return id.toString();
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// Each id goes in with weight 1; a false return from the listener stops the loop.
		for (Agent agent : this.agents.values())
		{
			if (!listener.addValue(agent.getId().toString(), 1) )
			{
				break;
			}
		}
	}

	public DiscreteColorMapping getDefaultColorRules()
	{
		DiscreteColorMapping rules = new DiscreteColorMapping();
		// One "*" entry gives every id the same colour.
		rules.addMapping("*", -6710887);

		return rules;
	}

	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1);

		return mapping;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
	}
}
