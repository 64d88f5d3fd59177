/*
 * Settings panel for a spider result, with a count-type chooser, a time-bin chooser, a style
 * button and a button that saves the result as a named agent group. The constructor sets both
 * choosers from the drawer's current state before setupComponents adds listeners, so those initial
 * selections fire no listener. Chooser listeners write straight into the drawer, reset its
 * lastTime to -1 so the next display rebuilds the link counts, and request a redraw. Subclasses
 * supply the proposed group name and the description text.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.Time.TimeFormat;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.spider.SpiderSettings.CountType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle.ComponentPlacement;

abstract class SpiderSettingsPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;

	
	final SpiderDrawer spider;
    private final ViaModel model;
	private final JComboBox<String> typeChooser;
	private final JComboBox<String> timebinChooser;
	private final JButton colorBtn;
	private final JButton btnCreateAgentGroup;

    /**
     * getProposedName gets the short time text, which is empty in whole-day mode; getDescription
     * gets the longer phrase built for the same window.
     */
    abstract String getProposedName(String shortTimeDesc);
    abstract String getDescription(String timeDesc);

	
	public SpiderSettingsPanel(final SpiderDrawer spider, ViaModel model) {
		this.spider = spider;
		this.model = model;
		
		this.typeChooser = new JComboBox<String>();
		typeChooser.addItem("# Vehicles, Current Leg");
		typeChooser.addItem("# Vehicles, All Legs");
		typeChooser.addItem("# Passengers, Current Leg");
		typeChooser.addItem("# Passengers, Current Trip");
		typeChooser.addItem("# Passengers, All Legs");
		// Index 0 is already selected, so VEHICLES_LEG needs no branch; these indexes must match
		// the item order above and the switch in setupComponents.
		CountType currentType = spider.getSpiderSettings().type;
		if (currentType == CountType.VEHICLES_ALL_LEGS) {
			typeChooser.setSelectedIndex(1);
		} else if (currentType == CountType.PASSENGERS_LEG) {
			typeChooser.setSelectedIndex(2);
		} else if (currentType == CountType.PASSENGERS_TRIP) {
			typeChooser.setSelectedIndex(3);
		} else if (currentType == CountType.PASSENGERS_ALL_LEGS) {
			typeChooser.setSelectedIndex(4);
		}
		
		timebinChooser = new JComboBox<String>();
		timebinChooser.setModel(new DefaultComboBoxModel<String>(new String[] {"now", "15min", "30min", "60min", "all"}));
		// Other bin sizes round up to an option: 600 s shows 15min, 1200 s shows 30min, and
		// anything over 1800 s shows 60min.
		if (spider.timebinSize < 0) {
			timebinChooser.setSelectedIndex(4);
		} else if (spider.timebinSize == 0) {
			timebinChooser.setSelectedIndex(0);
		} else if (spider.timebinSize <= 15 * 60) {
            timebinChooser.setSelectedIndex(1);
        } else if (spider.timebinSize <= 30 * 60) {
            timebinChooser.setSelectedIndex(2);
        } else {
        	timebinChooser.setSelectedIndex(3);
        }
		
		colorBtn = new JIconButton(DefaultViaIcons.GEAR_24);

		btnCreateAgentGroup = new JButton("Create Agent Group");
		btnCreateAgentGroup.setToolTipText("Create an agent group consisting of the agents travelling on the selected link");
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(timebinChooser, 0, 150, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(typeChooser)
							.addPreferredGap(ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
							.addComponent(colorBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(btnCreateAgentGroup))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(typeChooser)
						.addComponent(colorBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnCreateAgentGroup)
					.addContainerGap())
		);
		setLayout(groupLayout);

		setupComponents();
		

	}
	
	private void setupComponents() {
		typeChooser.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				SpiderSettings settings = spider.getSpiderSettings();
				switch(typeChooser.getSelectedIndex()) {
				case 0: 
					settings.type = CountType.VEHICLES_LEG;
					break;
				case 1:
					settings.type = CountType.VEHICLES_ALL_LEGS;
					break;
				case 2:
					settings.type = CountType.PASSENGERS_LEG;
					break;
				case 3:
					settings.type = CountType.PASSENGERS_TRIP;
					break;
				case 4:
					settings.type = CountType.PASSENGERS_ALL_LEGS;
					break;
				default: ;
				}
				// A count type change must invalidate cached data; resetting lastTime forces
				// recomputation in every mode.
				spider.lastTime = -1;

				
				spider.model.requestRedraw();
				
			}
		});
		
		timebinChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Indexes follow the order of the model array set in the constructor.
				switch (timebinChooser.getSelectedIndex()) {
				case 0:
					spider.timebinSize = 0;
					break;
				case 1:
					spider.timebinSize = 15*60;
					break;
				case 2:
					spider.timebinSize = 30*60;
					break;
				case 3:
					spider.timebinSize = 60*60;
					break;
				case 4:
					spider.timebinSize = -1;
					break;
				}
				
                spider.lastTime = -1; // Make sure we update
				spider.model.requestRedraw();

				
			}
		});
		
		btnCreateAgentGroup.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			    String shortTimeDesc = "";
			    String timeDesc;
				// The window comes from the time of the drawer's last recomputation, not from the
				// live clock.
				float time = spider.lastTime;
				float startTime = Float.NEGATIVE_INFINITY;
				float endTime = Float.POSITIVE_INFINITY;

				if (spider.timebinSize > 0) {
				    // The start is rounded down to its bin: with 3600 s bins and time 30600 the
				    // window runs from 28800 to 32400.
				    startTime = (int)(time/spider.timebinSize) * spider.timebinSize;
				    endTime = startTime + spider.timebinSize;
				    shortTimeDesc = " " + Time.writeTime(startTime, TimeFormat.HH_MM) + "-" + Time.writeTime(endTime, TimeFormat.HH_MM);
				    timeDesc = " between " + Time.writeTime(startTime, TimeFormat.HH_MM) 
				            + " and " + Time.writeTime(endTime, TimeFormat.HH_MM);
				} else if (spider.timebinSize < 0) {
				    // Whole-day mode keeps the infinite bounds and leaves the short text empty.
				    timeDesc  = " during the whole day.";
				} else {
				    // Current-time mode uses a zero-length window at that exact time.
				    startTime = time;
	                endTime = time;
	                shortTimeDesc = " at " + Time.writeTime(time, TimeFormat.HH_MM_SS);
	                timeDesc = shortTimeDesc;
				}
				

				
				String proposedName = getProposedName(shortTimeDesc);
				// A cancelled dialog returns null, and no group is created.
				String newName = JOptionPane.showInputDialog("Create Agent Group", proposedName);
				if (newName != null) {
					Scenario scenario = spider.networkLayer.getScenario();
					Id linkId = spider.getAnalyzedObjectId();
					CountType countType = spider.getSpiderSettings().type;
					// Ids are collected for the analysed object within the window and for the
					// chosen count type; the group's description is built from timeDesc each time
					// it is requested.
					final Set<Id> ids = new NetworkSpiderLinkCollector(
						scenario, linkId,
						startTime, endTime, countType
					).findIds();
					spider.model.registry().register(new AbstractIdSet(ids, newName) {
						
						@Override
						public String getDescription() {
							return SpiderSettingsPanel.this.getDescription(timeDesc);
						}
					});
				}
				
			}
		});

		
		colorBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is given the drawer's colour ramp and width mapping; a stored window
				// position is reused, otherwise it is centred on the owning frame.
				final ResultSettingsDialog dlg = new ResultSettingsDialog(SwingUtils.getOwningFrame(SpiderSettingsPanel.this), model,
						spider.colorRamp, spider.width);
				if (!WindowPosition.loadWindowState("SelectLinkAnalysis/ResultStyle", dlg)) {
					SwingUtils.centerFrameOnParent(dlg,
							SwingUtils.getOwningFrame(SpiderSettingsPanel.this));
				}
				dlg.setVisible(true);
				// Only an OK result triggers the redraw and saves the window position under the
				// key used to restore it.
				if (dlg.isOk()) {
					// Force redraw
					spider.model.requestRedraw();
					WindowPosition.saveWindowState("SelectLinkAnalysis/ResultStyle", dlg);
				}
				
			}
		});

	}
	
	
}
