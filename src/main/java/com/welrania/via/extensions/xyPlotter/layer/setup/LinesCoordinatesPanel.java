/*
 * Lets the user choose an ordered list of coordinates whose points from one data row are joined by
 * lines. A combo box offers the coordinates from an observable list passed to
 * setAvailableCoordinates. Choosing one appends it as a row of a one-column table, where rows can
 * be dragged to reorder them or removed with Delete or Backspace. Later changes to that observable
 * list are mirrored into both the combo box and the table by matching uuids. setCoordinatesList
 * loads rows from dataset coordinate infos, and getCoordinatesList maps the rows back through the
 * layer's dataset.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.utils.collections.ObservableList;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.setup.SetupCoordinatesPanel.TemporaryCoordinateInfo;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.option.OptionRenderer;
import com.welrania.via.mapping.option.Option;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class LinesCoordinatesPanel extends VariantPanel {

	/**
	 * Supplies the dataset that getFromTemporary uses to turn a table row back into an
	 * XyCoordinateInfo.
	 */
	private final XyLayer layer;
	private DefaultTableModel model;
	private JTable table;
	/**
	 * Stays null until setAvailableCoordinates runs; getTemporary reads it, so that call must come
	 * before setCoordinatesList.
	 */
	private ObservableList<TemporaryCoordinateInfo> availableCoordinates = null;
	/**
	 * Index 0 is a prompt entry with no value and index 1 is a separator; coordinate options start
	 * at index 2.
	 */
	private final SeparatorComboBox<Option<TemporaryCoordinateInfo>> coordinateChooser;
	
	public LinesCoordinatesPanel(XyLayer layer) {
		this.layer = layer;
		
		
		JLabel lblConnectCoordinatesFrom = new JLabel("Connect Coordinates from the same data row with lines");
		
		JScrollPane scrollPane = new JScrollPane();
		
		JLabel lblReorderCoordinatesBy = new JLabel("Reorder Coordinates by dragging them up or down the list.");
		lblReorderCoordinatesBy.setFont(UIManager.getFont("ToolTip.font"));
		
		coordinateChooser = new SeparatorComboBox<>();
		coordinateChooser.addItem(new Option<>(null, "Add Coordinate…", null));
		coordinateChooser.addSeparator();
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblConnectCoordinatesFrom)
					.addContainerGap(100, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblReorderCoordinatesBy)
					.addContainerGap())
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
				.addComponent(coordinateChooser, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblConnectCoordinatesFrom)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(coordinateChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblReorderCoordinatesBy))
		);
		
		// One non-editable column. Its declared class is XyCoordinateInfo, so the OptionRenderer
		// registered for that class in setupComponents draws the cells, while the cells themselves
		// hold Option values wrapping TemporaryCoordinateInfo.
		model = new CustomTableModel(0, 1).columnClasses(new Class<?>[] {
				XyCoordinateInfo.class
		}).editableColumns(new boolean[] {
				false
		});
		table = new JTable(model);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);
		
		setupComponents();
	}

	private void setupComponents() {
		
		table.setTableHeader(null);
		table.setDefaultRenderer(XyCoordinateInfo.class, new OptionRenderer());
		
		SwingUtils.makeRowsDraggable(table);
		
		// Delete and Backspace both map to the same action whenever focus is anywhere inside the
		// table.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete"); //$NON-NLS-1$
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete"); //$NON-NLS-1$
		table.getActionMap().put("delete", new AbstractAction() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				// Rows are removed from the highest index down so each removal leaves the lower
				// indices valid; with a selection of {3, 1}, row 3 goes first, then row 1.
				Arrays.sort(rows);
				for (int i = rows.length - 1; i >= 0; i--) {
					model.removeRow(rows[i]);
				}
			}
		});
		
		coordinateChooser.addActionListener(e -> {
			Option<TemporaryCoordinateInfo> option = (Option<TemporaryCoordinateInfo>) coordinateChooser.getSelectedItem();
			if (option != null) {
				TemporaryCoordinateInfo coord = option.get();
				// The prompt entry carries a null value, so selecting it adds nothing. Resetting
				// to index 0 fires this listener again, and the null value stops it there. A
				// coordinate can therefore be picked again and appended more than once.
				if (coord != null) {
					model.addRow(new Object[] { option });
					coordinateChooser.setSelectedIndex(0);
				}
			}
		});
		
	}

	@Override
	public String getTitle() {
		return "Line along Coordinates";
	}
	
	/**
	 * Fills the chooser with the current elements, then keeps the chooser and the table in step by
	 * handling each change event's removed, added and changed elements in that order.
	 */
	public void setAvailableCoordinates(ObservableList<TemporaryCoordinateInfo> coordinates) {
		this.availableCoordinates = coordinates;
		
		for (TemporaryCoordinateInfo coordinate : coordinates.getElements()) {
			addTemporaryCoordinateInfo(coordinate);
		}
		
		coordinates.addChangeListener(listChangeEvent -> {
			for (TemporaryCoordinateInfo temp : listChangeEvent.removed) {
				removeTemporaryCoordinateInfo(temp);
			}
			for (TemporaryCoordinateInfo temp : listChangeEvent.added) {
				addTemporaryCoordinateInfo(temp);
			}
			for (TemporaryCoordinateInfo temp : listChangeEvent.changed) {
				temporaryCoordinateInfoChanged(temp);
			}
		});
	}
	
	private void addTemporaryCoordinateInfo(TemporaryCoordinateInfo coordinate) {
		// Appended after the existing entries, with the coordinate's name as it is at this moment.
		coordinateChooser.addItem(new Option<>(null, coordinate.name, coordinate));
	}
	
	private void removeTemporaryCoordinateInfo(TemporaryCoordinateInfo coordinate) {
		
		// the first two entries are the "Add Coordinate" prompt and the separator
		int count = coordinateChooser.getItemCount();
		// Walking backward means a removal never shifts an entry that is still to be checked.
		for (int i = count - 1; i >= 2; i--) {
			Option<TemporaryCoordinateInfo> option = coordinateChooser.getItemAt(i);
			if (option.get().uuid.equals(coordinate.uuid)) {
				coordinateChooser.removeItemAt(i);
			}
		}
		
		count = model.getRowCount();
		// Every table row with this uuid is removed, including repeats of the same coordinate.
		for (int i = count - 1; i >= 0; i--) {
			Option<TemporaryCoordinateInfo> option = (Option<TemporaryCoordinateInfo>) model.getValueAt(i, 0);
			if (option.get().uuid.equals(coordinate.uuid)) {
				model.removeRow(i);
			}
		}
	}
	
	private void temporaryCoordinateInfoChanged(TemporaryCoordinateInfo coordinate) {
		
		// the first two entries are the "Add Coordinate" prompt and the separator
		int count = coordinateChooser.getItemCount();
		for (int i = 2; i < count; i++) {
			Option<TemporaryCoordinateInfo> option = coordinateChooser.getItemAt(i);
			if (option.get().uuid.equals(coordinate.uuid)) {
				option.setName(coordinate.name);
			}
		}
		
		// Rows added from the chooser share the chooser's Option object, but rows loaded by
		// setCoordinatesList hold their own Option, so the table needs its own renaming pass.
		count = model.getRowCount();
		for (int i = count - 1; i >= 0; i--) {
			Option<TemporaryCoordinateInfo> option = (Option<TemporaryCoordinateInfo>) model.getValueAt(i, 0);
			if (option.get().uuid.equals(coordinate.uuid)) {
				option.setName(coordinate.name);
			}
		}
	}

	/**
	 * A null list clears the table. Otherwise the row count is set first, and each row is filled
	 * in list order with an Option built from the TemporaryCoordinateInfo that has the same uuid.
	 */
	public void setCoordinatesList(List<XyCoordinateInfo> coordinates) {
		if (coordinates == null) {
			model.setRowCount(0);
			return;
		}
		model.setRowCount(coordinates.size());
		int row = 0;
		for (XyCoordinateInfo coord : coordinates) {
			TemporaryCoordinateInfo temp = getTemporary(coord);
			model.setValueAt(new Option<TemporaryCoordinateInfo>(null, temp.name, temp), row, 0);
			row++;
		}
	}

	/**
	 * Linear search by uuid; returns null when no available coordinate matches.
	 */
	private TemporaryCoordinateInfo getTemporary(XyCoordinateInfo coordInfo) {
		for (TemporaryCoordinateInfo temp : availableCoordinates.getElements()) {
			if (temp.uuid.equals(coordInfo.uuid)) {
				return temp;
			}
		}
		return null;
	}
	
	private XyCoordinateInfo getFromTemporary(TemporaryCoordinateInfo temp) {
		// Looks the coordinate up by uuid in the layer's current dataset, so the result depends on
		// that dataset already holding the uuid.
		return layer.getDataset().getCoordinateInfobyId(temp.uuid);
	}

	/**
	 * Rows are read top to bottom, so the order set by dragging is the order returned.
	 */
	public List<XyCoordinateInfo> getCoordinatesList() {
		List<XyCoordinateInfo> list = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			Option<TemporaryCoordinateInfo> option = (Option<TemporaryCoordinateInfo>) model.getValueAt(row, 0);
			TemporaryCoordinateInfo temp = option.get();
			XyCoordinateInfo coordInfo = getFromTemporary(temp);
			list.add(coordInfo);
		}
		return list;
	}

}
