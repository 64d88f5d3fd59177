/*
 * Discrete vehicle attribute that gives the mode of the leg before the agent's current or latest
 * leg, finding the agent in the scenario by vehicle id. It returns "none" when the vehicle has no
 * agent or no such leg, and the default color and size mappings include that value.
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

public class LastLegModeAttributeProvider
	extends AbstractAttribute
	implements DiscreteAttribute
{
	private final Scenario scenario;

	public LastLegModeAttributeProvider(AttributeFactory factory, String uuid, Scenario scenario) {
		super(factory, uuid);
		this.scenario = scenario;
	}

	@Override
	public String getName(){
		return "Last leg mode";
	}

	@Override
	public boolean hasNewData( float newTime ){
		return false;
	}

	@Override
	public String getValue( Id vehicleId , float time ){
		Agent agent = scenario.agents().get( vehicleId );
		if( agent != null ){
			// If the time falls inside a leg, the search steps just before that leg's start so the
			// previous leg is found. Stepping to the next lower value keeps the same leg from matching again.
			Leg leg = agent.getLegAtOrBefore( time );
			// Example: with legs 100–200 and 300–400 at time 350, the first lookup gives the
			// 300–400 leg; its end, 400, is at least 350, so the search just under 300 returns the
			// 100–200 leg. At time 250 the first leg found has already ended and is kept.
			if (leg != null && leg.getEndTime() >= time) {
				leg = agent.getLegAtOrBefore( Math.nextDown( leg.getStartTime() ) );
			}
			if( leg != null ){
				return leg.getLegMode();
			}
		}
		return "none";
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		// Includes "none" so vehicles with no previous leg still get a color and a size.
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping( "car",  0xff00ff00 );
		colors.addMapping( "walk", 0xffff0000 );
		colors.addMapping( "bike", 0xff0000ff );
		colors.addMapping( "none", 0xffffffff );
		return colors;
	}
	
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping(){
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping( "car" ,  3 );
		map.addMapping( "walk" , 1 );
		map.addMapping( "bike" , 2 );
		map.addMapping( "none" , 0.1f );
		return map;
	}

	@Override
	public boolean isRemovable(){
		return false;
	}

	@Override
	public void remove(){
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		// Lists "none" once, then every leg mode except each agent's final leg, because a leg is
		// reported only when a later leg follows it; legs car, walk, bike report car and walk. A
		// false return from addValue ends the whole listing, not just the current agent.
		listener.addValue( "none", 1 );
		for( final Agent agent : scenario.agents().values() ){
			Leg lastLeg = null;
			boolean hasPreviousLeg = false;
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Leg) {
					Leg leg = (Leg) pe;
					if (lastLeg != null) {
						if (!listener.addValue( lastLeg.getLegMode(), 1 )) {
							return;
						}
					}
					lastLeg = leg;
				}
			}
		}
	}
}
