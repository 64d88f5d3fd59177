/*
 * Discrete attribute that gives, for an agent at a time, the type of the activity before the one
 * currently under way. When there is no such activity it gives "none". Values are read on demand
 * from the scenario's agents, and hasNewData always reports false.
 */
package com.welrania.via.layers.activities;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class LastActAttributeProvider extends AbstractAttribute implements DiscreteAttribute {

	private final Scenario scenario;
	
	LastActAttributeProvider(AttributeFactory factory, String uuid, Scenario scenario) {
		super(factory, uuid);
		this.scenario = scenario;
	}

	@Override
	public String getName() {
		return "Last activity type";
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getValue(Id id, float time) {
		// Unknown agents and agents with no earlier activity both yield "none".
		Agent agent = scenario.agents().get(id);
		if (agent != null) {
			// current or previous
			Activity act = agent.getActivityAtOrBefore(time, false);
			// If the activity found has not ended by this time, the lookup is repeated just before
			// its start. For example, with activities 0–8 and 8–17, time 10 finds the 8–17
			// activity and then the one at 7.999. A NaN end time fails the comparison, so that
			// activity is kept as is.
			if ((act != null) && (act.getEndTime() >= time)) {
				// the activity has not ended yet at this time, so use the one before it
				act = agent.getActivityAtOrBefore(act.getStartTime() - 0.001f, false);
			}
			if (act != null) {
				return act.getActivityType();
			}
		}
		return "none";
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// For each agent this offers "none" once, then the type of every activity that has a later
		// activity after it. The walk stops as soon as the listener returns false.
		for (Agent agent : scenario.agents().values()) {
			// "none" at midnight
			if (!listener.addValue("none", 1.0)) {
				return;
			}
			// and then all "last" activities
			Activity lastActivity = null;
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Activity) {
					// Adding the previous activity only when a newer one is reached means the
					// agent's final activity type is never offered.
					if ((lastActivity != null) && (!listener.addValue(lastActivity.actType, 1.0))) {
						return;
					}
					Activity activity = (Activity)pe;
					lastActivity = activity;
				}
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping rules = new DiscreteColorMapping();
		// Patterns are matched against activity type strings; the closing "*" rule catches any
		// type not covered above.
		rules.addMapping("l*", ColorUtils.color2int(0, 187, 0, 255));
		rules.addMapping("e*", ColorUtils.color2int(255, 0, 255, 255));
		rules.addMapping("s*", ColorUtils.color2int(255, 255, 0, 255));
		rules.addMapping("w*", ColorUtils.color2int(68, 187, 255, 255));
		rules.addMapping("h*", ColorUtils.color2int(0, 0, 187, 255));
		rules.addMapping("*", ColorUtils.color2int(255, 255, 255, 255)); // unknown = white
		return rules;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1.0f); // default constant size for unknown act types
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
