/*
 * Shows the facilities of an identify result in a read-only three-column table of id, X and Y, and
 * lets the user open a single-facility result for a row by double-clicking it or through a
 * "Facility Details" popup entry. Both paths turn the id string in column 0 back into an Id, look
 * the facility up through result.layer and add a new IdentFacQueryResult to the model's query
 * results. A color button under the table toggles a color chooser popup, and each pick is written
 * back to result as an int color. The table is filled once, from result.selectedFacilities, when
 * the panel is built.
 */
package com.welrania.via.queries.facilities;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaResource;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Container for all the facilities
 */
class IdentMultiFacQueryResultPanel extends QueryResultSettingsPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the constructor, the popup action and the mouse listener: its layer, model and
	 * selectedFacilities are read, and its color is written.
	 */
	private final IdentFacQueryResult result;
		
	/**
	 * Table containing all the facilities
	 */
	private static class ResultsTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 1L;
		
		public ResultsTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		/**
		 * Always false, so no cell can be edited in place, whatever the column.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Every column reports String, so the X and Y cells are rendered with the String default
		 * renderer rather than a number renderer.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		
	}

	/**
	 * Registered on the table as both mouse and motion listener; double-clicks open a facility's
	 * details, and drags repaint the row under the pointer.
	 */
	private class TableMouseListener implements MouseListener, MouseMotionListener {

		/**
		 * Row under the pointer at the previous drag event; -1 at start and whenever the last drag
		 * point was outside every row.
		 */
		private int lastrow = -1;
		private final JTable table;

		public TableMouseListener(final JTable table) {
			this.table = table;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			
			int r = table.rowAtPoint(e.getPoint());
			// A repaint is fired only when the drag enters a new row. When the point falls outside
			// any row, r is -1 and no event is fired.
			if (r != this.lastrow && r >= 0) {
				((ResultsTableModel) table.getModel()).fireTableRowsUpdated(r, r);
			}
			// Stored even when r is -1, so dragging out of a row and back into it fires the update
			// again.
			this.lastrow = r;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			
			// Acts on the selected row rather than the row under the click, and does nothing when
			// no row is selected.
			if (e.getClickCount() == 2) {
				int row = table.getSelectedRow();
				if (row < 0) return;
				// Column 0 holds facility.getId(); its string form is parsed back into an Id, and
				// a null lookup adds no result.
				Facility facility = result.layer.getFacility(Id.create(table.getValueAt(row, 0).toString()));
				if (facility != null) {
					QueryResult res = new IdentFacQueryResult(facility, result.layer, result.model);
					if (res != null) result.model.queryResults().addQueryResult(res);
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			
		
		}

		@Override
		public void mouseExited(MouseEvent e) {
			
		
		}

		@Override
		public void mousePressed(MouseEvent e) {
			
			
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			
			
		}
		
	}

	public IdentMultiFacQueryResultPanel(IdentFacQueryResult result) {
		this.result = result;

		setLayout(new GridBagLayout());
				
		// The row count is fixed here to the number of selected facilities, so the fill loop below
		// can write each row by index with setValueAt.
		final ResultsTableModel tableModel = new ResultsTableModel(result.selectedFacilities.size(), 3);
		JTable table = new JTable(tableModel);
		
		// set the column headers
		table.getColumnModel().getColumn(0).setHeaderValue("Facility");
		table.getColumnModel().getColumn(0).setWidth(150);
		table.getColumnModel().getColumn(1).setHeaderValue("X");
		table.getColumnModel().getColumn(1).setWidth(150);
		table.getColumnModel().getColumn(2).setHeaderValue("Y");
		table.getColumnModel().getColumn(2).setWidth(150);
		
		// enable the copy & paste functionality
		CopyPasteEnabler.enable(table, true, false);

		// add "Facility Details" option to the popup menu
		JPopupMenu popupMenu = table.getComponentPopupMenu();
		// The entry is added only when the table already has a popup menu; without one,
		// double-clicking is the only way to open details.
		if (popupMenu != null) {
			popupMenu.add(new AbstractAction("Facility Details") {
				@Override
				public void actionPerformed(ActionEvent e) {
					int row = table.getSelectedRow();
					if (row < 0) return;
					Facility facility = result.layer.getFacility(Id.create(table.getValueAt(row, 0).toString()));
					if (facility != null) {
						QueryResult res = new IdentFacQueryResult(facility, result.layer, result.model);
						if (res != null) result.model.queryResults().addQueryResult(res);
					}
				}
			});
		}
		
		// fill the table model with facilities
		int row = 0;
		// Rows follow the iteration order of selectedFacilities; row n gets the n-th facility's
		// id, X and Y.
		for (Facility facility : result.selectedFacilities) {
			table.setValueAt(facility.getId(), row, 0);
			table.setValueAt(facility.getX(), row, 1);
			table.setValueAt(facility.getY(), row, 2);
			row ++;
		}

		// add the table to the panel	
		TableMouseListener m = new TableMouseListener(table);
		// One instance serves both listener roles, so the drag logic and the click logic share the
		// same table reference.
		table.addMouseListener(m);
		table.addMouseMotionListener(m);
        JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(250, 150));
		// The scroll pane sits in row 0 spanning two grid columns and stretches horizontally; the
		// button goes to column 1, row 1, anchored east, under the table's right side.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1; 
		c.gridwidth = 2;
		add(scrollPane, c);	
		
		JIconButton btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		add(btnColor, c);
		
		// The menu starts at the result's current color, converted from its int form.
		ColorChooserMenu cmFg = new ColorChooserMenu("Foreground", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cmFg.setColor(ColorUtils.int2color(result.getColor()));
		cmFg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ColorChooserMenu m = (ColorChooserMenu) e.getSource();
				result.setColor(ColorUtils.color2int(m.getColor()));
			}
		});
		
		// Each click toggles the chooser: a visible popup is hidden, otherwise it is shown at
		// offset (-1, 22) from the button.
		btnColor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (cmFg.getPopupMenu().isVisible())
					cmFg.getPopupMenu().setVisible(false);
					else 
						cmFg.getPopupMenu().show(btnColor, -1, 22);
			}
		});

	}

}
