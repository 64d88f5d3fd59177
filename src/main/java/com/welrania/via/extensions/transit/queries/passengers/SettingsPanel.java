/*
 * Panel for a passengers query result. It shows a table of passenger agents with query buttons, a
 * label giving the count and time, a refresh button, and a service line with a button that queries
 * the vehicle's current route. updateGUI fills all of these from the passenger list and the
 * result's current assignment. It runs once from the constructor and again after each refresh,
 * after the result has rebuilt its data.
 */
package com.welrania.via.extensions.transit.queries.passengers;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public class SettingsPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Source of the current assignment and of route query objects; refreshed through updateData.
	 */
	private final PassengersQueryResult result;
	
	private final QueryObjectActionManager manager;
	
	private final JTable table;

	private final JLabel lblXPassengersAt;

	private final JXLabel lblCurrentlyOnLine;

	private final QueryButton btnQuery;

	/**
	 * Create the panel.
	 */
	public SettingsPanel(PassengersQueryResult result, ViaModel model, float time, List<Agent> passengers) {
		this.result = result;
		this.manager = model.getQueryManager();
		
		JScrollPane scrollPane = new JScrollPane();
		
		// Placeholder text, replaced by updateGUI at the end of the constructor.
		lblXPassengersAt = new JLabel("X passengers at 00:00:00");
		lblXPassengersAt.setFont(UIManager.getFont("ToolTip.font"));
		
		JButton btnR = new JIconButton(ViaResource.getIcon("images/reload_16.png"));
		
		btnR.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh uses the model's current time, not the time the panel was built with.
				// Because passengers is the result's own list, updateData refills it, and
				// updateGUI then shows the new rows.
				float time = model.timeModel().getCurrentTime();
				result.updateData(time);
				updateGUI(time, passengers);
			}
		});
		btnR.setToolTipText("Refresh passenger list with current time");
		
		lblCurrentlyOnLine = new JXLabel("Currently on line X, route Y, Vehicle Z");
		lblCurrentlyOnLine.setLineWrap(true);
		lblCurrentlyOnLine.setFont(UIManager.getFont("ToolTip.font"));
		
		// Starts with no query objects; updateGUI sets them from the current assignment.
		btnQuery = new QueryButton(manager, null);
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The table spans the panel width. A stretchable gap pushes the refresh button right of
		// the count label, and the wrapping service label stretches beside the route button.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblXPassengersAt)
							.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
							.addComponent(btnR, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblCurrentlyOnLine, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnQuery)))
					.addContainerGap())
		);
		// Vertically the table keeps a fixed height of 170, followed by the count row aligned on
		// baseline and then the service row.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblXPassengersAt)
						.addComponent(btnR, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblCurrentlyOnLine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnQuery))
					.addContainerGap())
		);
		
		// Column 1 is editable so the button editor can receive clicks; column 0 holds plain agent
		// ids.
		table = new JTable(
				new CustomTableModel(passengers.size(), 2)
				.editableColumns(new boolean[] {false, true}));
		
		table.getColumnModel().getColumn(0).setHeaderValue("Agent");
		table.getColumnModel().getColumn(1).setHeaderValue("");
		
		table.getColumnModel().getColumn(1).setPreferredWidth(16);
		table.getColumnModel().getColumn(1).setMaxWidth(16);
		
		ButtonCellRenderer bcr;
		// One ButtonCellRenderer serves as renderer and editor of the 16-pixel button column.
		table.getColumnModel().getColumn(1).setCellRenderer(bcr = new ButtonCellRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(bcr);
		
		table.setFillsViewportHeight(true);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);
		
		// Must run after the table exists, since updateGUI writes into it.
		updateGUI(time, passengers);
	}
	
	void updateGUI(float time, List<Agent> passengers) {
		((CustomTableModel) table.getModel()).setRowCount(passengers.size());
		
		// Rows were just resized to the list length, so each agent gets one row in list order with
		// its id and a button wrapping a new AgentQueryObject.
		int row = 0;
		for (Agent agent : passengers) {
			table.setValueAt(agent.getId().toString(), row, 0);
			table.setValueAt(new QueryButton(manager, new QueryObject[] {new AgentQueryObject(agent)}), row, 1);
			row++;
		}
		
		int count = passengers.size();
		// Plural unless the count is exactly one: 1 gives "1 passenger at ", while 0 or 2 give
		// "passengers".
		lblXPassengersAt.setText(count + " passenger" + (count != 1 ? "s" : "") + " at " + Time.writeTime(time));
		
		TransitAssignment assignment = result.getCurrentAssignment();
		// With no assignment, the label says not in service and the route button gets no query
		// objects.
		if (assignment == null) {
			lblCurrentlyOnLine.setText("Currently not in service.");
			btnQuery.setQueryObject(null);
		}
		else {
			// Otherwise the label names the assignment's line, route and vehicle, e.g. L1, R2 and
			// V3 give "Current service: L1 / R2 in vehicle V3". The button then queries that
			// route.
			lblCurrentlyOnLine.setText("Current service: " + assignment.lineId.toString() + " / " + assignment.routeId + " in vehicle " + assignment.vehicleId.toString());
			btnQuery.setQueryObject(new QueryObject[] {result.getTransitRouteQueryObject(result.getCurrentAssignment())});
		}
	}
}
