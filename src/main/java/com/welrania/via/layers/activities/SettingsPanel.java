/*
 * Builds the settings panel of the activities layer and loads the layer's data. The slider,
 * checkbox and colour button write into the layer's fields or agent groups and request a redraw.
 * The load button loads the events dataset and streams the population on a background worker,
 * turning each person's selected plan into agent activities and legs before the extents are
 * recomputed. An agent query button is registered with the model's registry at construction, and
 * dispose removes it again.
 */
package com.welrania.via.layers.activities;

import com.welrania.mistam.population.Activity;
import com.welrania.mistam.population.Leg;
import com.welrania.mistam.population.Person;
import com.welrania.mistam.population.Plan;
import com.welrania.mistam.population.PlanElement;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.mistam.routes.Route;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.Agents;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.agentPlan.AgentPlanQuery;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ActivitiesLayerImpl layer;
	final JSlider activitySizeSlider;
	private final JCheckBox showBubble;
	final DataLoadPanel dataLoadPanel;
	private final QueryMouseButton queryButton;

	public SettingsPanel(ActivitiesLayerImpl layer) {
		this.layer = layer;

		// The slider works in tenths of the layer's activity size, so a size of 6.5 starts it at
		// 65, and the range 0–600 covers sizes 0 to 60. Moving it only requests a redraw; the
		// value itself is read back through getActivitySize.
		activitySizeSlider = new JSlider(0, 600,
				(int) (this.layer.activitySize * 10));
		activitySizeSlider.setOpaque(false);
		activitySizeSlider.setPreferredSize(new Dimension(150, 25));
		activitySizeSlider.addChangeListener(e -> layer.getModel()
				.requestRedraw());

		JButton colorButton = new JIconButton(
				ViaResource.getIcon("images/chooseColor_24.png"));
		colorButton.addActionListener(new SetupColors(layer));

		showBubble = new JCheckBox("Animate start of activity",
				this.layer.animateActivityStart);
		// The checkbox writes the layer flag directly, and updateGui copies the flag back into the
		// checkbox.
		showBubble.addActionListener(e -> layer.animateActivityStart = showBubble
				.isSelected());
		showBubble.setOpaque(false);

		dataLoadPanel = new DataLoadPanel();
		// The events dataset is loaded directly from the listener. The population is streamed
		// through ViaBackgroundWorker, which passes each person to addPersonPlan while the panel
		// shows progress.
		dataLoadPanel.addLoadActionListener(e -> {
			if (layer.eventsDataset != null) {
				layer.eventsDataset.load();
			}
			if (layer.populationDataSet != null) {
				dataLoadPanel.showLoading();
				ViaBackgroundWorker.runInBackground(() -> {
					layer.populationDataSet.streamPopulation(this::addPersonPlan,
							(current, max) -> {
								// The ratio is scaled to tenths of a percent, rounded, then
								// divided by 10.0, so the label shows one decimal, such as (33.3%)
								// for a third.
								dataLoadPanel.setProgress("("
										+ (int) Math.round(current / max * 1000.0)
										/ 10.0 + "%)");
							});
					// Update extent
					layer.calcExtent();
					dataLoadPanel.hidePanel();
					// Runs after calcExtent, so the layer's own extent already covers the newly
					// added agents.
					layer.getModel().recalcExtent();
				});
			}
		});

		setOpaque(false);

		JButton btnAgentQuery = new JIconButton(
				ViaResource.getIcon("images/query_24.png"));
		btnAgentQuery.setToolTipText("Identify agents by clicking on them");
		btnAgentQuery.setUI(new SmallToolbarButtonUI());
		btnAgentQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		ViaModel model = layer.getModel();
		// The query handler identifies agents by click only, with dragging disabled. The
		// registration of the button in the model's registry is undone in dispose.
		AgentPlanQuery agentQuery = new AgentPlanQuery(model);
		DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model,
				agentQuery);
		qml.setAllowDrag(false);
		queryButton = new QueryMouseButton(qml, btnAgentQuery);
		model.registry().register(queryButton);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout
				.setHorizontalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								Alignment.TRAILING,
								groupLayout
										.createSequentialGroup()
										.addComponent(activitySizeSlider,
												GroupLayout.DEFAULT_SIZE, 213,
												Short.MAX_VALUE)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(colorButton,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addComponent(showBubble)
										.addPreferredGap(
												ComponentPlacement.RELATED, 41,
												Short.MAX_VALUE)
										.addComponent(btnAgentQuery,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addComponent(dataLoadPanel,
								GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE));
		groupLayout
				.setVerticalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.TRAILING)
														.addComponent(
																activitySizeSlider,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																colorButton,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.TRAILING)
														.addComponent(
																showBubble)
														.addComponent(
																btnAgentQuery,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addComponent(dataLoadPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.PREFERRED_SIZE)));
		setLayout(groupLayout);
	}

	/**
	 * Must be called when the panel is discarded; otherwise the query button stays registered with
	 * the model.
	 */
	void dispose() {
		layer.getModel().registry().remove(queryButton);
	}

	/**
	 * Converts one person's selected plan into activities and legs of the agent with the same id,
	 * creating the agent if needed; a person without a selected plan is skipped. The variable time
	 * carries the end of the previous element, starts as NaN, and fills in missing times.
	 */
	private void addPersonPlan(Person person) {
		Agents agents = layer.getScenario().agents();
		Plan selectedPlan = person.getSelectedPlan();
		if (selectedPlan != null) {
			AgentImpl agent = agents.getOrCreate(person.getId());
			float time = Float.NaN;
			for (PlanElement pe : selectedPlan.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					// A missing start falls back to the previous element's end, and a missing end
					// to start plus duration. For example, after a leg ending at 3600, an activity
					// with no times and a duration of 1800 gets 3600–5400. A first activity
					// without a start keeps NaN.
					float startTime = Double.isFinite(act.getStartTime()) ? (float) act
							.getStartTime() : time;
					float endTime = Double.isFinite(act.getEndTime()) ? (float) act
							.getEndTime() : (float) (startTime + act
							.getDuration());

					// activities without coordinate or known facility are ignored
					Coord coord = act.getCoord();
					if (coord != null) {
						agent.addActivity(new com.welrania.via.data.scenario.Activity(
								agent, startTime, endTime, act.getType(),
								(float) coord.getX(), (float) coord.getY()));
					} else {
						// Without coordinates the facility's position is used. If that is also
						// missing, the activity is dropped, yet time still advances to its end
						// below.
						Id facilityId = act.getFacility();
						Facility facility = facilityId == null ? null
								: layer.facilitiesDataSet.getFacilities()
										.getFacility(facilityId);
						if (facility != null) {
							agent.addActivity(new com.welrania.via.data.scenario.Activity(
									agent, startTime, endTime, act.getType(),
									(float) facility.getX(), (float) facility
											.getY()));
						}
					}
					time = endTime;
				}
				if (pe instanceof Leg) {
					Leg leg = (Leg) pe;
					// A leg starts where the previous element ended and lasts its duration when
					// that is finite; otherwise it takes no time. For example, a leg after an
					// activity ending at 28800 with a duration of 900 spans 28800–29100.
					float startTime = time;
					float endTime = Double.isFinite(leg.getDuration()) ? time
							+ (float) leg.getDuration() : time;
					com.welrania.via.data.scenario.Leg newLeg = new com.welrania.via.data.scenario.Leg(
							startTime, endTime, leg.getMode());
					agent.addLeg(newLeg);
					time = endTime;

					Route route = leg.getRoute();
					if (route instanceof NetworkRoute) {
						// A network route without a vehicle id is recorded as using a vehicle with
						// the agent's own id.
						Id vehId = ((NetworkRoute) route).getVehicleId();
						if (vehId == null) {
							vehId = agent.getId();
						}
						newLeg.addVehicleUsage(startTime, endTime, vehId);
					}
				}
			}
		}
	}

	/**
	 * Returns the raw slider value, in tenths of the activity size as set up by the constructor.
	 */
	int getActivitySize() {
		return activitySizeSlider.getValue();
	}

	void setActivitySize(int value) {
		activitySizeSlider.setValue(value);
	}

	void updateGui() {
		showBubble.setSelected(layer.animateActivityStart);
	}

	private static class SetupColors implements ActionListener {

		private final ActivitiesLayerImpl layer;

		SetupColors(ActivitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Offers the activity types found in the scenario as the values to style. A null
			// result leaves the agent groups, legend and display unchanged.
			SetupStylesDialog dlg = new SetupStylesDialog();
			dlg.setValueEnumerator(new ActTypeEnumerator(layer.scenario));
			dlg.show(layer);

			List<AgentGroup> result = dlg.getResult();
			if (result != null) {
				layer.agentGroups.clear();
				layer.agentGroups.addAll(result);
				layer.calculateNOfColors();
				layer.updateLegend();
				layer.getModel().requestRedraw();
			}
		}

	}

	/**
	 * Reports the type of every activity of every agent with weight 1.0, first activities
	 * included. The return value of addValue is not checked, so every activity is always visited.
	 */
	private static class ActTypeEnumerator implements DiscreteValueEnumerator {

		private final Agents agents;

		ActTypeEnumerator(Scenario scenario) {
			this.agents = scenario.agents();
		}

		@Override
		public void listValues(DiscreteValueListener listener) {
			for (Agent agent : agents.values()) {
				for (com.welrania.via.data.scenario.PlanElement pe : agent.getPlanElements()) {
					if (pe instanceof com.welrania.via.data.scenario.Activity) {
						listener.addValue(
								((com.welrania.via.data.scenario.Activity) pe)
										.getActivityType(), 1.0);
					}
				}
			}
		}

	}

}
