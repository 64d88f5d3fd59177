/*
 * Manages the named transit route analysis configurations kept in the layer's display settings
 * map. The upper part saves the live analysis data under the name typed in the text field, either
 * as a new entry or, after confirmation, over an existing one. The table below lists the stored
 * names in sorted order: editing a name cell renames that entry, a button in each row deletes it,
 * and Load Selected copies the selected entry into the live data. A successful save or load hides
 * the dialog.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class TransitRouteAnalysisManageDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

	private final TransitScheduleLayer layer;
	private final TransitRouteAnalysisData data;
	
	private final JLabel lblAttributeName;
	private final JTextField textFieldAttributeName;
	private final JButton btnCancel;
	private final JButton btnLoadSelected;
	private final JButton btnSave;
	
	private final DefaultTableModel tableModel;
	private final JScrollPane scrollPane;
	private final JTable table;

	public TransitRouteAnalysisManageDialog(Frame frame, TransitScheduleLayer layer, TransitRouteAnalysisData data)
	{
		super(frame);
		
		this.layer = layer;
		this.data = data;
		
		this.setTitle("Manage Route Configurations");
		
		// The field starts with the live data's name, or with a label built from its routes when
		// that name is null or blank.
		String name = data.name;
		if(name == null || name.isBlank())
			name = TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data);

		lblAttributeName = new JLabel("Save current configuration:");
		textFieldAttributeName = new JTextField(name, 40);

		btnLoadSelected = new JButton("Load Selected");
		// Disabled until a row is selected, and the selection listener below keeps it in step with
		// the selection.
		btnLoadSelected.setEnabled(false);
		btnCancel = new JButton("Cancel");
		
		// Both columns are editable: column 0 so names can be renamed in place, and column 1 so
		// the button editor receives clicks.
		tableModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return true;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				// Reporting JButton for column 1 pairs with the ButtonCellRenderer that is set on
				// that column below.
				if (columnIndex == 1)
					return JButton.class;
				return super.getColumnClass(columnIndex);
			}

			@Override
			public void setValueAt(Object object, int row, int column)
			{
				// A name edit renames the map entry. The new text is trimmed and compared with the
				// old name, so typing 'Peak ' over 'Peak' changes nothing. Blank names, and names
				// already used by another entry, are refused with a warning, and the cell keeps
				// its old value.
				if (column == 0)
				{
					String currentName = (String) getValueAt(row, column);
					String name = ((String) object).trim();
					if(currentName.equals(name))
						return;
					
					if(name.isBlank())
					{
						JOptionPane.showMessageDialog(TransitRouteAnalysisManageDialog.this, "Configuration name cannot be empty.", "Invalid name", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					TransitRouteAnalysisData existingConfiguration = layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.get(name);
					if(existingConfiguration != null)
					{
						JOptionPane.showMessageDialog(TransitRouteAnalysisManageDialog.this, "There exists already a configuration with this name. Cannot rename this one.", "Existing name", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					// The entry moves from the old key to the new one and its own name is updated,
					// so the map key and the stored name agree, and only then is the cell changed.
					// The row is not re-sorted until fillTable runs again.
					existingConfiguration = layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.remove(currentName);
					if(existingConfiguration != null)
					{
						existingConfiguration.name = name;
						layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.put(name, existingConfiguration);
						
						super.setValueAt(name, row, column);
					}
					else
						JOptionPane.showMessageDialog(TransitRouteAnalysisManageDialog.this, "No existing configuration with previous name was found. This shoud never happen.", "Configuration not found", JOptionPane.WARNING_MESSAGE);
				}
				else
					super.setValueAt(object, row, column);
			}
		};
		// Column 0 holds the name string, and column 1 holds the delete button built by
		// buildRemoveButton.
		tableModel.setColumnCount(2);

		table = new JTable(tableModel);
		table.setRowHeight(25);

		// One ButtonCellRenderer serves as both renderer and editor, so the button in each cell is
		// drawn and can also be clicked.
		ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
		table.getColumnModel().getColumn(1).setCellEditor(btnRenderer);
		table.getColumnModel().getColumn(1).setCellRenderer(btnRenderer);

		table.getColumnModel().getColumn(0).setHeaderValue("Name");
		table.getColumnModel().getColumn(1).setHeaderValue("Delete");
		table.getColumnModel().getColumn(1).setPreferredWidth(45);
		table.getColumnModel().getColumn(1).setMaxWidth(45);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				btnLoadSelected.setEnabled(table.getSelectedRow() >= 0);
			}
		});
		
		SwingUtils.enableOutsideClickDeselection(table);
		
		scrollPane = new JScrollPane(table);
		
		btnSave = new JButton("Save");

		JLabel lblExistingConfigurations = new JLabel("Existing configurations:");
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(lblAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(textFieldAttributeName, 0, 0, Short.MAX_VALUE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnSave, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
						.addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnLoadSelected))
						.addComponent(lblExistingConfigurations))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblAttributeName)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(textFieldAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSave))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(lblExistingConfigurations)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnLoadSelected)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);

		setupComponents();
		
		fillTable();
		
		pack();
		
		SwingUtils.centerFrameOnScreen(this);
	}

	private void setupComponents()
	{
		btnCancel.addActionListener(e -> 
		{
			this.setVisible(false);
		});

		btnLoadSelected.addActionListener(e -> 
		{
			int row = table.getSelectedRow();
			if(row >= 0)
			{
				// The name is read from column 0 of the selected view row, and since no sorter is
				// installed, view rows and model rows match. The local data here is the stored
				// entry, which is distinct from the live this.data it is applied to.
				String name = (String)table.getValueAt(row, 0);
				TransitRouteAnalysisData data = layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.get(name);
				if(data != null)
				{
					// The dialog closes only after a successful load, and a missing entry leaves
					// it open with a warning.
					this.data.applySettings(data);
					this.setVisible(false);
				}
				else
					JOptionPane.showMessageDialog(this, "No configuration was found with name '" + name + "'.", "Error", JOptionPane.WARNING_MESSAGE);
			}
			else
				JOptionPane.showMessageDialog(this, "No configuration was selected.", "Error", JOptionPane.WARNING_MESSAGE);
		});
		
		btnSave.addActionListener(e -> 
		{
			if(saveOrUpdateConfiguration())
				this.setVisible(false);
		});

		// Enter triggers Load Selected, which stays disabled while no row is selected.
		this.getRootPane().setDefaultButton(btnLoadSelected);
		this.setCancelButton(btnCancel);
	}
	
	/**
	 * Rebuilds every row from the map's keys in natural String order, each with its own delete
	 * button. It runs once at startup and again after each deletion.
	 */
	private void fillTable()
	{
		tableModel.setRowCount(0);

		layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.keySet()
		.stream()
		.sorted()
		.forEach(name ->
		{
			JButton removeButton = buildRemoveButton(name);
			tableModel.addRow(new Object[] {name, removeButton});
		});
	}

	/**
	 * Returns true when the configuration was stored, which closes the dialog. The typed name is
	 * trimmed, so ' Weekday ' becomes 'Weekday', and blank input is refused.
	 */
	private boolean saveOrUpdateConfiguration()
	{
		String name = textFieldAttributeName.getText().trim();
		if(name.isBlank())
		{
			JOptionPane.showMessageDialog(this, "Configuration name cannot be empty.", "Invalid name", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		TransitRouteAnalysisData existingConfiguration = layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.get(name);
		if(existingConfiguration != null)
		{
			int result = JOptionPane.showConfirmDialog(this, "There exists already a configuration with this name. Overwrite it?", "Configuration already exists", JOptionPane.YES_NO_OPTION);
			if(JOptionPane.YES_OPTION == result)
			{
				// On overwrite the live data takes the new name first, then its settings are
				// copied into the existing entry, which stays in the map under the same key.
				data.name = name;
				existingConfiguration.applySettings(data);
				return true;
			}
			
			return false;
		}
		
		// A new entry is keyed by the trimmed name and holds data.clone(), not the live data
		// object itself. The live data is renamed before clone is called.
		data.name = name;
		layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.put(name, data.clone());

		return true;
	}

	/**
	 * The button captures the name it was built with. Clicking it removes that key from the map
	 * and rebuilds the table, which drops this button along with its row.
	 */
	private JButton buildRemoveButton(String name)
	{
		JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
		removeButton.addActionListener(e -> 
		{
			layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.remove(name);
			fillTable();
		});
		removeButton.setToolTipText("Delete Configuration");
		return removeButton;
	}
}
