package com.welrania.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Static helpers for Swing windows, tables, trees and text components.
 */
public final class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * Places the window in the middle of the screen it is on (the default screen if it is not
	 * shown yet).
	 */
	public static void centerFrameOnScreen(final Window window) {
		// The fallback uses the default screen size placed at (0,0).
		Rectangle screen = window.getGraphicsConfiguration() != null
				? window.getGraphicsConfiguration().getBounds()
				: new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		Dimension size = window.getSize();
		// For example, a screen 1920 wide at x 0 and a window 800 wide give x 560. A window larger
		// than the screen gets a negative offset.
		window.setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
	}

	/**
	 * Places the window in the middle of the given parent, or of the screen if there is no parent.
	 */
	public static void centerFrameOnParent(final Window window, final Component parent) {
		// getLocationOnScreen throws for a component that is not showing.
		if (parent == null || !parent.isShowing()) {
			centerFrameOnScreen(window);
			return;
		}
		Rectangle p = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		Dimension size = window.getSize();
		int x = p.x + (p.width - size.width) / 2;
		int y = p.y + (p.height - size.height) / 2;
		// keep the window on the parent's screen
		Rectangle screen = parent.getGraphicsConfiguration().getBounds();
		// min is applied before max, so a window larger than the screen is placed at the screen's
		// left and top edges.
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
		window.setLocation(x, y);
	}

	/**
	 * @return the frame holding the component (the component itself if it is a frame), or
	 *         <code>null</code> if it is not in a frame.
	 */
	public static Frame getOwningFrame(final Component component) {
		Component c = component;
		while (c != null) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
			// Windows are followed to their owner, not their parent, so a dialog leads to the
			// frame that owns it.
			c = c instanceof Window ? ((Window) c).getOwner() : c.getParent();
		}
		return null;
	}

	/**
	 * @return the JFrame holding the component, or <code>null</code> if it is not in a JFrame.
	 */
	public static JFrame getOwningJFrame(final Component component) {
		Frame frame = getOwningFrame(component);
		return frame instanceof JFrame ? (JFrame) frame : null;
	}

	/**
	 * Clears the table's selection when the user clicks into the table, or into the viewport
	 * holding it, where there is no row.
	 */
	public static void enableOutsideClickDeselection(final JTable table) {
		final MouseAdapter deselector = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Component source = e.getComponent();
				// Clicks on a row keep the table's normal handling. Clicks below the last row come
				// from the viewport.
				if (source == table && table.rowAtPoint(e.getPoint()) >= 0) {
					return;
				}
				if (table.isEditing()) {
					// Editing is stopped first; clearing the selection alone would leave the
					// editor open.
					table.getCellEditor().stopCellEditing();
				}
				table.clearSelection();
			}
		};
		table.addMouseListener(deselector);
		// The viewport exists only once the table is put into a scroll pane, so the listener
		// attaches when the parent changes. The contains check keeps it from being added twice
		// when the table is re-added.
		table.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && table.getParent() instanceof JViewport) {
				JViewport viewport = (JViewport) table.getParent();
				if (!Arrays.asList(viewport.getMouseListeners()).contains(deselector)) {
					viewport.addMouseListener(deselector);
				}
			}
		});
	}

	/**
	 * Gives the component a smaller font, as the small size variant of a look and feel does.
	 */
	public static void small(final JComponent component) {
		Font font = component.getFont();
		if (font != null) {
			// For example, 14 pt becomes 12 pt.
			component.setFont(font.deriveFont(font.getSize2D() * 0.857f));
		}
	}

	/**
	 * Lets the platform's close shortcut (Ctrl+W, Cmd+W on macOS) close the frame as its close box
	 * does.
	 */
	public static void addCloseMenu(final JFrame frame) {
		// The frame reacts to WINDOW_CLOSING through its default close operation, as it does for
		// the close box.
		bindCloseKey(frame, () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Lets the platform's close shortcut (Ctrl+W, Cmd+W on macOS) close the frame: the window
	 * listeners learn that it is closing, then it is disposed or, if <code>dispose</code> is
	 * false, only hidden so that it can be shown again.
	 */
	public static void addCloseMenu(final JFrame frame, final boolean dispose) {
		bindCloseKey(frame, () -> {
			// The listeners hear of the close first. The frame is then disposed or hidden,
			// whatever its default close operation is.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			if (dispose) {
				frame.dispose();
			} else {
				frame.setVisible(false);
			}
		});
	}

	private static void bindCloseKey(final JFrame frame, final Runnable close) {
		// Toolkit throws HeadlessException when headless, so Ctrl is used there.
		int mask = GraphicsEnvironment.isHeadless() ? KeyEvent.CTRL_DOWN_MASK
				: Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		JRootPane root = frame.getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes the key work whichever component of the frame has the
		// focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, mask), "closeWindow");
		root.getActionMap().put("closeWindow", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				close.run();
			}
		});
	}

	/**
	 * Lets the user reorder the rows of a table with a {@link DefaultTableModel} by dragging them.
	 */
	public static void makeRowsDraggable(final JTable table) {
		makeRowsDraggable(table, null);
	}

	/**
	 * Lets the user reorder the rows of a table with a {@link DefaultTableModel} by dragging them;
	 * the listener (may be <code>null</code>) learns of each move after the rows were moved.
	 */
	public static void makeRowsDraggable(final JTable table, final TableReorderListener listener) {
		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new RowTransferHandler(table, listener));
	}

	private static class RowTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;
		private final DataFlavor rowsFlavor = new DataFlavor(int[].class, "Table rows");
		private final JTable table;
		private final TableReorderListener listener;

		RowTransferHandler(JTable table, TableReorderListener listener) {
			this.table = table;
			this.listener = listener;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				// These become model indices because the model's rows are moved, and view indices
				// differ while the table is sorted or filtered.
				rows[i] = table.convertRowIndexToModel(rows[i]);
			}
			return new Transferable() {
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { rowsFlavor };
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return rowsFlavor.equals(flavor);
				}

				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor)) {
						throw new UnsupportedFlavorException(flavor);
					}
					// Returns the indices taken when the drag began; later selection changes do
					// not alter them.
					return rows;
				}
			};
		}

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		public boolean canImport(TransferSupport support) {
			// Accepts only drops onto this same table.
			return support.getComponent() == table && support.isDrop() && support.isDataFlavorSupported(rowsFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			int[] rows;
			try {
				rows = (int[]) support.getTransferable().getTransferData(rowsFlavor);
			} catch (Exception e) {
				return false;
			}
			int toIndex = ((JTable.DropLocation) support.getDropLocation()).getRow();
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			int[] sorted = rows.clone();
			// moveRows needs ascending rows; sorting a clone leaves the transferable's array
			// unchanged.
			Arrays.sort(sorted);
			int first = moveRows(model, sorted, toIndex);
			// Selects the moved block: first 2 with 3 rows selects 2 to 4.
			table.getSelectionModel().setSelectionInterval(first, first + sorted.length - 1);
			if (listener != null) {
				listener.tableEntriesReordered(sorted, first, table);
			}
			return true;
		}
	}

	/**
	 * Moves rows of the model, keeping their order, to one block in front of the row that was at
	 * <code>toIndex</code> (at the end if <code>toIndex</code> is beyond the last row).
	 *
	 * @param rows the rows to move, ascending
	 * @return the index of the first moved row after the move
	 */
	static int moveRows(final DefaultTableModel model, final int[] rows, final int toIndex) {
		// A negative index, or one past the row count, moves the rows to the end.
		int target = toIndex < 0 || toIndex > model.getRowCount() ? model.getRowCount() : toIndex;
		int insertAt = target;
		// rows above the target each shift the following ones up by one when moved down
		int movedDown = 0;
		// Worked example: rows A B C D E F, moving rows [1,3] to 5. B goes to 4, giving A C D E B
		// F. D, now at 2, goes to 4, giving A C E B D F. The method returns 5 - 2 = 3.
		for (int row : rows) {
			if (row < target) {
				int from = row - movedDown;
				// Removing the row first moves the target up by one, hence insertAt - 1.
				model.moveRow(from, from, insertAt - 1);
				movedDown++;
			} else {
				// A row at or after the target keeps its index until moved, since only rows before
				// it have shifted. Each one goes right after the block already placed.
				model.moveRow(row, row, insertAt);
				insertAt++;
			}
		}
		// The rows moved down end just above the target, which has moved up by movedDown.
		return target - movedDown;
	}

	/**
	 * Sets the boolean cell in a column of all selected rows of a table, e.g. for "Select" and
	 * "Deselect" entries of a popup menu.
	 */
	public static class RowCheckboxSelector implements ActionListener {
		private final JTable table;
		private final int column;
		private final boolean value;

		public RowCheckboxSelector(final JTable table, final int column, final boolean value) {
			this.table = table;
			this.column = column;
			this.value = value;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (table.isEditing()) {
				// The open editor's value is committed first, so it cannot later overwrite the
				// value set here.
				table.getCellEditor().stopCellEditing();
			}
			for (int row : table.getSelectedRows()) {
				// row and column are view indices, as JTable.setValueAt takes them.
				table.setValueAt(Boolean.valueOf(value), row, column);
			}
		}
	}

	/**
	 * Stops the table from drawing the focus border around the selected cell, for the renderers
	 * installed so far.
	 */
	public static void hideSelectionCellBorder(final JTable table) {
		for (Class<?> type : new Class<?>[] { Object.class, Number.class, Double.class, Float.class, Boolean.class,
				javax.swing.Icon.class, javax.swing.ImageIcon.class, java.util.Date.class }) {
			final TableCellRenderer renderer = table.getDefaultRenderer(type);
			if (renderer != null) {
				// The original renderer is called with hasFocus false, so it never draws the focus
				// border.
				table.setDefaultRenderer(type, (t, value, isSelected, hasFocus, row, column) -> renderer
						.getTableCellRendererComponent(t, value, isSelected, false, row, column));
			}
		}
	}

	/**
	 * Hides the grid lines between the cells of a table.
	 */
	public static void hideTableGrid(final JTable table) {
		table.setShowGrid(false);
		// Zero spacing leaves no gap where the grid lines were.
		table.setIntercellSpacing(new Dimension(0, 0));
	}

	/**
	 * Shows the popup menu when the platform's popup trigger happens on the component.
	 */
	public static void addPopup(final Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Some platforms trigger popups on press and others on release, so both events are
				// checked.
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Turns on anti-aliased text drawing.
	 */
	public static void enableFontSmoothing(final Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Turns on anti-aliased drawing of shapes and text.
	 */
	public static void enableAntiAliasing(final Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		enableFontSmoothing(g);
	}

	/**
	 * Sets the font of the slider and of the labels of its label table.
	 */
	public static void setFontForJSlider(final Font font, final JSlider slider) {
		slider.setFont(font);
		@SuppressWarnings("rawtypes")
		Dictionary labels = slider.getLabelTable();
		if (labels != null) {
			Enumeration<?> e = labels.elements();
			while (e.hasMoreElements()) {
				Object label = e.nextElement();
				if (label instanceof JComponent) {
					((JComponent) label).setFont(font);
					((JComponent) label).setSize(((JComponent) label).getPreferredSize());
				}
			}
		}
	}

	/**
	 * Lets Tab and Shift+Tab move the focus out of a text component again instead of being typed
	 * into it.
	 */
	public static void resetTabBehavior(final JTextComponent component) {
		// null lets the component inherit the default traversal keys again.
		component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}

	/**
	 * @return the lines of the component's text, each trimmed (empty lines are kept as empty
	 *         strings).
	 */
	public static List<String> getLines(final JTextComponent component) {
		List<String> lines = new ArrayList<>();
		// Splits at \r\n, \n or \r. split drops trailing empty strings, so empty lines at the end
		// are lost; an empty text gives one empty string.
		for (String line : component.getText().split("\\r?\\n|\\r")) {
			lines.add(line.trim());
		}
		return lines;
	}

	/**
	 * @return the menu of the menu bar with the given text, or <code>null</code>.
	 */
	public static JMenu findMenu(final JMenuBar menuBar, final String text) {
		if (menuBar == null) {
			return null;
		}
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			// A menu without text never matches.
			if (menu != null && text.equals(menu.getText())) {
				return menu;
			}
		}
		return null;
	}

	/**
	 * Expands (or collapses) all nodes of the tree.
	 */
	public static void expandAll(final JTree tree, final boolean expand) {
		Object root = tree.getModel().getRoot();
		if (root != null) {
			expandAll(tree, new TreePath(root), expand);
		}
	}

	private static void expandAll(JTree tree, TreePath path, boolean expand) {
		Object node = path.getLastPathComponent();
		// Children are handled before their node. When collapsing, the inner nodes are already
		// closed when their parent is reopened.
		int n = tree.getModel().getChildCount(node);
		for (int i = 0; i < n; i++) {
			expandAll(tree, path.pathByAddingChild(tree.getModel().getChild(node, i)), expand);
		}
		if (expand) {
			tree.expandPath(path);
		} else if (path.getParentPath() != null || tree.isRootVisible()) {
			tree.collapsePath(path);
		}
	}

	/**
	 * Expands (or collapses) only the root node of the tree, showing its children.
	 */
	public static void expandRootOnly(final JTree tree, final boolean expand) {
		Object root = tree.getModel().getRoot();
		if (root == null) {
			return;
		}
		TreePath rootPath = new TreePath(root);
		int n = tree.getModel().getChildCount(root);
		for (int i = 0; i < n; i++) {
			Object child = tree.getModel().getChild(root, i);
			// Children that are not TreeNode cannot be asked if they are leaves, so they are
			// collapsed too. Only the root's direct children then show.
			if (!(child instanceof TreeNode) || !((TreeNode) child).isLeaf()) {
				expandAll(tree, rootPath.pathByAddingChild(child), false);
			}
		}
		if (expand) {
			tree.expandPath(rootPath);
		} else {
			tree.collapsePath(rootPath);
		}
	}
}
