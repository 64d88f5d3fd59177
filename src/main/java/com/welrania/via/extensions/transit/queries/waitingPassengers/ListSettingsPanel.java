/*
 * Shows the passengers found by a waiting-passengers query as a two-column table, with a label
 * giving their count and the time. Each row pairs an agent id with a button that opens queries on
 * that agent. The panel holds the same passenger list object that the query result keeps. Its
 * refresh button has the result recompute that list for the current simulation time, then rebuilds
 * the rows and label from it, so the recompute must come first.
 */
package com.welrania.via.extensions.transit.queries.waitingPassengers;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

class ListSettingsPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Handed to the QueryButton in each row, together with that row's agent.
	 */
	private final QueryObjectActionManager manager;

	private final JTable table;

	private final JLabel lblXPassengersAt;

	/**
	 * 
	 * Create the panel.
	 */
	public ListSettingsPanel(final ListWaitingPassengersQueryResult result, final ViaModel model, final float time,
			final List<Agent> passengers) {
		this.manager = model.getQueryManager();

		final JScrollPane scrollPane = new JScrollPane();

		this.lblXPassengersAt = new JLabel("X passengers at 00:00:00");
		this.lblXPassengersAt.setFont(UIManager.getFont("ToolTip.font"));

		final JButton btnR = new JIconButton(ViaResource.getIcon("images/reload_16.png"));
		btnR.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Uses the clock's current time, not the time the panel was built with. The shared
				// list is refilled before the redraw because updateGUI only reads it.
				final float time = model.timeModel().getCurrentTime();
				result.updateData(time);

				ListSettingsPanel.this.updateGUI(time, passengers);
			}
		});

		btnR.setToolTipText("Refresh list with current time");

		// The table's scroll pane sits above a row holding the count label and the refresh button,
		// with a stretchable gap pushing the button to the right edge.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(scrollPane, -1, 50, 32767).addGroup(groupLayout.createSequentialGroup().addComponent(this.lblXPassengersAt).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 1, 32767).addComponent(btnR, -2, -1, -2))).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(scrollPane, -2, 170, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(this.lblXPassengersAt).addComponent(btnR, -2, -1, -2)).addContainerGap()));

		// One row per passenger, and only the second column is editable. The same
		// ButtonCellRenderer also serves as that column's editor, so the button in each cell can
		// receive clicks.
		this.table = new JTable(new CustomTableModel(passengers.size(), 2).editableColumns(new boolean[] { false, true }));
		this.table.getColumnModel().getColumn(0).setHeaderValue("Agent");
		this.table.getColumnModel().getColumn(1).setHeaderValue("");
		this.table.getColumnModel().getColumn(1).setPreferredWidth(16);
		this.table.getColumnModel().getColumn(1).setMaxWidth(16);
		final ButtonCellRenderer bcr = new ButtonCellRenderer();
		this.table.getColumnModel().getColumn(1).setCellRenderer(bcr);
		this.table.getColumnModel().getColumn(1).setCellEditor(bcr);

		this.table.setFillsViewportHeight(true);
		scrollPane.setViewportView(this.table);
		this.setLayout(groupLayout);

		// Fills the rows at once and replaces the placeholder label text.
		updateGUI(time, passengers);
	}

	/**
	 * Sets the row count to the list's length, then writes each row in list order. The label
	 * reads, for example, "1 passenger at ..." for one agent and "3 passengers at ..." for three.
	 */
	void updateGUI(final float time, final List<Agent> passengers) {
		((CustomTableModel) this.table.getModel()).setRowCount(passengers.size());
		int row = 0;
		for (final Agent agent : passengers) {
			this.table.setValueAt(agent.getId().toString(), row, 0);
			this.table.setValueAt(new QueryButton(this.manager, new QueryObject[] { new AgentQueryObject(agent) }), row, 1);
			row++;
		}

		final int count = passengers.size();
		this.lblXPassengersAt.setText(count + " passenger" + (count != 1 ? "s" : "") + " at " + Time.writeTime(time));
	}
}
