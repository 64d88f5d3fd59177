/*
 * A Swing panel that edits a numeric-to-color mapping as a two-column table of numeric values and
 * colors. The constructor builds the table, a settings menu (interpolation toggle, histogram
 * dialog, copy and paste) and add/remove buttons, then setupComponents adds gradient presets to
 * the table's popup menu and turns table-model events into ChangeEvents for registered listeners.
 * setColorMapping fills the rows from a mapping, and getColorMapping builds a new mapping from the
 * rows. Copy and paste go through one static clipboard shared by all editor instances.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.DoubleAndTimeCellEditor;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.NumericPasteModifier;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * provides an editor for setting up a {@link NumericColorMapping}.
 */
public class NumericColorMappingEditor extends JPanel implements ActionListener {
	/** */
	private static final long serialVersionUID = 1L;

	// the color mapping that is currently stored in the clip board
	private static NumericColorMapping clipboard = null;

	/**
	 * Action commands set on the add and remove buttons; actionPerformed compares against them to
	 * tell the two buttons apart.
	 */
	private static final String ACTION_ADD = "ADD";
	private static final String ACTION_REMOVE = "REMOVE";

	private final JTable table;
	private final JMenu settingsMenu;
	private final JMenuItem histogramMenuItem;
	private final JCheckBoxMenuItem interpolatingMenuItem;

	/**
	 * Stays null until setValueEnumerator is called; the histogram action returns early while it
	 * is null.
	 */
	private NumericValueEnumerator valueEnumerator;

	/**
	 * A copy-on-write list lets listeners be added while a notification loop is iterating, without
	 * a ConcurrentModificationException.
	 */
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	/**
	 * True while setColorMapping refills the rows or while listeners are being notified; the model
	 * listener skips notifying in both cases, so a refill produces no events and a listener that
	 * edits the table does not re-enter the loop.
	 */
	private boolean isAdjusting = false;

	/**
	 * Creates new editor and initializes it with the colors from the source
	 * container.
	 *
	 * @param colorMapping a color mapping to create editor for
	 * @param supportAlpha if true, editor should support alpha channel
	 * @param colorGradients predefined color gradients to use in the popup menu of the table
	 */
	public NumericColorMappingEditor(NumericColorMapping colorMapping, boolean supportAlpha, ColorGradients colorGradients) {
		// Column 0 is declared as Double and column 1 as Object (holding Color); both are
		// editable.
		final DefaultTableModel tableModel = new CustomTableModel(0, 2)
				.columnClasses(Double.class, Object.class)
				.editableColumns(true, true)
				.columnNames("Value", "Color");

		this.table = new JTablePlus(tableModel).setSelectAllForEdit(true);
		SwingUtils.enableOutsideClickDeselection(table);
		// The last argument appends a default row (0.0, black), which the paste support can use to
		// create rows.
		CopyPasteEnabler.enable(table, false, true,
				new NumericPasteModifier(),
				() -> tableModel.addRow(new Object[] {0.0, Color.BLACK}));

		table.getColumnModel().getColumn(0).setHeaderValue("Value");
		table.getColumnModel().getColumn(1).setHeaderValue("Color");

		table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
		table.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());

		table.getColumnModel().getColumn(0).setPreferredWidth(75);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(0).setCellEditor(new DoubleAndTimeCellEditor());
		table.getColumnModel().getColumn(1).setCellEditor(new ColorCellEditor(supportAlpha));

		final JScrollPane scrollPane = new JScrollPane(table);

		this.settingsMenu = new JMenu("Settings");
		this.interpolatingMenuItem = new JCheckBoxMenuItem("Interpolate between values");
		this.interpolatingMenuItem.setSelected(colorMapping.isInterpolating());

		// Must run after interpolatingMenuItem exists, because setColorMapping sets its selection;
		// the histogram item is created afterwards and is not touched by it.
		setColorMapping(colorMapping);

		this.histogramMenuItem = new JMenuItem("Histogram\u2026");
		// Disabled until setValueEnumerator supplies data for the histogram dialog.
		this.histogramMenuItem.setEnabled(false);
		settingsMenu.add(interpolatingMenuItem);
		settingsMenu.add(histogramMenuItem);

		this.histogramMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() == histogramMenuItem) {
					if(valueEnumerator == null) {
						return;
					}
					// The dialog starts from a fresh snapshot of the table, not from the mapping
					// passed to the constructor.
					final NumericColorMappingValuesDialog dlg = new NumericColorMappingValuesDialog(null,
							getColorMapping(), valueEnumerator, supportAlpha, colorGradients);
					dlg.setLocationRelativeTo(NumericColorMappingEditor.this);
					dlg.setVisible(true);
					final NumericColorMapping newColors = dlg.getColorMapping();
					// A null result from the dialog leaves the table unchanged; otherwise the
					// table is fully replaced.
					if(newColors != null) {
						setColorMapping(newColors);
					}
				}
			}
		});
		settingsMenu.addSeparator();
		final JMenuItem copyColors = new JMenuItem(new CopyColorsAction(this));
		settingsMenu.add(copyColors);
		final JMenuItem pasteColors = new JMenuItem(new PasteColorsAction(this));
		settingsMenu.add(pasteColors);

		final JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
		addButton.setActionCommand(ACTION_ADD);
		addButton.setToolTipText("Adds a new color entry before the"
				+ " selected entry, or at the end of the list when no"
				+ " entry is selected");
		addButton.addActionListener(this);
		final JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
		removeButton.setActionCommand(ACTION_REMOVE);
		removeButton.setToolTipText("Deletes the currently selected color entry");
		removeButton.addActionListener(this);
		final JButton btnSettings = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Opens the settings menu just below the gear button, offset by -1 horizontally
				// and 15 vertically.
				settingsMenu.getPopupMenu().show(btnSettings, -1, 15);
			}
		});
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(173, Short.MAX_VALUE))
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					)
		));
		setLayout(groupLayout);

		setupComponents(colorGradients);
	}

	/**
	 * Adds one popup menu item per preset gradient and installs the model listener that forwards
	 * changes, so it must run after the table exists.
	 */
	private void setupComponents(ColorGradients colorGradients) {
		// set up popup menu
		// -------------
		JPopupMenu popupMenu = table.getComponentPopupMenu();
		// Reuses any popup menu already on the table and adds a separator only when that menu
		// already holds items.
		if(popupMenu == null) {
			popupMenu = new JPopupMenu();
			table.setComponentPopupMenu(popupMenu);
		}
		else if(popupMenu.getComponentCount() > 0) {
			popupMenu.addSeparator();
		}

		for(final NumericColorMapping mapping : colorGradients.getColorMappings()) {
			final JMenuItem item = new NumericColorMappingMenuItem(mapping);
			popupMenu.add(item);

			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					final int selectedSteps = table.getSelectedRowCount();

					final boolean interpolate = interpolatingMenuItem.isSelected();
					// Holding Shift while choosing a gradient reverses its direction.
					final boolean reverse = (e.getModifiers() & ActionEvent.SHIFT_MASK) > 0;

					// Asks for exactly as many colors as there are selected rows; for 3 selected
					// rows, colors has 3 entries that go to those rows in order. With no selection
					// the loop below does nothing.
					final int[] colors = ColorGradients.assignColors(mapping, selectedSteps, interpolate, reverse);

					int idx = 0;
					for(final int row : table.getSelectedRows()) {
						// Each setValueAt fires its own model event, so listeners are notified
						// once per recolored row.
						table.setValueAt(ColorUtils.int2color(colors[idx]), row, 1);
						idx++;
					}
				}
			});
		}

        // Wraps each TableModelEvent in a ChangeEvent that keeps the model as its source.
        table.getModel().addTableModelListener(e -> {
            if (!isAdjusting) {
                isAdjusting = true;
                final ChangeEvent event = new ChangeEvent(e.getSource());
                for (final ChangeListener l : changeListeners) {
                    l.stateChanged(event);
                }
                isAdjusting = false;
            }
        });
	}

	/**
	 * adds a change listener that is notified whenever the color mapping
	 * is changed.
	 *
	 * @param listener listener to add to monitor changes
	 * @see #getColorMapping()
	 */
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * Returns color mapping as installed in the editor.
	 */
	public NumericColorMapping getColorMapping() {
		// Commits an edit still in progress so its value is included in the result.
		if(this.table.getCellEditor() != null) {
			this.table.getCellEditor().stopCellEditing();
		}
		final NumericColorMapping ramp = new NumericColorMapping();
		ramp.setInterpolating(this.interpolatingMenuItem.isSelected());
		final int rowCount = this.table.getRowCount();
		for(int i=0; i < rowCount; i++) {
			final Object value = this.table.getValueAt(i, 0);
			final Color c = (Color)this.table.getValueAt(i, 1);
			// Values can be Double (from the editor or setColorMapping), Float, or String (the "0"
			// rows inserted by the add button). A String that is not a number makes parseDouble
			// throw NumberFormatException, and rows of any other type are skipped.
			if(value instanceof Double) {
				ramp.addColor(((Double)value), ColorUtils.color2int(c));
			}
			else if(value instanceof Float) {
				ramp.addColor(((Float)value).doubleValue(), ColorUtils.color2int(c));
			}
			else if(value instanceof String) {
				ramp.addColor(Double.parseDouble((String)value), ColorUtils.color2int(c));
			}
		}
		return ramp;
	}

	/**
	 * Sets the color mapping installed in the editor
	 */
	public void setColorMapping(NumericColorMapping colors) {
		// Suppresses change notifications for the whole refill.
		isAdjusting = true;
		((DefaultTableModel)this.table.getModel()).setRowCount(0);
		((DefaultTableModel)this.table.getModel()).setRowCount(colors.getEntries().size());
		int i = 0;
		for (final NumericColorMapping.Entry e : colors.getEntries()) {
			this.table.setValueAt(e.value, i, 0);
			this.table.setValueAt(ColorUtils.int2color(e.argb), i, 1);
			i++;
		}

		this.interpolatingMenuItem.setSelected(colors.isInterpolating());
		isAdjusting = false;
	}

	/**
	 * Sets the value enumerator to use when creating histogram.
	 *
	 * @param valueEnumerator
	 */
	public void setValueEnumerator(final NumericValueEnumerator valueEnumerator) {
		// Also enables the histogram item; no check keeps a null enumerator from enabling it.
		this.valueEnumerator = valueEnumerator;
		this.histogramMenuItem.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(ACTION_ADD.equals(e.getActionCommand())) {
			final int r = table.getSelectedRow();
			final DefaultTableModel model = (DefaultTableModel)table.getModel();
			// With no selection (-1) the new row is appended; otherwise it is inserted before the
			// selected row. The value is stored as the String "0", which getColorMapping parses.
			if(r == -1) {
				model.addRow(new Object[] {"0", Color.WHITE});
			}
			else {
				model.insertRow(r, new Object[] {"0", Color.WHITE});
			}
		}
		else if(ACTION_REMOVE.equals(e.getActionCommand())) {
			final int[] rows = table.getSelectedRows();
			final DefaultTableModel model = (DefaultTableModel)(table.getModel());
			// getSelectedRows is ascending, and each removal moves later rows up by one, so each
			// index is reduced by the number already removed: {1, 3, 4} removes 1, then 3-1=2,
			// then 4-2=2.
			int shift = 0;
			for(final int r : rows) {
				model.removeRow(r - shift);
				shift++;
			}
		}
	}

	static void copyToClipboard(NumericColorMapping colors) {
		// Stores a separate copy, so later changes to the given mapping do not alter the
		// clipboard.
		final NumericColorMapping cb = new NumericColorMapping();
		NumericColorMapping.copy(colors, cb);
		clipboard = cb;
	}

	// 클립보드 유무 확인 ---
	static void pasteFromClipboard(NumericColorMapping colors) {
		if(clipboard == null) {
			return;
		}
		// Copies into the caller's mapping, so the clipboard object itself is never handed out.
		NumericColorMapping.copy(clipboard, colors);
	}


	/**
	 * copies the current color settings.
	 */
	private static class CopyColorsAction extends AbstractAction {
		/** */
		private static final long serialVersionUID = 1L;
		private final NumericColorMappingEditor editor;

		CopyColorsAction(NumericColorMappingEditor editor) {
			super("Copy color settings");
			this.editor = editor;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// getColorMapping first commits any pending cell edit, so unfinished typing is copied
			// too.
			copyToClipboard(this.editor.getColorMapping());
		}
	}

	/**
	 * applies the color settings from the clipboard, if applicable.
	 */
	private static class PasteColorsAction extends AbstractAction {
		/** */
		private static final long serialVersionUID = 1L;
		private final NumericColorMappingEditor editor;

		PasteColorsAction(NumericColorMappingEditor editor) {
			super("Paste color settings");
			this.editor = editor;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With an empty clipboard nothing is pasted, so the editor's entries stay as they are.
			if(clipboard == null) {
				return;
			}
			// Pastes into a new mapping and then replaces the whole table, including the
			// interpolation setting.
			final NumericColorMapping colors = new NumericColorMapping();
			pasteFromClipboard(colors);
			this.editor.setColorMapping(colors);
		}
	}
}
