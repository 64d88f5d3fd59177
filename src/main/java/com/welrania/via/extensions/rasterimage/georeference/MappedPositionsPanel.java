/*
 * Keeps the list of image-point-to-model-coordinate assignments for geo-referencing and shows it
 * in a six-column Swing table. Rows enter through addMappedPosition, each wrapped in a
 * MappedPositionData that points back to this panel, so a position changed in place can report
 * itself through rowChanged. The private table model reads straight from the shared list and lets
 * the user edit only the active flag and the name. Adding a row or toggling a flag asks the
 * model's view to redraw. getActiveMappedPositions filters the list for fitting the
 * transformation.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.ViaModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.geotools.referencing.operation.builder.MappedPosition;

/**
 * Table of the assignments of image points to model coordinates. The name and the active flag can
 * be edited; only active assignments are used to fit the transformation.
 */
public class MappedPositionsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The column order is matched by index in getColumnClass, getValueAt, setValueAt and
	 * isCellEditable, so a reordering must change all four.
	 */
	private static final String[] COLUMNS = { "Active", "Name", "Image X", "Image Y", "Model X", "Model Y" };

	/**
	 * The assignments in the order they were added. The view draws them while the table edits
	 * them, so the list is copied on write.
	 */
	final List<MappedPositionData> mappedPositions = new CopyOnWriteArrayList<>();

	private final ViaModel model;
	private final PositionsTableModel tableModel = new PositionsTableModel();

	public MappedPositionsPanel(ViaModel model) {
		this.model = model;
		JTable table = new JTable(tableModel);
		// About 300 by 120 pixels of table before scrolling; the first column, the active check
		// box, is kept narrow.
		table.setPreferredScrollableViewportSize(new Dimension(300, 120));
		table.getColumnModel().getColumn(0).setPreferredWidth(40);
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void addMappedPosition(MappedPosition mappedPosition, String name, boolean isActive) {
		mappedPositions.add(new MappedPositionData(mappedPosition, name, isActive, this));
		// The new entry is the last row because add appends, and the insert event is fired only
		// after the add, so getRowCount already counts it.
		int row = mappedPositions.size() - 1;
		tableModel.fireTableRowsInserted(row, row);
		model.getView().requestRedraw();
	}

	public int getNumMappedPositions() {
		return mappedPositions.size();
	}

	/**
	 * @return the positions of the active assignments, in table order
	 */
	public List<MappedPosition> getActiveMappedPositions() {
		// A new list is built on each call; it is empty when no assignment is active, and changing
		// it leaves the table untouched.
		List<MappedPosition> active = new ArrayList<>();
		for (MappedPositionData data : mappedPositions) {
			if (data.isActive) {
				active.add(data.mappedPosition);
			}
		}
		return active;
	}

	List<MappedPositionData> getMappedPositionData() {
		// This is the live list, not a copy, so package callers see every later add and edit.
		return mappedPositions;
	}

	void rowChanged(MappedPositionData data) {
		// MappedPositionData does not override equals, so this is a lookup by identity; an entry
		// not in this list gives -1 and no event is fired.
		int row = mappedPositions.indexOf(data);
		if (row >= 0) {
			tableModel.fireTableRowsUpdated(row, row);
		}
	}

	private class PositionsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return mappedPositions.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean lets JTable draw column 0 as a check box, and Double gives the four
			// coordinate columns number rendering.
			switch (column) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			default:
				return Double.class;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column < 2;
		}

		@Override
		public Object getValueAt(int row, int column) {
			MappedPositionData data = mappedPositions.get(row);
			switch (column) {
			case 0:
				return data.isActive;
			case 1:
				return data.name;
			case 2:
				// Index 0 of a coordinate is x and index 1 is y; source is the image point, target
				// the model coordinate.
				return data.mappedPosition.getSource().getCoordinate()[0];
			case 3:
				return data.mappedPosition.getSource().getCoordinate()[1];
			case 4:
				return data.mappedPosition.getTarget().getCoordinate()[0];
			default:
				return data.mappedPosition.getTarget().getCoordinate()[1];
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			MappedPositionData data = mappedPositions.get(row);
			if (column == 0) {
				// Boolean.TRUE.equals turns null or any non-Boolean value into false instead of
				// throwing.
				data.isActive = Boolean.TRUE.equals(value);
				// inactive assignments are drawn fainter
				model.getView().requestRedraw();
			} else if (column == 1) {
				// String.valueOf stores a null value as the text "null".
				data.name = String.valueOf(value);
			}
			fireTableRowsUpdated(row, row);
		}
	}
}
