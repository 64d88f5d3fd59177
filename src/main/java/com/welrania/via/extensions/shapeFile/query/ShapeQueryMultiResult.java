/*
 * Swing panel listing several found shapes in a two-column tree table, with one expandable row per
 * shape and its attributes as child rows. A colour button writes the chosen colour back to the
 * owning ShapeQueryResult. The table model wraps each Shape in a ResultShape snapshot built in the
 * constructor, and double-compatible values are shown as formatted strings. The arrow keys are
 * rebound: the table's own left and right bindings are cleared, and a key listener expands,
 * collapses, or moves the selection between a shape row and its attributes.
 */
package com.welrania.via.extensions.shapeFile.query;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.renderer.IconValue;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

/*
 * Handles query result of multiple shapes
 */
class ShapeQueryMultiResult extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;
	private final JXTreeTable table;

	ShapeQueryMultiResult(List<Shape> shapes, ShapeQueryResult sqr) {
		super();
		ColorButton btnColor = new ColorButton("Shape", sqr.getColor(), true);
		// A colour picked with the button goes straight to the query result, which repaints the
		// map.
		btnColor.addActionListener(e -> sqr.setColor(btnColor.getColor()));
		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally the scroll pane stretches across the panel while the button stays
		// right-aligned at a fixed width of 60; vertically the table's preferred height is 150,
		// capped at 300, with the button below it.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100,
								Short.MAX_VALUE)
						.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap(0, Short.MAX_VALUE)
						.addComponent(btnColor, GroupLayout.PREFERRED_SIZE,
								60, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup().addContainerGap()
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE,
								150, 300)
						.addComponent(btnColor).addContainerGap()));

		ShapesTreeTableModel tableModel = new ShapesTreeTableModel(shapes);
		this.table = new JXTreeTable(tableModel);
		this.table.setFillsViewportHeight(true);
		// Null icons remove the tree's folder and leaf glyphs, so rows show only text.
		this.table.setOpenIcon(IconValue.NULL_ICON);
		this.table.setClosedIcon(IconValue.NULL_ICON);
		this.table.setLeafIcon(IconValue.NULL_ICON);
		scrollPane.setViewportView(this.table);
		this.setLayout(groupLayout);
		this.setupComponents();
	}
	/*
	 * Setup tree table view for shape results
	 */
	private void setupComponents() {
		SwingUtils.enableOutsideClickDeselection(this.table);
		this.table.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent evt) {
				// do nothing
			}

			@Override
			public void keyReleased(KeyEvent evt) {
				// do nothing
			}

			// Right on an expanded row that has children selects the next row, which is its first
			// child; Right on a collapsed row expands it. Left collapses an expanded row; on a
			// child row it walks upward to the nearest expanded row, which is its parent shape.
			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
					if (ShapeQueryMultiResult.this.table.isExpanded(ShapeQueryMultiResult.this.table.getSelectedRow())) {
						if (ShapeQueryMultiResult.this.table.getTreeTableModel().getChildCount(ShapeQueryMultiResult.this.table.getPathForRow(
								ShapeQueryMultiResult.this.table.getSelectedRow()).getLastPathComponent()) > 0) {
							ShapeQueryMultiResult.this.table.getSelectionModel().setSelectionInterval(
									ShapeQueryMultiResult.this.table.getSelectedRow() + 1,
											ShapeQueryMultiResult.this.table.getSelectedRow() + 1);
						}
					} else {
						ShapeQueryMultiResult.this.table.expandRow(ShapeQueryMultiResult.this.table.getSelectedRow());
					}
				} else if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
					if (ShapeQueryMultiResult.this.table.isExpanded(ShapeQueryMultiResult.this.table.getSelectedRow())) {
						ShapeQueryMultiResult.this.table.collapseRow(ShapeQueryMultiResult.this.table.getSelectedRow());
					} else {
						// A parent path count above 1 means the parent is a shape row and not the
						// invisible root, so top-level shape rows do not jump.
						if (ShapeQueryMultiResult.this.table.getPathForRow(ShapeQueryMultiResult.this.table.getSelectedRow())
								.getParentPath().getPathCount() > 1) {
							for (int row = ShapeQueryMultiResult.this.table
									.getSelectedRow() - 1; row >= 0; row--) {
								if (ShapeQueryMultiResult.this.table.isExpanded(row)) {
									ShapeQueryMultiResult.this.table.getSelectionModel().setSelectionInterval(row,
											row);
									break;
								}
							}
						}
					}
				}
			}
		});
		// Clearing the table's default left and right actions means these keys act only through
		// the listener above and do not also move the column selection.
		this.table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "none");
		this.table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "none");
	}

	/*
	 * Table model for shape query results
	 */
	private static class ShapesTreeTableModel extends AbstractTreeTableModel {
		private final List<ResultShape> shapes = new ArrayList<ResultShape>();

		ShapesTreeTableModel(List<Shape> foundShapes) {
			// The root is a plain placeholder Object; any node that is not a ResultShape is
			// treated as the root in getChild and getChildCount.
			super(new Object());
			for (Shape shp : foundShapes) {
				// TODO: Shapes.ShapeType.Point should display only properties?
				// TODO: Shapes.ShapeType.MultiPoint lists points in 1st column?
				this.shapes.add(new ResultShape(shp));
			}
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "Attribute";
			}
			return "Value";
		}

		@Override
		public boolean isCellEditable(Object node, int column) {
			return false;
		}

		@Override
		public boolean isLeaf(Object node) {
			// Only attribute nodes are leaves, so each shape row can be expanded.
			return node instanceof ResultAttribute;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(Object node, int column) {
			if (node instanceof ResultShape) {
				ResultShape shp = (ResultShape) node;
				// TODO: show shape types here or for COL 0 as well?
				// TODO: show Shape name if exists in row 0?
				ResultAttribute attr = shp.attributes[0];
				if (column == 0) {
					return attr.name;
				}
				return attr.value;
			}
			if (node instanceof ResultAttribute) {
				ResultAttribute attr = (ResultAttribute) node;
				if (column == 0) {
					return attr.name;
				}
				return attr.value;
			}
			return null;
		}

		@Override
		public Object getChild(Object parent, int index) {
			if (parent instanceof ResultShape) {
				ResultShape shp = (ResultShape) parent;
				return shp.attributes[index];
			}
			return this.shapes.get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			if (parent instanceof ResultShape) {
				return ((ResultShape) parent).attributes.length;
			}
			return this.shapes.size();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			// Attributes report their stored position within their shape; every other child
			// reports 0.
			if (child instanceof ResultAttribute) {
				return ((ResultAttribute) child).index;
			}
			return 0;
		}

	}

	/*
	 * Tree node for a found shape
	 */
	private static class ResultShape {
		ResultAttribute[] attributes;

		ResultShape(Shape shp) {
			// Attributes are read once here; the count is the array length halved, so an odd
			// trailing element is ignored. For example {"NAME","Main","LEN",12.5} gives two nodes,
			// with 12.5 shown through DoubleUtils.format.
			Object[] attributes = shp.getAttributes();
			int size = attributes.length / 2;
			this.attributes = new ResultAttribute[size];
			for (int i = 0; i < size; i++) {
				// attributes are stored as name,value,name,value,...
				Object value = attributes[i * 2 + 1];
				if (DoubleUtils.isDoubleCompatible(value)) {
					this.attributes[i] = new ResultAttribute(
							(String) attributes[i * 2], DoubleUtils.format(DoubleUtils.asDouble(value)), i);
				} else {
					this.attributes[i] = new ResultAttribute(
							(String) attributes[i * 2], value, i);
				}
			}
		}

	}

	/*
	 * Attribute node in a tree node for a found shape
	 */
	private static class ResultAttribute {
		String name;
		Object value;
		int index;

		ResultAttribute(String name, Object value, int index) {
			this.name = name;
			this.value = value;
			this.index = index;
		}
	}
}
