package com.welrania.via.gui;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.styles.GlobalStyles;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A dialog to edit the styles of the layer.
 * 
 * <p>
 * Contains a table like
 * <table>
 * <tr><th>Style</th><th>Document</th><th>Global</th></tr>
 * <tr><td>Color Me Red</td><td>true</td><td>false</td></tr>
 * </table>
 */
public class LayerStylesDialog extends EscapeDialog {
	private static final Logger log = LogManager.getLogger(LayerStylesDialog.class);

	private static final long serialVersionUID = 1L;

	private final AbstractLayer layer;
	private final GlobalStyles globalStyles;
	private final JTable table;
	private final JButton btnSystemDefault;
	private Group[] documentStylesTable = null;
	private Group[] globalStylesTable = null;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            The owner.
	 * @param layer
	 *            The layer to edit the styles of.
	 * @param globalStyles
	 *            The global styles. This is required to synchronize document styles with global styles.
	 */
	public LayerStylesDialog(final Frame owner, final AbstractLayer layer, final GlobalStyles globalStyles) {
		super(owner);

		this.layer = layer;
		this.globalStyles = globalStyles;

		setTitle("Layer Styles");

		final JButton btnOk = new JButton("OK");
		final JButton btnCancel = new JButton("Cancel");

		final JScrollPane scrollPane = new JScrollPane();

		btnSystemDefault = new JButton("Use System Default Style");

		final JLabel lblCustomStyles = new JLabel("Custom Styles:");

		final GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnSystemDefault)
							.addPreferredGap(ComponentPlacement.RELATED, 71, Short.MAX_VALUE)
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addComponent(lblCustomStyles))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblCustomStyles)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel)
						.addComponent(btnSystemDefault))
					.addContainerGap())
		);

		// Three columns: name, in document, in global; all three are editable so the user can
		// rename and move styles.
		final CustomTableModel model = new PreventDuplicatesTableModel(0, 3)
				.columnNames("Style", "Document", "Global")
				.columnClasses(String.class, Boolean.class, Boolean.class)
				.editableColumns(true, true, true);

		table = new JTable(model);
		table.setFillsViewportHeight(true);
		SwingUtils.enableOutsideClickDeselection(table);
		scrollPane.setViewportView(table);
		getContentPane().setLayout(groupLayout);

		setOkButton(btnOk);
		setCancelButton(btnCancel);

		setupComponents();

		pack();
	}

	@Override
	public void handleCancel() {
		setVisible(false);
	}

	@Override
	public void handleOk() {
		final CustomTableModel tableModel = (CustomTableModel) table.getModel();
		final int numRows = tableModel.getRowCount();

		for (int row = 0; row < numRows; ++row) {
			final boolean isDocument = (Boolean) tableModel.getValueAt(row, 1);
			final boolean isGlobal = (Boolean) tableModel.getValueAt(row, 2);
			// Both arrays were filled in setupComponents with the same row order as the table
			// model, so a row index here picks the original document and global style shown in
			// that row.
			final boolean wasDocument = this.documentStylesTable[row] != null;
			final boolean wasGlobal = this.globalStylesTable[row] != null;
			Group clone = null;

			// Current style at row of that name might have changed name, but
			// still be the same style

			final Group documentStyle = this.documentStylesTable[row];
			final Group globalStyle = this.globalStylesTable[row];

			// The copy is taken under the name now in the table, so a rename is applied by
			// replacing the stored style with a renamed clone instead of changing the old group in
			// place.
			if (isDocument || isGlobal) {
				// Copy the style under the name currently shown in the table
				clone = new Group((String) tableModel.getValueAt(row, 0));

				if (wasDocument) {
					// Previous style was in this document, so get from the element
					ConfigUtils.deepCopy(documentStyle, clone);
				} else if (wasGlobal) {
					// New style isn't in the document already, but it's in global.
					ConfigUtils.deepCopy(globalStyle, clone);
				} else {
					// Shouldn't really happen
					log.warn(
							"Style is neither assigned to layer nor stored global. This was not expected. Aborting.");
					// Stops the whole loop, so rows after this one are not applied; rows already
					// handled keep their changes.
					break;
				}
			}

			// Delete/Add Styles and rename
			if (isDocument && !wasDocument) {
				// Style added to document, add style
				layer.getStylesManager().add(clone);
			}

			if (!isDocument && wasDocument) {
				// Style removed from document, remove style
				layer.getStylesManager().remove(documentStyle);
			}

			// Any edit may have happened (name or flags), so the old document style is replaced by
			// the clone instead of being compared.
			if (isDocument && wasDocument) {
				// Style already in document AND still in document, remove AND add, we don't know
				// what happened
				layer.getStylesManager().remove(documentStyle);
				layer.getStylesManager().add(clone);
			}

			if (isGlobal && !wasGlobal) {
				// New Style has been added to the global configuration, save it
				globalStyles.addGlobalStyle(layer.getClass(), clone);
			}

			if (!isGlobal && wasGlobal) {
				// Style has been removed from the global configuration, remove it
				globalStyles.removeGlobalStyle(layer.getClass(), globalStyle);
			}

			// As for document styles, the old global entry is always replaced by the clone, which
			// also carries a changed name over.
			if (isGlobal && wasGlobal) {
				// Style already in global configuration AND still in global configuration, remove AND
				// add, we don't know what happened
				globalStyles.removeGlobalStyle(layer.getClass(), globalStyle);
				globalStyles.addGlobalStyle(layer.getClass(), clone);
			}
		}

		setVisible(false);
	}

	private void setupComponents() {
		btnSystemDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final int choice = JExplanationDialog.show(null,
						"Use System Default Style",
						"Do you want to remove the custom default style?",
						"The default style for layers will be reset to use the application provided default style.",
						"Use System",
						"Cancel",
						null);
				// A result of 1 is the first button, the "Use System" choice.
				if (choice == 1) {
					LayerStylesDialog.this.globalStyles.useSystemDefaultStyle(
							((StylesLayer) LayerStylesDialog.this.layer).getClass());
				}
			}
		});

		final CustomTableModel tableModel = (CustomTableModel) table.getModel();

		final Group globals = this.globalStyles.getGlobalStyles(this.layer.getClass());
		final StylesManager styles = this.layer.getStylesManager();

		// Upper bound on rows: a style that is both in the document and global takes one row, so
		// the arrays may end with unused null slots; handleOk only reads up to the model's row
		// count.
		final int sum = globals.getAllElements().size() + styles.getStyles().size();
		this.documentStylesTable = new Group[sum];
		this.globalStylesTable = new Group[sum];

		int cnt = 0;
		for (final Group g : styles.getStyles()) {
			final Group globalStyle = (Group) globals.get(g.name);
			// Only counts as global when the global entry under the same name is equal, not just
			// present; otherwise the global one gets its own row in the second loop.
			final boolean isAlsoGlobal = g.equals(globalStyle);

			// Name might be changed later, only ticked checkbox values matter
			tableModel.addRow(new Object[] { g.name, true, isAlsoGlobal });
			this.documentStylesTable[cnt] = g;
			this.globalStylesTable[cnt] = isAlsoGlobal ? globalStyle : null;
			++cnt;
		}

		for (final Element e : globals.getAllElements()) {
			final Group globalStyle = (Group) e;

			// Skips global styles already paired with a document row, so each global style shows
			// up once.
			if (!CollectionUtils.arrayContains(this.globalStylesTable, globalStyle)) {
				// This Entry was not found in the Document styles, only in Global
				tableModel.addRow(new Object[] { globalStyle.name, false, true });
				this.documentStylesTable[cnt] = null;
				this.globalStylesTable[cnt] = globalStyle;
				++cnt;
			}
		}
	}

	/**
	 * A {@link CustomTableModel} that prevents its row values to be equal with other rows in
	 * column 0.
	 */
	private static class PreventDuplicatesTableModel extends CustomTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor.
		 * 
		 * @param rowCount
		 *            Amount of row.
		 * @param columnCount
		 *            Amount of columns. ONLY column 0 is checked for duplicates.
		 */
		public PreventDuplicatesTableModel(final int rowCount, final int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public void setValueAt(final Object aValue, final int row, final int column) {
			// Names of all other rows; the edited row is left out so setting a cell to its own
			// current name is accepted.
			final Set<String> names = new HashSet<String>();

			for (int i = 0; i < getRowCount(); ++i) {
				if (i != row) {
					names.add((String) getValueAt(i, 0));
				}
			}

			for (final String name : names) {
				// The check runs for every column, but only a String equal to another row's name
				// can match, so the Boolean columns are never rejected.
				if (name.equals(aValue)) {
					// Reject the value and keep the previous one
					JOptionPane.showMessageDialog(null,
							"Name is already in use. Please use another one.",
							"Cannot save new name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			super.setValueAt(aValue, row, column);
		}
	}
}
