/*
 * Exposes, for each agent at a given time, the type of the activity the agent does next as a
 * discrete attribute, read from the scenario's agents on demand. getValue answers for one agent
 * and time. listValues enumerates the values that can occur. The default mappings colour values by
 * wildcard pattern and give every value weight 1.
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

class NextActAttributeProvider extends AbstractAttribute implements
		DiscreteAttribute {

	private final Scenario scenario;

	NextActAttributeProvider(AttributeFactory factory, String uuid,
			Scenario scenario) {
		super(factory, uuid);
		this.scenario = scenario;
	}

	@Override
	public String getName() {
		return "Next activity type";
	}

	/**
	 * Values are computed from the scenario on each getValue call, so the attribute never reports
	 * newly loaded data.
	 */
	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getValue(Id id, float time) {
		Agent agent = scenario.agents().get(id);
		if (agent != null) {
			Activity act = agent.getActivityAtOrAfter(time, false);
			if (act != null) {
				// the agent is currently performing this activity (a first activity has no start),
				// so look past its end
				if (!(act.getStartTime() > time)) {
					act = agent.getActivityAtOrAfter(act.getEndTime() + 0.001f,
							false);
				}
				if (act != null) {
					return act.getActivityType();
				}
			}
		}
		return "none";
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		for (Agent agent : scenario.agents().values()) {
			boolean isFirstActivity = true;
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity activity = (Activity) pe;
					if (!isFirstActivity) {
						if (!listener.addValue(activity.actType, 1)) {
							return;
						}
					}
					isFirstActivity = false;
				}
				if (!listener.addValue("none", 1)) {
					return;
				}
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping rules = new DiscreteColorMapping();
		rules.addMapping("l*", ColorUtils.color2int(0, 187, 0, 255));
		rules.addMapping("e*", ColorUtils.color2int(255, 0, 255, 255));
		rules.addMapping("s*", ColorUtils.color2int(255, 255, 0, 255));
		rules.addMapping("w*", ColorUtils.color2int(68, 187, 255, 255));
		rules.addMapping("h*", ColorUtils.color2int(0, 0, 187, 255));
		rules.addMapping("*", ColorUtils.color2int(255, 255, 255, 255));
		return rules;
	}

	@Override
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
