/*
 * Handles selection queries by changing the selected flag stored on each vehicle track of the
 * scenario. A one-position query selects every vehicle. A two-position query narrows the current
 * selection to the box the two positions span, at the model's current time. The settings panel
 * offers Select All, Invert, and saving the selected vehicles' ids as a named id set in the
 * model's registry. Every change to the flags is followed by a redraw request on the model.
 */
package com.welrania.via.queries;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idsets.FileBasedIdSet;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class VehicleSelector implements QueryHandler{
	private final Scenario scenario;
	private final ViaModel model;
	/**
	 * Built once in the constructor; getSettingsPanel hands out this same instance each time.
	 */
	private final JPanel settingsPanel;

    public VehicleSelector(Scenario scenario, ViaModel model){
        this.scenario = scenario;
        this.model = model;
		settingsPanel = createSettingsPanel();
    }

	private void selectAllAgents(){
		for(VehicleTrack v: scenario.vehicleTracks().values()){
			v.selected = true;
		}
		model.requestRedraw();
	}

	private void invertSelection(){
		for (VehicleTrack v: scenario.vehicleTracks().values()){
			v.selected = !v.selected;
		}
		model.requestRedraw();
	}

	private void deselectAllAgents(){
		for (VehicleTrack v: scenario.vehicleTracks().values()){
			v.selected = false;
		}
		model.requestRedraw();
	}

	private void createIdSet(){
		// The dialog returns null when cancelled, and then nothing is created; an empty name is
		// still accepted.
		String name = JOptionPane.showInputDialog("Enter name for new IdSet:", "Selected Vehicles");
		if(name != null) {
			HashSet<Id> ids = new HashSet<>();
			for (VehicleTrack v : scenario.vehicleTracks().values()) {
				if(v.selected) ids.add(v.getId());
			}
			// The id set is created and registered even when no vehicle is selected, in which case
			// it holds no ids.
			IdSet idSet = new FileBasedIdSet(ids, name, "");
			model.registry().register(idSet);
		}
	}

	/**
	 * Corners may come in any order; a vehicle stays selected only if it was selected and its
	 * position at the given time lies inside the rectangle, edges included.
	 */
	private void reduceSelection(float x1, float y1, float x2, float y2, float time){
		float minX = Math.min(x1, x2);
		float maxX = Math.max(x1, x2);
		float minY = Math.min(y1, y2);
		float maxY = Math.max(y1, y2);

		for (VehicleTrack v: scenario.vehicleTracks().values()){
			// Position lookup uses an offset of 0.
			FloatCoord pos = AgentUtils.getVehiclePosition(v, time, scenario, 0f);
			// The selection is narrowed: vehicles without a position at this time or outside the
			// box are deselected. A NaN coordinate fails no comparison and counts as inside.
			if(pos == null || pos.x < minX || pos.x > maxX || pos.y < minY || pos.y > maxY){
				v.selected = false;
			}
		}
		model.requestRedraw();
	}

	@Override
	public QueryResult doQuery(Position position) {
		// The clicked position is ignored. Returning null means the query adds no result.
		selectAllAgents();
        return null;
    }

	public JComponent quickQuery(Position position) {
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {

		// Model coordinates of both corners. For example, corners (10, 5) and (2, 8) give x from 2
		// to 10 and y from 5 to 8.
		float fromX = position1.modelX;
		float fromY = position1.modelY;
		float toX = position2.modelX;
		float toY = position2.modelY;

		// The box is tested against positions at the model's current time, read when the query
		// runs.
		reduceSelection(fromX, fromY, toX, toY, model.timeModel().getCurrentTime());
		return null;
	}

	public String getName() {
		return "AgentSelection";
	}

	/**
	 * Select All and Invert share the first row, and Create Id Set sits below them in column 0.
	 * Each button gets fresh constraints so grid settings from the previous button do not carry
	 * over.
	 */
	private JPanel createSettingsPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		JButton allBtn = new JButton("Select All");
		allBtn.addActionListener(e -> {
			selectAllAgents();
		});
		panel.add(allBtn, c);

		c = new GridBagConstraints();
		JButton invertBtn = new JButton("Invert");
		invertBtn.addActionListener(e -> {
			invertSelection();
		});
		c.gridx = 1;
		panel.add(invertBtn, c);

		c = new GridBagConstraints();
		JButton idsetBtn = new JButton("Create Id Set");
		idsetBtn.addActionListener(e -> {
			createIdSet();
		});
		c.gridx = 0;
		c.gridy = 1;
		panel.add(idsetBtn, c);

		return panel;
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}
}
