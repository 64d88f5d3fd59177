/*
 * Streams a population XML file and writes activity positions from each person's selected plan
 * into the Scenario's agents. Parsing state is kept across SAX callbacks: the current agent, that
 * agent's activities in plan order, the index of the next act and the most recent leg travel time.
 * Acts are matched to existing activities by position; acts beyond the known ones become new
 * activities with derived times. A progress update is sent every 100 closed person elements.
 */
package com.welrania.via.data.population;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;

public class PopulationAttributeLoader extends FastAbstractXmlParser {

	private final ViaModel model;
	private final Scenario agents;
	private final boolean addMissingAgents;

	private AgentImpl currentAgent = null;
	private List<Activity> currentAgentsActivities = null;
	/**
	 * Index of the next act within the selected plan being read. A value of -1 means acts are
	 * ignored, which is the state outside any plan and inside any plan that is not selected.
	 */
	private int currentActCount = -1;
	private final ProgressObserver observer = new ProgressObserver();
	/**
	 * NaN means the previous leg gave no trav_time.
	 */
	private float lastTravelTime = Float.NaN;

	private static final String PERSON = "person";
	private static final String PLAN = "plan";
	private static final String ACT = "act";
	private static final String ACTIVITY = "activity";
	private static final String LEG = "leg";

	private final boolean loadActLocations;

	/**
	 * Number of person elements closed so far, used only for progress.
	 */
	private int cnt = 0;

	private final ObjectAttributes oa = new ObjectAttributes();

	public PopulationAttributeLoader(ViaModel model, Scenario agents,
			Set<MatsimPopulationDataset.Attribute> attributes,
			boolean addMissingAgents) {
		this.model = model;
		this.agents = agents;
		this.loadActLocations = attributes
				.contains(MatsimPopulationDataset.Attribute.activityLocations);
		this.addMissingAgents = addMissingAgents;
	}

	@Override
	public void startTag(String name, Attributes atts, Stack<String> context) {
		// When missing agents may not be added, an unknown id leaves currentAgent null. Its PLAN
		// tags then fail the currentAgent check, so none of its acts are read.
		if (PERSON.equals(name)) {
			// <person id="122358">
			String idString = StringCache.get(atts.getValue("id"));
			Id id = IdCache.get(idString);
			currentAgent = (addMissingAgents ? agents.agents().getOrCreate(id)
					: agents.agents().get(id));
			if (currentAgent != null) {
				// Collects only Activity elements, in plan order, so the nth act in the file lines
				// up with the nth existing activity.
				currentAgentsActivities = new ArrayList<>();
				for (PlanElement pe : currentAgent.getPlanElements()) {
					if (pe instanceof Activity)
						currentAgentsActivities.add((Activity)pe);
				}
			}
		} else if ((ACT.equals(name) || ACTIVITY.equals(name))
				&& currentActCount >= 0) {
			// <act x="0.0" y="0.0" type="h" end_time="6:00:00" link_id="1"/>
			String x = atts.getValue("x");
			String y = atts.getValue("y");
			// An act with no coordinates is left untouched but still advances currentActCount,
			// which keeps later acts aligned with their activities.
			if (x != null && y != null) {
				Activity act = null;
				if (currentActCount < currentAgentsActivities.size())
					act = currentAgentsActivities.<Activity> get(currentActCount);
				if (act != null) {
					act.posX = Float.parseFloat(x);
					act.posY = Float.parseFloat(y);
				}else{
					float startTime = Float.NaN;
					float endTime = Float.NaN;
					String start_time = atts.getValue("start_time");
					if (start_time != null)
						startTime = Time.parseTime(start_time).floatValue();
					else if (!currentAgentsActivities.isEmpty()) {
						startTime = currentAgentsActivities.<Activity> get(currentAgentsActivities.size()-1).getEndTime();
						if (!Float.isNaN(lastTravelTime))
							startTime += lastTravelTime;
					}
					String end_time = atts.getValue("end_time");
					if (end_time != null)
						endTime = Time.parseTime(end_time).floatValue();
					else {
						// Without end_time, the end is the start plus dur, or max_dur if dur is
						// absent. A start of 130 and dur 50 give 180. A NaN start makes the end
						// NaN too.
						String dur = atts.getValue("dur");
						if (dur == null)
							dur = atts.getValue("max_dur");
						if (dur != null)
							endTime = startTime + Time.parseTime(dur).floatValue();
					}
					act = new Activity(currentAgent, startTime, endTime, StringCache.get(atts.getValue("type")), Float.parseFloat(x), Float.parseFloat(y));
					// The new activity is appended to the local list as well, so the next act can
					// derive its start from this one's end.
					currentAgentsActivities.add(act);
					currentAgent.addActivity(act);
				}
			}
			currentActCount++;
		} else if (PLAN.equals(name) && loadActLocations && currentAgent != null) {
			if ("yes".equals(atts.getValue("selected"))) {
				currentActCount = 0;
			} else {
				currentActCount = -1;
				skipElement();
			}
		} else if (LEG.equals(name) && currentActCount > 0) {
			String trav_time = atts.getValue("trav_time");
			if (trav_time != null) {
				lastTravelTime = Time.parseTime(trav_time).floatValue();
			} else {
				lastTravelTime = Float.NaN;
			}
		}

	}

	@Override
	public void endTag(String name, String content, Stack<String> context) {
		if (PERSON.equals(name)) {
			currentAgent = null;

			cnt++;
			// The total is unknown while streaming, so NaN is passed as the second value.
			if (cnt % 100 == 0)
				observer.statusUpdate(cnt, Double.NaN);
		} else if (PLAN.equals(name)) {
			// Closing a plan stops act processing until the next selected plan opens.
			currentActCount = -1;
		}
	}

	public ProgressObserver getProgressObserver() {
		return observer;
	}

}
