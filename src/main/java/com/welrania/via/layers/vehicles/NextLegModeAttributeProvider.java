/*
 * Discrete vehicle attribute that gives the mode of the next leg an agent will start after the
 * given time, finding the agent in the scenario by vehicle id. It returns "none" when the vehicle
 * has no agent or no later leg, and the default color and size mappings include that value.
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

public class NextLegModeAttributeProvider
	extends AbstractAttribute
	implements DiscreteAttribute
{
	private final Scenario scenario;

	public NextLegModeAttributeProvider(AttributeFactory factory, String uuid, Scenario scenario) {
		super(factory, uuid);
		this.scenario = scenario;
	}

	@Override
	public String getName(){
		return "Next leg mode";
	}

	@Override
	public boolean hasNewData( float newTime ){
		return false;
	}

	@Override
	public String getValue( Id vehicleId , float time ){
		Agent agent = scenario.agents().get( vehicleId );
		if( agent != null ){
			Leg leg = agent.getLegAtOrAfter( time );
			// A leg that has already started is the current leg, so the search moves past its end.
			if (leg != null && leg.getStartTime() <= time) {
				// Stepping by 0.001 alone can be lost to float rounding: at an end of 100000 the
				// float spacing is 0.0078125, so end + 0.001f equals end, while Math.nextUp gives
				// 100000.0078. Taking the larger of the two puts the search strictly past any
				// finite end.
				leg = agent.getLegAtOrAfter( Math.max( leg.getEndTime() + 0.001f, Math.nextUp( leg.getEndTime() ) ) );
			}
			if( leg != null ){
				return leg.getLegMode();
			}
		}
		return "none";
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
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
		// Lists "none" once, then every leg mode except each agent's first leg; legs car, walk,
		// bike report walk and bike. A false return from addValue ends the whole listing.
		listener.addValue( "none", 1 );
		for( final Agent agent : scenario.agents().values() ){
			boolean hasPreviousLeg = false;
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Leg) {
					Leg leg = (Leg) pe;
					if (hasPreviousLeg) {
						if (!listener.addValue( leg.getLegMode(), 1 )) {
							return;
						}
					}
					hasPreviousLeg = true;
				}
			}
		}
	}
}
