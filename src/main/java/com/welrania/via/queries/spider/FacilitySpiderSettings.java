/*
 * Swing panel that edits the options of a SpiderDrawer for facility analysis and turns its current
 * selection into a named agent group. Each control starts from the spider's current values, and
 * its listener writes the new value back into the spider's fields, sets spider.lastTime to -1 and
 * asks the model to redraw, so the panel keeps no settings of its own. The agent-group button
 * derives a time window from spider.lastTime and timebinSize and asks for a name. It then collects
 * the agents whose activities at the analyzed object start or end in that window and registers
 * them in the model's registry.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class FacilitySpiderSettings extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;

	final SpiderDrawer spider;

	/**
	 * Default group name offered in the input dialog; shortTimeDesc is either empty or begins with
	 * a space, so it is appended as is.
	 */
	String getProposedName(String shortTimeDesc) {
		return "Agents in Facility " + spider.getAnalyzedObjectId() + shortTimeDesc;
	}

	/**
	 * Text for the created id set; it is rebuilt from the analyzed id and timeDesc each time the
	 * set's description is asked for.
	 */
	String getDescription(String timeDesc) {
		return "Contains all ids of agents performing activities in facility " + spider.getAnalyzedObjectId() + timeDesc;
	}

	/**
	 * Create the panel.
	 */
	public FacilitySpiderSettings(SpiderDrawer spider, ViaModel model) {

		this.spider = spider;

		// The checked state starts from the spider's count type: VEHICLES_ALL_LEGS checks it, any
		// other type leaves it unchecked.
		JCheckBox chckbxShowAllTrips = new JCheckBox("Show all trips of agents",
				spider.getSpiderSettings().type == SpiderSettings.CountType.VEHICLES_ALL_LEGS);
		JCheckBox chckbxArrivingAgents = new JCheckBox("Arriving agents", spider.showArriving);

		JCheckBox chckbxDepartingAgents = new JCheckBox("Departing agents", spider.showDeparting);
		JComboBox<String> timebinChooser = new JComboBox<>();
		timebinChooser.setModel(new DefaultComboBoxModel<>(new String[] { "now", "15min", "30min", "60min", "all" }));
		// Maps the stored size in seconds back to the nearest choice: negative selects all, zero
		// now, up to 900 the 15 minute bin, up to 1800 the 30 minute bin, anything larger 60
		// minutes, so 1200 seconds shows as 30min.
		if (spider.timebinSize < 0)
			timebinChooser.setSelectedIndex(4);
		else if (spider.timebinSize == 0)
			timebinChooser.setSelectedIndex(0);
		else if (spider.timebinSize <= 900)
			timebinChooser.setSelectedIndex(1);
		else if (spider.timebinSize <= 1800)
			timebinChooser.setSelectedIndex(2);
		else
			timebinChooser.setSelectedIndex(3);
		JButton colorBtn = new JIconButton(DefaultViaIcons.GEAR_24);
		colorBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Open the Results style dialog.
				ResultSettingsDialog dlg = new ResultSettingsDialog(SwingUtils.getOwningFrame(FacilitySpiderSettings.this), model, spider.colorRamp, spider.width);
				// Restores the style dialog's saved window state, falling back to centering it on
				// the owning frame when none is stored.
				if (!WindowPosition.loadWindowState("SelectLinkAnalysis/ResultStyle", dlg)) {
					SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(FacilitySpiderSettings.this));
				}
				dlg.setVisible(true);
				// Only a confirmed dialog triggers a redraw and stores the window state under the
				// same key it was loaded from.
				if (dlg.isOk()) {
					spider.model.requestRedraw();
					WindowPosition.saveWindowState("SelectLinkAnalysis/ResultStyle", dlg);
				}
			}
		});
		JButton btnCreateAgentGroup = new JButton("Create Agent Group");
		btnCreateAgentGroup.setToolTipText("Create an agent group consisting of the agents staying at the selected facility");
		btnCreateAgentGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Name, timebin and additional fields depend on the active timebin.
				// A timebin size of < 0 means "use all available times"
				String shortTimeDesc = "";
				// The window is anchored on spider.lastTime and uses the same three cases as the
				// drawer: a bin, the whole range, or the single instant.
				float time = spider.lastTime;
				float startTime = Float.NEGATIVE_INFINITY;
				float endTime = Float.POSITIVE_INFINITY;
				String timeDesc;
				if (spider.timebinSize > 0) {
					// Create a timebin that includes the current timestep.
					startTime = (int) (time / spider.timebinSize) * spider.timebinSize;
					endTime = startTime + spider.timebinSize;
					shortTimeDesc = " " + Time.writeTime(startTime, Time.TimeFormat.HH_MM) + "-" + Time.writeTime(endTime, Time.TimeFormat.HH_MM);
					timeDesc = " between " + Time.writeTime(startTime, Time.TimeFormat.HH_MM) + " and " + Time.writeTime(endTime, Time.TimeFormat.HH_MM);
				} else if (spider.timebinSize < 0) {
					// No limit
					timeDesc = " during the whole day.";
				} else {
					// Zero bin size: the window runs from time up to the next float above it, so
					// the half-open checks match only activities starting or ending exactly at
					// time.
					startTime = time;
					endTime = Math.nextUp(time);
					shortTimeDesc = " at " + Time.writeTime(time, Time.TimeFormat.HH_MM_SS);
					timeDesc = shortTimeDesc;
				}

				String proposedName = getProposedName(shortTimeDesc);
				String newName = JOptionPane.showInputDialog("Create Agent Group", proposedName);
				// A cancelled dialog returns null, and then no ids are collected and nothing is
				// registered.
				if (newName != null) {
					Set<Id> ids = collectIds(startTime, endTime, spider.getAnalyzedObjectId());
					// timeDesc is captured here, so the description keeps the window that was
					// active when the group was made.
					AbstractIdSet idSet = new AbstractIdSet(ids, newName) {
						@Override
						public String getDescription() {
							return FacilitySpiderSettings.this.getDescription(timeDesc);
						}
					};
					spider.model.registry().register(idSet);
				}
			}
			// The agents arriving or departing at the facility within the bin, as the spider
			// selects them for all their trips.
			private Set<Id> collectIds(float startTime, float endTime, Id facilityId) {
				// A set, so an agent with several matching activities is added once; start and end
				// are each tested against the half-open window, regardless of the arriving and
				// departing checkboxes.
				Set<Id> agentIds = new HashSet<>();
				for (Agent agent : spider.networkLayer.getScenario().agents().values()) {
					for (PlanElement pe : agent.getPlanElements()) {
						if (pe instanceof Activity && facilityId.equals(((Activity) pe).getFacilityId())) {
							Activity activity = (Activity) pe;
							if ((activity.getStartTime() >= startTime && activity.getStartTime() < endTime)
									|| (activity.getEndTime() >= startTime && activity.getEndTime() < endTime)) {
								agentIds.add(agent.getId());
							}
						}
					}
				}
				return agentIds;
			}
		});
		GroupLayout groupLayout = new GroupLayout(FacilitySpiderSettings.this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(timebinChooser, 25, 100, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(chckbxArrivingAgents)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
							.addComponent(colorBtn, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
						.addComponent(chckbxDepartingAgents)
						.addComponent(chckbxShowAllTrips)
						.addComponent(btnCreateAgentGroup))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(colorBtn, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(chckbxArrivingAgents))
					.addComponent(chckbxDepartingAgents)
					.addComponent(chckbxShowAllTrips)
					.addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnCreateAgentGroup)
					.addContainerGap())
		);
		setLayout(groupLayout);

		chckbxShowAllTrips.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				spider.getSpiderSettings().type = chckbxShowAllTrips.isSelected() ? SpiderSettings.CountType.VEHICLES_ALL_LEGS : SpiderSettings.CountType.VEHICLES_LEG;
				spider.lastTime = -1;
				spider.model.requestRedraw();
			}
		});
		chckbxArrivingAgents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				spider.showArriving = chckbxArrivingAgents.isSelected();
				spider.lastTime = -1;
				spider.model.requestRedraw();
			}
		});
		chckbxDepartingAgents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				spider.showDeparting = chckbxDepartingAgents.isSelected();
				spider.lastTime = -1;
				spider.model.requestRedraw();
			}
		});
		timebinChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Case indexes follow the combo's item order; sizes are in seconds, so 15 * 60 is
				// 900, the same limit used when preselecting, and -1 stands for all times.
				switch (timebinChooser.getSelectedIndex()) {
				case 0:
					spider.timebinSize = 0;
					break;
				case 1:
					spider.timebinSize = 15 * 60;
					break;
				case 2:
					spider.timebinSize = 30 * 60;
					break;
				case 3:
					spider.timebinSize = 60 * 60;
					break;
				case 4:
					// Use all times
					spider.timebinSize = -1;
					break;
				}
				spider.lastTime = -1;
				spider.model.requestRedraw();
			}
		});
	}
}
