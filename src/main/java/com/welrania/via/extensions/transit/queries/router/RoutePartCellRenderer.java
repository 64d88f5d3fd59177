/*
 * Renders one route part as three stacked labels in a single reused panel. A walk leg shows the
 * walk label, its distance and its start and end times. A transit leg shows its departure time and
 * boarding stop, its mode, line and route, and its arrival time and alighting stop. Colours follow
 * the table's selection state.
 */
package com.welrania.via.extensions.transit.queries.router;

import com.welrania.mistam.pt.analysis.raptor.RaptorRoute;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Time;
import com.welrania.via.extensions.transit.TransitUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class RoutePartCellRenderer implements TableCellRenderer {

	/**
	 * A single panel is returned for every cell. Its labels are overwritten on each call, as usual
	 * for Swing renderers.
	 */
	private final JPanel component = new JPanel();

	private final JLabel lbl1;
	private final JLabel lbl2;
	private final JLabel lbl3;

	RoutePartCellRenderer() {

		Font tableFont = UIManager.getFont("Table.font");
		// The placeholder text gives each label a real height, so getHeight can measure the
		// three-line layout before any value is shown.
		lbl1 = new JLabel("ABC");
		lbl1.setFont(tableFont);

		lbl2 = new JLabel("ABC");
		lbl2.setFont(tableFont);

		lbl3 = new JLabel("ABC");
		lbl3.setFont(tableFont);

		GroupLayout gl_component = new GroupLayout(component);
		gl_component.setHorizontalGroup(gl_component.createSequentialGroup().addContainerGap().addGroup(
				gl_component.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lbl1).addComponent(lbl2)
						.addComponent(lbl3))
				.addContainerGap());
		gl_component.setVerticalGroup(gl_component.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				gl_component.createSequentialGroup().addContainerGap().addComponent(lbl1).addComponent(lbl2)
						.addComponent(lbl3).addContainerGap()));
		component.setLayout(gl_component);
	}

	/**
	 * The table calls this once to size its rows, using the placeholder layout.
	 */
	public int getHeight() {
		return component.getPreferredSize().height;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// For a value that is not a route part, the labels keep the text from the last cell
		// rendered. Only the colours are updated.
		if (value instanceof RaptorRoute.RoutePart) {
			RaptorRoute.RoutePart part = (RaptorRoute.RoutePart) value;
			// A part without a route is a walk. It shows distance in metres and a start–end time
			// range joined by an en dash.
			if (part.route == null) {
				lbl1.setText("Transit Walk");
				lbl2.setText(DoubleUtils.format(part.distance) + " m");
				lbl3.setText(Time.writeTime(part.depTime) + " \u2013 " + Time.writeTime(part.arrivalTime));
			} else {
				lbl1.setText(Time.writeTime(part.ptDepartureTime) + " " + TransitUtils.getStopName(part.fromStop));
				lbl2.setText(part.mode + ": " + part.line.getId() + " / " + part.route.getId());
				lbl3.setText(Time.writeTime(part.arrivalTime) + " " + TransitUtils.getStopName(part.toStop));
			}
		}

		// Both background and label colours are set on every call, because the shared panel would
		// otherwise keep the previous cell's selection colours.
		if (isSelected) {
			component.setBackground(table.getSelectionBackground());
			Color c = table.getSelectionForeground();
			lbl1.setForeground(c);
			lbl2.setForeground(c);
			lbl3.setForeground(c);
		} else {
			component.setBackground(table.getBackground());
			Color c = table.getForeground();
			lbl1.setForeground(c);
			lbl2.setForeground(c);
			lbl3.setForeground(c);
		}

		return component;
	}

}
