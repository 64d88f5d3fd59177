/*
 * Lets the user choose which attributes of an XY layer to export. A table lists each layer
 * attribute name beside a checkbox, all checked at start, with Select All and Select None buttons.
 * Pressing Export collects the checked names in row order, marks the export as confirmed, hides
 * the dialog and saves its window state. Cancel clears the flag and hides the dialog. The caller
 * reads doExport() and getSelectedAttributeNames() once the dialog is hidden.
 */
package com.welrania.via.extensions.xyPlotter.layer.actions.export;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.gui.WindowPosition;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

public class ExportDialog extends EscapeDialog {

	private final XyLayer layer;
	private final JTable table;
	private final List<String> attributeNames;
	private final JButton btnSelectAll;
	private final JButton btnSelectNone;
	
	/**
	 * Stays false unless Export was pressed; Cancel resets it to false.
	 */
	private boolean doExport = false;
	/**
	 * Null until handleOk runs. After that it is a new list of the checked names in row order,
	 * which may be empty.
	 */
	private List<String> selectedAttributeNames = null;
	
	public ExportDialog(XyLayer layer) {
		this.layer = layer;
		setTitle("Export XY data");
		
		attributeNames = this.layer.getAttributeNames();
		
		JButton btnExport = new JButton("Export\u2026");
		
		JButton btnCancel = new JButton("Cancel");
		
		JScrollPane scrollPane = new JScrollPane();
		
		JLabel lblSelectAttributes = new JLabel("Select attributes to be exported:");		
		
		btnSelectAll = new JButton("Select All");
		
		btnSelectNone = new JButton("Select None");
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblSelectAttributes)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnSelectAll)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnSelectNone))
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnExport)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblSelectAttributes)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 163, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSelectAll)
						.addComponent(btnSelectNone))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnExport)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		
		// The checkbox column has an empty header and the second column shows the attribute names.
		String [] columnNames = { "", "Layer" };
		
		// The row count equals the number of attribute names, and every row loop uses
		// attributeNames.size(), so rows and names stay index-aligned. Reporting Boolean for
		// column 0 makes JTable draw and edit it as a checkbox. Only that column is editable, so
		// the names cannot be changed.
		DefaultTableModel tableModel = new DefaultTableModel(attributeNames.size(), 2) {

			private static final long serialVersionUID = 1L;

			@Override
			public String getColumnName(int column) {
				return columnNames[column];
			}
			
			@Override
			public boolean isCellEditable(int row, int column) {
				return (column == 0);
			}
			
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == 0) {
					return Boolean.class;
				}
				return String.class;
			}
			
		};
		table = new JTable(tableModel);
		table.setRowSelectionAllowed(false);
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);
		// Caps the checkbox column at 50 pixels so the name column gets the remaining width.
		table.getColumnModel().getColumn(0).setPreferredWidth(50);
		table.getColumnModel().getColumn(0).setMaxWidth(50);
		scrollPane.setViewportView(table);
		
		getContentPane().setLayout(groupLayout);
		
		setCancelButton(btnCancel);
		setOkButton(btnExport);
		
		// Every row starts checked. This also ensures column 0 holds a non-null Boolean for the
		// cast in handleOk.
		int i = 0;
		for (String name : attributeNames) {
			table.setValueAt(Boolean.TRUE, i, 0);
			table.setValueAt(name, i, 1);
			i++;
		}
				
		Dimension dim = new Dimension(300, 300);		
		setPreferredSize(dim);
		setSize(dim);
		setupComponents();
		pack();
		// Window state stored under the xyExportAttributes key is loaded after centering, so a
		// saved placement is applied last. handleOk saves the state under the same key.
		SwingUtils.centerFrameOnScreen(this);		
		WindowPosition.loadWindowState("xyExportAttributes", this);
	}
	
	private void setupComponents() {
		// These buttons only rewrite column 0 of each row; the selection is not read until Export
		// is pressed.
		btnSelectAll.addActionListener(e -> {
			for (int i=0; i<attributeNames.size(); i++) {
				table.setValueAt(Boolean.TRUE, i, 0);
			}
		});
		btnSelectNone.addActionListener(e -> {
			for (int i=0; i<attributeNames.size(); i++) {
				table.setValueAt(Boolean.FALSE, i, 0);
			}
		});		
	}
	
	@Override
	public void handleCancel() {
		super.handleCancel();
		doExport = false;
		setVisible(false);
	}
	
	@Override
	public void handleOk() {
		super.handleOk();
		// A new list is built on each OK, so names from earlier runs are never carried over. Names
		// are taken from the table's second column.
		selectedAttributeNames = new ArrayList<>();
		for (int i=0; i<attributeNames.size(); i++) {
			Boolean checked = (Boolean) table.getValueAt(i, 0);
			if (checked.booleanValue()) {
				selectedAttributeNames.add((String) table.getValueAt(i, 1));
			}
		}
		doExport = true;
		setVisible(false);
		// Window state is saved on Export only, not on Cancel.
		WindowPosition.saveWindowState("xyExportAttributes", this);
	}
	
	public boolean doExport() {
		return doExport;
	}
	
	public List<String> getSelectedAttributeNames() {
		return selectedAttributeNames;
	}	
}
