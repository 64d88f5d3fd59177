/*
 * A window that hides on close and lists a views tool's views by name and frame count. The user
 * can drag rows to reorder, rename, delete, edit frame counts, and pick the default fly frame
 * count and fly interpolator. Each row wraps the tool's own View object, so edits write straight
 * into those objects or into the tool's views list, usually followed by rebuildViewsMenus.
 * initialize must be called before any handler that changes views runs, because the tool field is
 * null until then. initialize also registers the window so that viewsChanged rebuilds the table
 * from the tool's list.
 */
package com.welrania.via.tools.views;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.TableReorderListener;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.FloatInterpolator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.model.View;
import com.welrania.via.timeline.interpolation.EaseInEaseOutInterpolator;
import com.welrania.via.timeline.interpolation.LinearInterpolator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Row i of tableModel is kept in step with index i of tool.getViews(); deletion and reordering
 * rely on that match.
 */
class ViewsManager extends JFrame implements ViewsTool.ViewsChangeListener {
	private final JButton removeViewButton;
	private final JButton renameViewButton;
	private final CustomTableModel tableModel;
	private final JTable table;
	private ViewsTool tool = null;
	private JLabel lblNumberOfFrames;
	private final JSpinner spinner;
	private JScrollPane scrollPane;
	/**
	 * Index 0 selects the linear interpolator and index 1 the ease-in-ease-out one.
	 */
	private JComboBox flyBehavior;

	public ViewsManager() {
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setTitle("Views");
		setIconImages(ViaResource.getWindowIcons());
		setBounds(100, 100, 400, 400);
		
		// The frame column is computed from the wrapped View rather than stored in the row. A
		// count of 0 or below returns null, so the cell shows empty.
		tableModel = new CustomTableModel(0, 2) {
			@Override
			public Object getValueAt(int row, int column) {
				if (column == 0)
					return super.getValueAt(row, column);
				else {
					int frames = ((ViewWrapper) super.getValueAt(row, 0)).view
							.getFrameCount();
					if (frames <= 0)
						return null;
					else
						return frames;
				}
			}

			// Frame edits go into the View: null sets 0, a Number sets its int value, and other
			// input is parsed. Text that fails to parse is ignored, leaving the count unchanged.
			@Override
			public void setValueAt(Object aValue, int row, int column) {
				if (column == 0)
					super.setValueAt(aValue, row, column);
				else {
					if (aValue == null)
						((ViewWrapper) super.getValueAt(row, 0)).view
								.setFrameCount(0);
					else if (aValue instanceof Number)
						((ViewWrapper) super.getValueAt(row, 0)).view
								.setFrameCount(((Number) aValue).intValue());
					else {
						try {
							((ViewWrapper) super.getValueAt(row, 0)).view
									.setFrameCount(Integer.parseInt(aValue
											.toString()));
						} catch (Exception e) {
						}
					}
				}
			}
		};

		// Only the frame count column can be edited; names change through the rename button.
		tableModel.columnNames("Name", "# Frames")
				.editableColumns(false, true)
				.columnClasses(ViewWrapper.class, Integer.class);

		// The default fly frame count is limited to the range 1 to 999 in steps of 1.
		final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(1, 1,
				999, 1);

		scrollPane = new JScrollPane();

		table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setPreferredWidth(140);
		table.getColumnModel().getColumn(1).setPreferredWidth(60);

		SwingUtils.addCloseMenu(this);
		SwingUtils.makeRowsDraggable(table, new TableReorderListener() {

			@Override
			public void tableEntriesReordered(int[] rows, int toIndex,
					JTable source) {
				// By now the table rows are already reordered. Each row's View is written back
				// into the tool's list at the same index, so the list keeps its size and follows
				// the table order.
				List<View> views = tool.getViews();

				int n = source.getModel().getRowCount();
				for (int i = 0; i < n; i++) {
					Object o = source.getModel().getValueAt(i, 0);
					views.set(i, ((ViewWrapper) o).view);
				}

				tool.rebuildViewsMenus();
			}
		});

		table.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			// Delete and Backspace take the same confirmation path as the minus button.
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE
						|| e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
					deleteSelectedViews();
			}
		});

		scrollPane.setViewportView(table);

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Events are skipped while the selection is still changing. getSelectedRow
						// returns -1 with no selection, which disables both buttons.
						if (e.getValueIsAdjusting())
							return;
						int idx = table.getSelectedRow();
						removeViewButton.setEnabled(idx >= 0);
						renameViewButton.setEnabled(idx >= 0);
					}
				});

		lblNumberOfFrames = new JLabel("Default number of frames for Fly transition:");

		spinner = new JSpinner();
		spinner.setModel(spinnerModel);

		spinner.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Every spinner change is pushed to the tool, including the one fired when
				// initialize sets the value.
				tool.setNOfFlyFrames((Integer) spinnerModel.getValue());
			}
		});

		removeViewButton = new JIconButton(DefaultViaIcons.MINUS_16);

		removeViewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedViews();
			}

		});

		renameViewButton = new JIconButton(ViaResource.getIcon("images/rename_small.png"));

		renameViewButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the lowest selected row is renamed when several rows are selected.
				int idx = table.getSelectedRow();
				if (idx >= 0) {

					ViewWrapper wrapper = (ViewWrapper) tableModel
							.getValueAt(idx, 0);
					String name = wrapper.view.name;
					String newName = JOptionPane
							.showInputDialog("Renaming View", name);
					if (newName == null)
						return;
					// a cancelled dialog yields null and ends the loop
					while (newName != null) {
						// Whitespace-only names are rejected. Names that pass are stored
						// untrimmed.
						if (newName.isEmpty() || newName.trim().isEmpty()) {
							newName = JOptionPane
									.showInputDialog(
											"Empty names are not allowed.\nPlease enter another name:",
											name);
						} else {
							boolean inUse = false;
							// Every row is checked, including the one being renamed, so entering
							// the current name unchanged asks again.
							for (int i = 0; i < tableModel.getRowCount(); i++) {
								ViewWrapper vw = (ViewWrapper) tableModel
										.getValueAt(i, 0);
								if (vw.view.name.equals(newName)) {
									inUse = true;
									break;
								}
							}
							if (!inUse)
								break;

							newName = JOptionPane
									.showInputDialog(
											"Name is already in use.\nPlease enter another name:",
											name);
						}
					}
					// The name is only changed when a dialog was confirmed. The repaint refreshes
					// the cell, which shows the name through ViewWrapper.toString.
					if (newName != null) {
						wrapper.view.name = newName;
						tool.rebuildViewsMenus();
						repaint();
					}
				}
			}
		});
		
		JLabel lblFlyingBehaviour = new JLabel("Flying behavior:");
		
		flyBehavior = new JComboBox<>();
		flyBehavior.addItem("Linear");
		flyBehavior.addItem("Ease in, ease out");
		flyBehavior.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any other index leaves the tool's interpolator unchanged.
				int idx = flyBehavior.getSelectedIndex();
				if (idx == 0) {
					tool.setInterpolator(new LinearInterpolator());
				} else if (idx == 1) {
					tool.setInterpolator(new EaseInEaseOutInterpolator());
				}
			}
		});

		// The table takes the extra space in both directions. The buttons, the frame spinner row
		// and the flying behavior row stack beneath it.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout
				.setHorizontalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																scrollPane,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																388,
																Short.MAX_VALUE)
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addComponent(
																				lblNumberOfFrames)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				spinner,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addComponent(
																				removeViewButton,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				renameViewButton,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(groupLayout.createSequentialGroup()
															.addComponent(lblFlyingBehaviour)
															.addPreferredGap(ComponentPlacement.RELATED)
															.addComponent(flyBehavior, 0, 274, Short.MAX_VALUE)))
										.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(scrollPane,
										GroupLayout.DEFAULT_SIZE, 294,
										Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										groupLayout
												.createParallelGroup(
														Alignment.LEADING)
												.addComponent(
														removeViewButton,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(
														renameViewButton,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										groupLayout
												.createParallelGroup(
														Alignment.CENTER)
												.addComponent(
														spinner,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(
														lblNumberOfFrames))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(lblFlyingBehaviour)
									.addComponent(flyBehavior, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addContainerGap()));
		getContentPane().setLayout(groupLayout);
	}

	/**
	 * One selected row gets a dialog naming the view; several get a dialog with the count. Nothing
	 * happens with no selection.
	 */
	private void deleteSelectedViews() {
		int[] indices = table.getSelectedRows();
		if (indices.length == 0)
			return;

		if (indices.length == 1) {
			int idx = indices[0];
			ViewWrapper wrapper = (ViewWrapper) tableModel.getValueAt(idx, 0);

			int option = JOptionPane.showOptionDialog(null,
					"Do you really want to delete the view " + wrapper.view.name + "?",
					"Delete View", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, new String[] { "Cancel",
							"Delete" }, "Cancel");
			// Option 1 is "Delete" in the options array. Cancel gives 0 and closing the dialog
			// gives -1, and neither removes anything.
			if (option == 1) {
				tableModel.removeRow(idx);
				tool.getViews().remove(idx);
				tool.rebuildViewsMenus();
			}
		} else {
			int option = JOptionPane.showOptionDialog(
					null,
					"Do you really want to delete "
							+ indices.length + " views?", "Delete Views",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, new String[] { "Cancel", "Delete" }, "Cancel");
			if (option == 1) {
				// Removing from the highest index down keeps earlier removals from shifting later
				// indices. With rows 1 and 3 selected, row 3 goes first, then row 1, in both the
				// table and the list.
				Arrays.sort(indices);
				for (int i = indices.length - 1; i >= 0; i--) {
					int index = indices[i];
					tableModel.removeRow(index);
					tool.getViews().remove(index);
				}
				table.invalidate();
				tool.rebuildViewsMenus();
			}
		}
	}

	public void initialize(ViewsTool tool) {
		this.tool = tool;

		// Rows are rebuilt from scratch. The frame count stored in each row is never read back,
		// because getValueAt recomputes it.
		tableModel.setRowCount(0);
		for (View view : tool.getViews()) {
			tableModel.addRow(new Object[] { new ViewWrapper(view),
					view.getFrameCount() });
		}
		// Setting the spinner fires its change listener, which calls the tool, so this must come
		// after the tool field is assigned.
		spinner.setValue(tool.getNOfFlyFrames());

		this.tool.addViewChangeListener(this);
		
		// flying behavior
		FloatInterpolator interpolator = tool.getInterpolator();
		// An interpolator of any other type leaves the combo box selection as it was.
		if (interpolator instanceof LinearInterpolator) {
			flyBehavior.setSelectedIndex(0);
		} else if (interpolator instanceof EaseInEaseOutInterpolator) {
			flyBehavior.setSelectedIndex(1);
		}
	}

	@Override
	public void viewsChanged() {
		// Selection is restored by index, not by view, and only the lowest selected row survives.
		// If the list shrank below that index, no row is reselected.
		int idx = table.getSelectedRow();
		tableModel.setRowCount(0);
		for (View view : tool.getViews())
			tableModel.addRow(new Object[] { new ViewWrapper(view),
					view.getFrameCount() });
		if (idx < tableModel.getRowCount())
			table.getSelectionModel().setSelectionInterval(idx, idx);
		
		FloatInterpolator interpolator = tool.getInterpolator();
		if (interpolator instanceof LinearInterpolator) {
			flyBehavior.setSelectedIndex(0);
		} else if (interpolator instanceof EaseInEaseOutInterpolator) {
			flyBehavior.setSelectedIndex(1);
		}
	}

	/**
	 * Keeps the View object in the table while showing its name, since the table displays cells of
	 * this class through toString.
	 */
	private static class ViewWrapper {
		private final View view;

		public ViewWrapper(View view) {
			this.view = view;
		}

		@Override
		public String toString() {
			return view.name;
		}
	}
}
