/*
 * Shows a colour cell as a swatch button and edits it through a modal colour chooser. Editing
 * starts only on a double click or a non-mouse event. The editor stores the cell's colour and
 * opens the dialog once the button is on screen. Choosing a colour stops editing with that colour
 * as the value, and cancelling the dialog cancels editing. Clicking the button while editing
 * reopens the dialog.
 */
package com.welrania.utils.swing.tables;

import com.welrania.utils.swing.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Edits a {@link Color} cell with a colour chooser dialog, opened by a double click (or by
 * starting to edit with the keyboard).
 */
public class ColorCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	private final boolean supportAlpha;
	private final SwatchButton button = new SwatchButton();
	private Color color = null;

	/**
	 * @param supportAlpha whether the user may choose transparent colours
	 */
	public ColorCellEditor(final boolean supportAlpha) {
		this.supportAlpha = supportAlpha;
		this.button.setBorderPainted(false);
		this.button.setContentAreaFilled(false);
		this.button.addActionListener(e -> chooseColor());
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		// Keyboard or other non-mouse events always start editing, and a null event does too
		// because it is no MouseEvent.
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.color = value instanceof Color ? (Color) value : Color.BLACK;
		// Deferred because the table places the button only after this returns, and the check in
		// chooseColor skips the dialog for a button not on screen.
		SwingUtilities.invokeLater(this::chooseColor);
		return this.button;
	}

	private void chooseColor() {
		if (!this.button.isShowing()) {
			return;
		}
		Color chosen = JColorChooser.showDialog(this.button, "Choose Color", this.color, this.supportAlpha);
		if (chosen == null) {
			cancelCellEditing();
		} else {
			this.color = chosen;
			stopCellEditing();
		}
	}

	@Override
	public Object getCellEditorValue() {
		return this.color;
	}

	private class SwatchButton extends JButton {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			if (ColorCellEditor.this.color != null) {
				// The insets of 3 and 2 pixels match the empty border of ColorCellRenderer, so the
				// swatch keeps its place when editing starts.
				Colors.paintSwatch(g, ColorCellEditor.this.color, 3, 2, getWidth() - 6, getHeight() - 4);
			}
		}
	}
}
