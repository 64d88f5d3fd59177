/*
 * Renders a table cell for a vehicle trip as one reused panel holding two stacked labels. The
 * upper label shows the trip's mode and, when present, its driver id, and the lower one shows its
 * start and end times. Each call refills and recolours the same panel and labels, so every
 * returned component reflects only the most recent call.
 */
package com.welrania.via.queries.vehicle;

import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;

import java.awt.Component;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class TripCellRenderer implements TableCellRenderer {

	private final Scenario scenario;
	/**
	 * This single panel is returned for every cell, and each render overwrites its texts and
	 * colours.
	 */
	private final JPanel component = new JPanel();
	private final JLabel lblTypeInfo;
	private final JLabel lblTimeInfo;


	TripCellRenderer( Scenario scenario){
		this.scenario = scenario;

		Font tableFont = UIManager.getFont("Table.font");

		// The placeholder texts give the panel a preferred size before the first cell is rendered,
		// which getHeight reports until then.
		this.lblTypeInfo = new JLabel("type: ");
		this.lblTypeInfo.setFont(tableFont);

		this.lblTimeInfo = new JLabel("from – to");
		this.lblTimeInfo.setFont(tableFont);

		GroupLayout gl_component = new GroupLayout(component);
		// Each label sits in its own row, and the container gaps, which may grow up to
		// Short.MAX_VALUE, absorb the spare width beside the text.
		gl_component.setHorizontalGroup(
			gl_component.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_component.createSequentialGroup()
					.addComponent(lblTypeInfo)
					.addContainerGap(1, Short.MAX_VALUE))
				.addGroup(Alignment.TRAILING, gl_component.createSequentialGroup()
					.addComponent(lblTimeInfo)
					.addContainerGap(1, Short.MAX_VALUE))
		);
		gl_component.setVerticalGroup(
			gl_component.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_component.createSequentialGroup()
					.addComponent(lblTypeInfo)
					.addComponent(lblTimeInfo)
					.addContainerGap())
		);
		component.setLayout(gl_component);
	}

	/**
	 * Returns the panel's preferred height, which depends on the table font and the label texts
	 * currently set.
	 */
	public int getHeight() {
		return component.getPreferredSize().height;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// Any value that is not a Trip, null included, shows a fixed text and blanks the time
		// line.
		if( value instanceof VehicleTrack.Trip trip) {

			var typeInfo = new StringBuilder("Mode: " + trip.getMode());

			// The driver part is appended only when the trip has a driver id.
			if( trip.getDriverId() != null) {
				typeInfo.append(", ");
				typeInfo.append("Driver: " + trip.getDriverId().toString());
			}
			this.lblTypeInfo.setText(typeInfo.toString());
			setTimeInfo((float)trip.getStartTime(), (float)trip.getEndTime());
		} else {
			this.lblTypeInfo.setText("unknown type");
			this.lblTimeInfo.setText("");
		}

		// Colours must be set on every call because the shared panel otherwise keeps those left by
		// the previous cell.
		if( isSelected ) {
			component.setBackground(table.getSelectionBackground());
			this.lblTypeInfo.setForeground(table.getSelectionForeground());
			this.lblTimeInfo.setForeground(table.getSelectionForeground());
		} else {
			component.setBackground(table.getBackground());
			this.lblTypeInfo.setForeground(table.getForeground());
			this.lblTimeInfo.setForeground(table.getForeground());
		}

		return component;
	}

	private void setTimeInfo(float startTime, float endTime) {

		String fromTime = "";
		String toTime = "";

		// A non-finite time (NaN or infinity) leaves its side empty, so a trip whose end is not
		// finite shows only its start followed by the dash.
		if( Float.isFinite(startTime)) fromTime = Time.writeTime(startTime);
		if( Float.isFinite(endTime)) toTime = Time.writeTime(endTime);

		this.lblTimeInfo.setText(fromTime + " – " + toTime);
	}
}
