/*
 * Shows one shape's attribute values in a read-only Attribute/Value table, with a colour button
 * below it that writes the chosen colour back to the query result. The constructor builds the
 * layout and the empty table model, then setupComponents appends one row per layer attribute.
 */
package com.welrania.via.extensions.shapeFile.query;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;
import com.welrania.via.extensions.shapeFile.layer.attributes.DiscreteShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class ShapeQuerySingleResult extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	private final ShapeFileLayer layer;
	private final Shape shape;

	private final CustomTableModel tableModel;
	private final JTable table;

	private final ShapeQueryResult result;

	/**
	 * @param layer
	 * @param shape
	 * @param result
	 */
	ShapeQuerySingleResult(ShapeFileLayer layer, Shape shape, ShapeQueryResult result) {
		super();
		this.layer = layer;
		this.shape = shape;
		this.result = result;
		
		final ColorButton btnColor = new ColorButton("Shape", result.getColor(), true);
		// The colour is pushed into the result on each button action, so the result always holds
		// the latest choice.
		btnColor.addActionListener(e -> result.setColor(btnColor.getColor()));

		JScrollPane scrollPane = new JScrollPane();
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
					.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(0, Short.MAX_VALUE)
					.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150, 300)
					.addComponent(btnColor)
					.addContainerGap())
		);

		// Starts with zero rows and two columns; setupComponents appends the rows afterwards.
		tableModel = new CustomTableModel(0, 2).makeReadOnly().columnNames(new String[] { "Attribute", "Value" });
		table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);

		// Must run after the table and model exist, because it adds rows to the model and wires
		// deselection on the table.
		setupComponents();
	}

	/**
	 * Fills the table with the shape's attribute values.
	 */
	private void setupComponents() {
		SwingUtils.enableOutsideClickDeselection(table);

		for (ShapeAttribute attr : layer.attributes().getAttributes()) {
			// An attribute that is neither numeric nor discrete is shown with an empty value.
			Object value = "";
			if (attr instanceof NumericShapeAttribute) {
				// Numeric values are shown formatted through DoubleUtils rather than as the raw
				// number.
				value = DoubleUtils.format(((NumericShapeAttribute) attr).getValue(shape, 0.0f));
			}
			// This is a second if and not an else-if, so for an attribute that is both kinds the
			// discrete value replaces the formatted number.
			if (attr instanceof DiscreteShapeAttribute) {
				value = ((DiscreteShapeAttribute) attr).getValue(shape, 0.0f);
			}
			// Rows follow the layer's attribute order, with the attribute name in the first
			// column.
			tableModel.addRow(new Object[] { attr.getName(), value });
		}
	}

}
