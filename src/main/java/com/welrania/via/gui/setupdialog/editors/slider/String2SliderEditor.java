/*
 * Panel that shows a two-column table of expression patterns and numeric values, with the value
 * column drawn and edited by slider components bounded by the constructor's limits. The
 * constructor stores the limits, lays out the scrolling table above a button, and then calls
 * setupComponents. That method fills three sample rows and installs the slider editor and renderer
 * on the value column. The limits must be assigned before that call because both slider objects
 * are built from them.
 */
package com.welrania.via.gui.setupdialog.editors.slider;

import com.welrania.utils.swing.tables.CustomTableModel;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

public class String2SliderEditor extends JPanel {
	private int lowerLimit;
	private int upperLimit;
	private CustomTableModel tableModel;
	private JTable table;

	public String2SliderEditor(int lowerLimit, int upperLimit) {
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;

		JScrollPane scrollPane = new JScrollPane();

		JButton btnNewButton = new JButton("New button");
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
			groupLayout.createSequentialGroup().addComponent(btnNewButton).addContainerGap()).addComponent(scrollPane,
			GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
			GroupLayout.Alignment.TRAILING,
			groupLayout.createSequentialGroup().addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnNewButton)));

		// The model starts with zero rows and two columns, so every row comes from the addRow
		// calls in setupComponents.
		tableModel = new CustomTableModel(0, 2).columnNames(new String[] {"Expression", "Value"});

		table = new JTable(tableModel);
		table.setFillsViewportHeight(true);

		scrollPane.setViewportView(table);
		setLayout(groupLayout);

		// Runs last because it needs both the model and the table's column model to exist already.
		setupComponents();
	}


	private void setupComponents() {
		// Sample rows pair a pattern string with an Integer value, and those values are what the
		// slider column shows.
		tableModel.addRow(new Object[] {"car*", 50});
		tableModel.addRow(new Object[] {"pt*", 30});
		tableModel.addRow(new Object[] {"*", 90});

		// Create the editor
		SliderEditor sliderEditor = new SliderEditor(0, lowerLimit, upperLimit, lowerLimit);
		// Column 1 gets both an editor and a renderer built with the same limits, so shown and
		// edited values use one range.
		table.getColumnModel().getColumn(1).setCellEditor(sliderEditor);

		// Create the renderer
		SliderRenderer sliderRenderer = new SliderRenderer(0, lowerLimit, upperLimit, lowerLimit);
		table.getColumnModel().getColumn(1).setCellRenderer(sliderRenderer);
	}

}
