/*
 * Shows the presets held by the model's preset manager in a one-column table and edits the
 * selected preset in place. Each row stores the Preset object itself. A selection change runs
 * updateState, which copies that preset's flags, time and speed into the controls on the right.
 * Each control's listener writes changes straight back to the selected preset. Additions and
 * removals in the manager reach the table only through ManageListener, so deleting asks the
 * manager to remove the preset and lets the event drop the row. Window geometry is saved on close,
 * resize and move, and reapplied at the end of construction.
 */
package com.welrania.via.gui.presets;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.presets.Preset;
import com.welrania.via.data.presets.PresetManager;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * A JFrame rather than a modal dialog. It stays subscribed to the preset manager from construction
 * on, and its controls always mirror whichever single preset is selected.
 */
public class ManagePresetsDialog extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Key under which WindowPosition saves and loads this window's size and position; the same key
	 * must be used for both so a reopened window finds its saved state.
	 */
	private static final String WINDOW_IDENTIFIER = "presets:managePresets";

	/**
	 * Supplies the preset manager that is both the source of the initial rows and the target of
	 * deletions.
	 */
	private final ViaModel model;

	private JCheckBox chckbxLayerVisibility;
	private JIconButton btnDelete;
	private JCheckBox chckbxRestoreView;
	private JCheckBox chckbxRestoreLayerStyles;
	private JCheckBox chckbxSetTime;
	/**
	 * Value model behind the animationSpeed spinner; listeners are attached here rather than on
	 * the spinner, so programmatic setValue calls also reach them.
	 */
	private SpinnerNumberModel speedModel;
	private JSpinner animationSpeed;
	private JTextField txtTime;
	/**
	 * Holds one Preset per row in column 0; row order follows insertion order, from the initial
	 * copy and later added events.
	 */
	private DefaultTableModel tableModel;
	private JTable presetTable;
	private JCheckBox chckbxSetAnimationSpeed;
	private JCheckBox chckbxRestoreOverlayVisibility;
	private JCheckBox chckbxRestoreOverlayStyles;

	public ManagePresetsDialog(ViaModel model) {
		setTitle("Manage Presets");
		this.model = model;
		
		SwingUtils.addCloseMenu(this);
				
		JScrollPane scrollPane = new JScrollPane();

		// The minus icon button removes the selected preset; it is forced to 24x24 here and again
		// in the layout groups so it stays compact under the table.
		this.btnDelete = new JIconButton(DefaultViaIcons.MINUS_16);

		// make smaller delete button
		Dimension dim = new Dimension(24, 24);
		btnDelete.setMinimumSize(dim);
		btnDelete.setMaximumSize(dim);
		btnDelete.setSize(dim);

		this.chckbxLayerVisibility = new JCheckBox("Restore Layer Visibility");
		this.chckbxRestoreLayerStyles = new JCheckBox("Restore Layer Styles");
		this.chckbxRestoreOverlayVisibility = new JCheckBox("Restore Overlay Visibility");
		this.chckbxRestoreOverlayStyles = new JCheckBox("Restore Overlay Styles");
		this.chckbxRestoreView = new JCheckBox("Restore View");
		this.chckbxSetTime = new JCheckBox("Set Time");
		this.chckbxSetAnimationSpeed = new JCheckBox("Set Animation Speed");

		// Spinner starts at 0 and allows -150 to 150 in steps of 1.
		speedModel = new SpinnerNumberModel(0d, -150d, 150d, 1d);
		animationSpeed = new JSpinner(speedModel);

		this.txtTime = new JTextField();
		// This default is replaced by an empty string when setupComponents ends with updateState
		// and no row is selected yet.
		txtTime.setText("00:00:00");
		txtTime.setColumns(10);
		// Two side-by-side columns: table over delete button on the left, option checkboxes with
		// the time field and speed spinner on the right.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(btnDelete, 24, 24, 24)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(chckbxRestoreOverlayStyles)
								.addComponent(chckbxRestoreOverlayVisibility)
								.addComponent(chckbxRestoreLayerStyles)
								.addComponent(chckbxLayerVisibility)
								.addComponent(chckbxRestoreView)
								.addGroup(groupLayout.createSequentialGroup()
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(chckbxSetAnimationSpeed)
										.addComponent(chckbxSetTime))
									.addPreferredGap(ComponentPlacement.RELATED)
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(txtTime, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
										.addComponent(animationSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))))
					.addContainerGap())
		);
		// Vertically the table stretches from 300 up to any height with the button below it, while
		// the checkbox stack keeps a fixed trailing gap of 111.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(btnDelete, 24, 24, 24))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxLayerVisibility)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxRestoreLayerStyles)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxRestoreOverlayVisibility)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxRestoreOverlayStyles)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxRestoreView)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxSetTime)
						.addComponent(txtTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxSetAnimationSpeed)
						.addComponent(animationSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(111))
		);

		// Declaring column 0 as Preset.class makes JTable pick the Preset renderer and editor
		// registered in setupComponents; the column is editable so renaming can start.
		this.tableModel = new CustomTableModel(0, 1)
				.columnClasses(new Class[] {Preset.class})
				.editableColumns(new boolean[] {true})
				.columnNames(new String[] {"Preset"});
		presetTable = new JTable(tableModel);
		presetTable.setRowMargin(0);
		// Single selection lets every listener treat getSelectedRow as "the" preset being edited.
		presetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		presetTable.setShowGrid(false);
		presetTable.setShowHorizontalLines(false);
		presetTable.setShowVerticalLines(false);
		presetTable.setIntercellSpacing(new Dimension(0, 0));

		// Fills the viewport so clicks below the last row still land on the table, which the
		// outside-click deselection relies on.
		presetTable.setFillsViewportHeight(true);
		scrollPane.setViewportView(presetTable);
		getContentPane().setLayout(groupLayout);

		// Must run after presetTable and all controls exist, since it attaches listeners to them
		// and fills the rows.
		setupComponents();

		pack();
		SwingUtils.centerFrameOnScreen(this);
		// Runs after pack and centering so any saved state it applies is not overwritten by them.
		WindowPosition.loadWindowState(WINDOW_IDENTIFIER, this);
	}

	/**
	 * Wires every listener, copies the current presets into the table and finishes with
	 * updateState so the controls start disabled and empty.
	 */
	private void setupComponents() {
		// Saving on closing as well as on move and resize keeps the last geometry even if the
		// frame was never moved.
		addWindowListener(new WindowAdapter() {
			/** WindowListener methods **/

			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				WindowPosition.saveWindowState(WINDOW_IDENTIFIER, ManagePresetsDialog.this);
			}
		});

		addComponentListener(new ComponentAdapter() {
			/** ComponentListener methods **/

			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				WindowPosition.saveWindowState(WINDOW_IDENTIFIER, ManagePresetsDialog.this);
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				super.componentMoved(e);
				WindowPosition.saveWindowState(WINDOW_IDENTIFIER, ManagePresetsDialog.this);
			}
		});

		// Helpers from the project's Swing utilities applied to the table before the renderer,
		// editor and selection listener are set.
		SwingUtils.hideSelectionCellBorder(presetTable);
		SwingUtils.enableOutsideClickDeselection(presetTable);

		// No table header
		presetTable.setTableHeader(null);

		// renderer and editor
		presetTable.setDefaultRenderer(Preset.class, new PresetCellRenderer());
		// Renaming happens through this editor; it keeps the Preset object in the cell and changes
		// its name instead of storing a String.
		presetTable.setDefaultEditor(Preset.class, new PresetCellEditor());

		// Every selection change, including deselection, reloads the controls from the newly
		// selected preset or clears them.
		presetTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			/** ListSelectionListener methods **/

			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateState();
			}
		});
		// Registered before the rows are copied. Only presets present when getPresets is read are
		// added by the loop; later additions arrive as events.
		model.presets().addChangeListener(new ManageListener());

		for(Preset preset : model.presets().getPresets()) {
			tableModel.addRow(new Object[] {preset});
		}
		
		// Buttons
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The row index is read from the table and the value taken from column 0; if
				// nothing is selected, value stays null and the instanceof test skips the action.
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					Preset preset = (Preset) value;

					// Options are shown as {"Cancel", "Remove"}, so the returned index 1 means
					// Remove. Cancel returns 0, and closing the dialog returns -1; both keep the
					// preset.
					int choice = JOptionPane.showOptionDialog(null,
							"Do you really want to remove the preset \"" + preset.getName() + "\"?", "Remove Preset",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Cancel", "Remove" }, "Cancel");

					// The row is not removed here; removePreset leads to a presetRemoved event
					// that ManageListener uses to drop the matching row.
					if(choice == 1) {
						// Remove
						model.presets().removePreset(preset);
					}
				}
			}
		});

		// ActionEvents come from user clicks, not from setSelected, so updateState refreshing the
		// checkboxes does not trigger these write-backs. The six checkbox listeners below follow
		// the same pattern.
		this.chckbxLayerVisibility.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreLayerVisibility(chckbxLayerVisibility.isSelected());
				}
			}
		});
		this.chckbxRestoreLayerStyles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreLayerStyles(chckbxRestoreLayerStyles.isSelected());
				}
			}
		});
		this.chckbxRestoreOverlayVisibility.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreOverlayVisibility(chckbxRestoreOverlayVisibility.isSelected());
				}
			}
		});
		this.chckbxRestoreOverlayStyles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreOverlayStyles(chckbxRestoreOverlayStyles.isSelected());
				}
			}
		});
		this.chckbxRestoreView.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreView(chckbxRestoreView.isSelected());
				}
			}
		});
		this.chckbxSetTime.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreTime(chckbxSetTime.isSelected());
				}
			}
		});
		this.chckbxSetAnimationSpeed.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setRestoreSpeed(chckbxSetAnimationSpeed.isSelected());
				}
			}
		});
		// Unlike the checkboxes, this fires on every setValue, including the one in updateState.
		// Selecting a preset with speed 2.5 sets the model to 2.5, and this listener stores 2.5
		// back into the same preset.
		this.speedModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int row = presetTable.getSelectedRow();

				Object value = null;
				if(row >= 0) {
					value = presetTable.getValueAt(row, 0);
				}

				if(value instanceof Preset) {
					((Preset) value).setAnimationSpeed(speedModel.getNumber().doubleValue());
				}
			}
		});
		// Document events fire for user typing and for setText in updateState; setText can produce
		// a remove followed by an insert, so update may run twice per refresh.
		this.txtTime.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				String text = txtTime.getText();
				int row = presetTable.getSelectedRow();

				try {
					// Text that Time.parseTime rejects, whether by throwing
					// IllegalArgumentException or returning null, leaves the preset's time
					// unchanged, so half-typed values are simply not stored.
					Double time = Time.parseTime(text);

					Object value = null;
					if(row >= 0) {
						value = presetTable.getValueAt(row, 0);
					}

					if(value instanceof Preset && time != null) {
						((Preset) value).setTime(time);
					}
				} catch(IllegalArgumentException e) {
					// Ignore...
				}
			}
		});

		// No row is selected at this point, so this takes the disabled branch and clears the
		// fields, including the "00:00:00" default.
		updateState();
	}

	/**
	 * Single place that syncs the controls with the selection: all inputs and the delete button
	 * are enabled and loaded from the preset, or all disabled and reset.
	 */
	private void updateState() {
		int selectedRow = presetTable.getSelectedRow();

		Object value = null;
		if(selectedRow >= 0) {
			value = presetTable.getValueAt(presetTable.getSelectedRow(), 0);
		}

		if(value instanceof Preset) {
			Preset preset = (Preset) value;

			this.chckbxLayerVisibility.setEnabled(true);
			this.chckbxRestoreLayerStyles.setEnabled(true);
			this.chckbxRestoreOverlayVisibility.setEnabled(true);
			this.chckbxRestoreOverlayStyles.setEnabled(true);
			this.chckbxRestoreView.setEnabled(true);
			this.chckbxSetTime.setEnabled(true);
			this.chckbxSetAnimationSpeed.setEnabled(true);
			this.txtTime.setEnabled(true);
			this.animationSpeed.setEnabled(true);

			this.chckbxLayerVisibility.setSelected(preset.isRestoreLayerVisibility());
			this.chckbxRestoreLayerStyles.setSelected(preset.isRestoreLayerStyles());
			this.chckbxRestoreOverlayVisibility.setSelected(preset.isRestoreOverlayVisibility());
			this.chckbxRestoreOverlayStyles.setSelected(preset.isRestoreOverlayStyles());
			this.chckbxRestoreView.setSelected(preset.isRestoreView());
			this.chckbxSetTime.setSelected(preset.isRestoreTime());
			this.chckbxSetAnimationSpeed.setSelected(preset.isRestoreSpeed());
			this.txtTime.setText(Time.writeTime(preset.getTime()));
			// Writing the spinner here also triggers the speed ChangeListener, which stores the
			// same value back into this preset.
			this.speedModel.setValue(preset.getAnimationSpeed());

			this.btnDelete.setEnabled(true);
		} else {
			this.chckbxLayerVisibility.setEnabled(false);
			this.chckbxRestoreLayerStyles.setEnabled(false);
			this.chckbxRestoreOverlayVisibility.setEnabled(false);
			this.chckbxRestoreOverlayStyles.setEnabled(false);
			this.chckbxRestoreView.setEnabled(false);
			this.chckbxSetTime.setEnabled(false);
			this.chckbxSetAnimationSpeed.setEnabled(false);
			this.txtTime.setEnabled(false);
			this.animationSpeed.setEnabled(false);

			this.chckbxLayerVisibility.setSelected(false);
			this.chckbxRestoreLayerStyles.setSelected(false);
			this.chckbxRestoreOverlayVisibility.setSelected(false);
			this.chckbxRestoreOverlayStyles.setSelected(false);
			this.chckbxRestoreView.setSelected(false);
			this.chckbxSetTime.setSelected(false);
			this.chckbxSetAnimationSpeed.setSelected(false);
			this.txtTime.setText("");
			// With no row selected, the change listener this triggers finds no Preset and writes
			// nothing.
			this.speedModel.setValue(0);

			this.btnDelete.setEnabled(false);
		}
	}

	/**
	 * Keeps the table model in sync with the presets list.
	 */
	private class ManageListener implements PresetManager.PresetChangeListener {
		/** PresetChangeListener methods **/

		@Override
		public void presetsChanged(PresetManager.PresetChangeEvent event) {
			// Added and removed are checked independently, so an event with both flags appends the
			// preset and then removes the first row holding it.
			if(event.presetAdded) {
				tableModel.addRow(new Object[] {event.preset});
			}
			if(event.presetRemoved) {
				int rowCount = tableModel.getRowCount();
				for(int row = 0; row < rowCount; row++) {
					Object rowValue = tableModel.getValueAt(row, 0);

					// Identity comparison: only the same Preset instance matches, never an
					// equal-looking one. Only the first match is removed, and an unknown preset
					// removes nothing.
					if(rowValue == event.preset) {
						tableModel.removeRow(row);
						break;
					}
				}
			}
		}
	}

	/**
	 * Displays a Preset by its name instead of its toString; other values fall through to the
	 * default rendering.
	 */
	private static class PresetCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		/** TableCellRenderer methods **/

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if(value instanceof Preset) {
				return super.getTableCellRendererComponent(table, ((Preset) value).getName(), isSelected, hasFocus, row, column);
			} else {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}
	}

	/**
	 * In-cell rename editor that keeps the Preset object as the cell value and applies the typed
	 * text to the preset's name when editing stops.
	 */
	private static class PresetCellEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;

		/**
		 * One text field is reused for every edit; getTableCellEditorComponent refills its text
		 * and font each time.
		 */
		JTextField textField = new JTextField("");

		/**
		 * Set when editing starts and used by stopCellEditing. table is non-null only while an
		 * edit is active, which gates the focus-loss handler.
		 */
		Preset preset = null;
		JTable table = null;

		public PresetCellEditor() {
			textField.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
					// Stop cell editing when the component looses focus
					if(table != null && table.isEditing()) {
						// Clicking elsewhere commits the typed name instead of leaving the editor
						// open.
						table.getCellEditor().stopCellEditing();
					}
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
		}

		/** CellEditor methods **/

		@Override
		public boolean isCellEditable(EventObject e) {
			// AbstractCellEditor's check is combined with the event type. A mouse event needs at
			// least two clicks, so a single click only selects. A key event must be F2.
			boolean editable = super.isCellEditable(e);
			if(e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				return editable && me.getClickCount() >= 2;
			} else if(e instanceof KeyEvent) {
				KeyEvent ke = (KeyEvent) e;
				return editable && ke.getKeyCode() == KeyEvent.VK_F2;
			}
			// Any other event, including the null passed when editing is started without an event,
			// refuses editing.
			return false;
		}

		/** CellEditor methods **/

		@Override
		public Object getCellEditorValue() {
			// Returns the same Preset instance, so the table stores back the object it already
			// held rather than replacing the cell.
			return preset;
		}

		@Override
		public boolean stopCellEditing() {
			// Clearing table first means a focusLost fired while the editor is being removed finds
			// null and does not call stopCellEditing again.
			table = null;
			super.stopCellEditing();

			// The name is applied after editing has stopped and the cell value has been stored.
			// Cancelling is not overridden, so an aborted edit leaves the name unchanged.
			preset.setName(textField.getText());
			return true;
		}

		/** TableCellEditor methods **/

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			this.table = table;
			textField.setFont(table.getFont());
			// The cast relies on column 0 holding only Preset values, which every row insertion in
			// this class ensures.
			preset = (Preset) value;
			textField.setText(preset.getName());
			textField.setBorder(null);
			return textField;
		}
	}
}
