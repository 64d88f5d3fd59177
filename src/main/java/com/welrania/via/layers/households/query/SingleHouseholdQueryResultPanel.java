/*
 * Builds a three-column table describing one household from a query result: a label, a value and,
 * on the id row only, a button that queries the household again. The id, X, Y and member rows are
 * fixed, an income row follows only when income is known, and then each attribute of the result's
 * layer adds one row with its value at the model's current time. The table is shown without grid
 * or row selection and fills the panel's width.
 */
package com.welrania.via.layers.households.query;

import com.welrania.mistam.households.Household;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.ToolTipCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Details of a single household: id, position, members, income and the values of the layer's
 * household attributes at the current time.
 */
public class SingleHouseholdQueryResultPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	private JTable table;

	public SingleHouseholdQueryResultPanel(final ViaModel model, final HouseholdQueryResult result) {

		Household household = result.household;
		// The position comes from the layer, not from the household itself.
		Coord coord = result.layer.getHouseholdCoord(household);

		// Joins the member ids with ", ": members A, B and C give "A, B, C", and a household
		// without members gives an empty string. The separator is added only once something was
		// written, so it never leads.
		StringBuilder members = new StringBuilder();
		for (Id memberId : household.getMembers()) {
			if (members.length() > 0) {
				members.append(", ");
			}
			members.append(memberId);
		}

		this.table = new JTable();
		this.table.setOpaque(false);
		this.table.setShowVerticalLines(false);
		this.table.setShowHorizontalLines(false);
		this.table.setShowGrid(false);
		this.table.setRowSelectionAllowed(false);
		CopyPasteEnabler.enable(this.table, true, false);

		// The button wraps a HouseholdObject for this household and this layer, with a null name.
		// The column titles are empty, so the table shows no meaningful headers.
		this.table.setModel(new DefaultTableModel(
				new Object[][] {
						{ "Household Id", household.getId(), new QueryButton(model.getQueryManager(),
								new QueryObject[] { new HouseholdObject(null, household, result.layer) }) },
						{ "X", coord.getX(), null },
						{ "Y", coord.getY(), null },
						{ "Members", members.toString(), null }, },
				new String[] { "", "", "" }) {
			private static final long serialVersionUID = 1L;
			Class<?>[] columnTypes = new Class[] { String.class, String.class, QueryButton.class };

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return this.columnTypes[columnIndex];
			}

			// Only the button column is editable, so clicks reach the QueryButton.
			boolean[] columnEditables = new boolean[] { false, false, true };

			@Override
			public boolean isCellEditable(int row, int column) {
				return this.columnEditables[column];
			}
		});
		// Columns 0 and 1 keep their 90-pixel preferred widths fixed for the user.
		this.table.getColumnModel().getColumn(0).setResizable(false);
		this.table.getColumnModel().getColumn(0).setPreferredWidth(90);
		this.table.getColumnModel().getColumn(1).setResizable(false);
		this.table.getColumnModel().getColumn(1).setPreferredWidth(90);
		this.table.getColumnModel().getColumn(0).setCellRenderer(new ToolTipCellRenderer());
		// The member list may be long; the tooltip shows it in full.
		this.table.getColumnModel().getColumn(1).setCellRenderer(new ToolTipCellRenderer());

		// One ButtonCellRenderer instance both draws and edits the button column, which is capped
		// at 30 pixels.
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		this.table.getColumnModel().getColumn(2).setCellRenderer(bcr);
		this.table.getColumnModel().getColumn(2).setCellEditor(bcr);
		this.table.getColumnModel().getColumn(2).setResizable(false);
		this.table.getColumnModel().getColumn(2).setPreferredWidth(30);
		this.table.getColumnModel().getColumn(2).setMaxWidth(30);

		// The cast holds because the model set above is an anonymous DefaultTableModel subclass.
		// Rows added from here on give only two values, so their button cell stays empty.
		DefaultTableModel tableModel = (DefaultTableModel) this.table.getModel();
		// A household read without income has NaN and the undefined period; it gets no row.
		if (!Double.isNaN(household.getIncome())) {
			tableModel.addRow(new Object[] { "Income", household.getIncome() + " per " + household.getIncomePeriod() });
		}

		// The time is read once, so every attribute row shows values for the same moment.
		float time = model.timeModel().getCurrentTime();
		for (Attribute attribute : result.layer.attributes().getAttributes()) {
			Object value = null;
			// The return value is ignored; the call is made with the same time before the value is
			// read.
			attribute.hasNewData(time);
			// The two checks are independent: an attribute of neither type still gets a row with a
			// null value, and one of both types ends with the numeric value, because that check
			// runs last.
			if (attribute instanceof DiscreteAttribute) {
				value = ((DiscreteAttribute) attribute).getValue(household.getId(), time);
			}
			if (attribute instanceof NumericAttribute) {
				value = ((NumericAttribute) attribute).getValue(household.getId(), time);
			}
			tableModel.addRow(new Object[] { attribute.getName(), value });
		}

		GroupLayout groupLayout = new GroupLayout(this);
		// The table prefers 150 pixels of width but may stretch without limit; vertically it is
		// held at its preferred height.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(this.table, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(this.table, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

}
