/*
 * Base for numeric agent attributes whose value comes from one subclass method, getValue.
 * Subclasses also supply the default colour and float mappings. The base reports the name it was
 * built with and lists values by calling getValue once for each agent in the scenario.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public abstract class AbstractNumericAgentAttributeProvider extends AbstractAttribute
implements NumericAttribute
{
	private final String attributeName;
	private final Scenario scenario;

	public AbstractNumericAgentAttributeProvider(AttributeFactory factory, String uuid, String attributeName, Scenario agents)
	{
		super(factory, uuid);
		this.attributeName = attributeName;
		this.scenario = agents;
	}

	public boolean hasNewData(float newTime)
	{
		// False: these values are read as not changing over time.
		return false;
	}

	@Override
	public String getName()
	{
		return attributeName;
	}

	@Override
	public abstract double getValue(Id id, float time);

	@Override
	public void listValues(NumericValueListener listener)
	{
		for (Agent agent : this.scenario.agents().values())
		{
			// Each agent's value is taken at time 0 with weight 1. A false return from the
			// listener ends the listing early.
			if (!listener.addValue(getValue(agent.getId(), 0), 1) )
			{
				break;
			}
		}
	}

	@Override
	public abstract NumericColorMapping getDefaultColorRamp();

	@Override
	public abstract NumericFloatMapping getDefaultFloatMapping();
}
