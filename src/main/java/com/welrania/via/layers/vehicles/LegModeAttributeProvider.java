/*
 * Discrete vehicle attribute that gives the mode of the leg an agent is on at a given time,
 * finding the agent in the scenario by vehicle id and returning that leg's mode as is. Default
 * colors and sizes are defined for car, walk and bike only.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class LegModeAttributeProvider
	extends AbstractAttribute
	implements DiscreteAttribute
{
	private final Scenario scenario;

	public LegModeAttributeProvider(AttributeFactory factory, String uuid, Scenario scenario) {
		super(factory, uuid);
		this.scenario = scenario;
	}

	@Override
	public String getName(){
		return "leg mode";
	}

	@Override
	public boolean hasNewData( float newTime ){
		return false;
	}

	@Override
	public String getValue( Id vehicleId , float time ){
		Agent agent = scenario.agents().get( vehicleId );
		if( agent != null ){
			Leg leg = agent.getLeg( time );
			if( leg != null ){
				return leg.getLegMode();
			}
		}
		// Returns null, not "none", when the vehicle has no agent or no leg at that time; the
		// default mappings below have no "none" entry.
		return null;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping( "car",  0xff00ff00 );
		colors.addMapping( "walk", 0xffff0000 );
		colors.addMapping( "bike", 0xff0000ff );
		return colors;
	}
	
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping(){
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping( "car" ,  3 );
		map.addMapping( "walk" , 1 );
		map.addMapping( "bike" , 2 );
		return map;
	}

	@Override
	public void remove(){
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		// Lists "none" once, then the mode of every leg of every agent, so a mode is reported once
		// per leg with count 1. A false return from addValue stops the whole listing at once.
		listener.addValue( "none", 1 );
		for( final Agent agent : scenario.agents().values() ){
			for( PlanElement pe : agent.getPlanElements() ){
				if (pe instanceof Leg) {
					Leg leg = (Leg) pe;
					if (!listener.addValue( leg.getLegMode(), 1 )) {
						return;
					}
				}
			}
		}
	}
}
