/*
 * Provides a window for editing a shared CustomSymbols list. A one-column table lists the symbols,
 * and the right side edits the name, tinting flag and image of the row selected there. Table
 * selection feeds setSelectedSymbol, which stores the symbol in selectedSymbol and loads it into
 * the editors; the text field, checkbox, file drop and change button then write straight into that
 * symbol. Adding and removing go through the CustomSymbols object, and a list-change listener
 * mirrors each addition and removal into the table model and restores a selection.
 */
package com.welrania.via.tools.customsymbols;

import com.welrania.utils.collections.ObservableList;
import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.ImagePainter;

class CustomSymbolsDialog extends JFrame {
	private static final long serialVersionUID = 1L;

	private final ViaModel model;	
	private final CustomSymbols symbols;

	/**
	 * The symbol every editor writes into; null means nothing is selected, and setSelectedSymbol
	 * then disables or blanks the editors.
	 */
	private CustomSymbol selectedSymbol = null;

	private final JTable table;

	private final JTextField textField;

	private final JLabel lblName;
	private final JCheckBox ckbxTinting;
	private JButton btnAdd;
	private JButton btnRemove;
	private JButton btnChangeSymbol;

	private JXPanel imagePanel;

	private ImagePainter imagePainter = new ImagePainter();

	/**
	 * True only while the add button's call to addSymbol runs, so the list listener selects the
	 * new row for that addition and leaves the selection alone for changes at other times.
	 */
	private boolean selectAddedSymbol = false;

	public CustomSymbolsDialog(ViaModel model, CustomSymbols symbols) {
		this.model = model;

		this.symbols = symbols;

		// Sets a floor before pack, since a window's setSize never goes below its minimum size.
		setMinimumSize(new Dimension(500, 300));

		setTitle("Custom Symbols");
		SwingUtils.addCloseMenu(this);
		setIconImages(ViaResource.getWindowIcons());

		btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
		btnRemove = new JIconButton(DefaultViaIcons.MINUS_16);

		JScrollPane tablePane = new JScrollPane();

		lblName = new JLabel("Name");

		ckbxTinting = new JCheckBox("Support coloring the symbol");

		textField = new JTextField();
		textField.setColumns(10);

		JPanel symbolPanel = new JPanel();
		symbolPanel.setBorder(new TitledBorder(null, "Symbol", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		btnChangeSymbol = new JButton("Change Symbol\u2026");
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// The table column is held at 150 pixels wide with the add and remove buttons beneath it,
		// while the name field and the symbol panel take any extra width.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(tablePane, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblName)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(textField, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE))
						.addComponent(ckbxTinting)
						.addComponent(btnChangeSymbol)
						.addComponent(symbolPanel, GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
														.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
											)
										.addGroup(groupLayout.createSequentialGroup()
												.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
														.addComponent(lblName)
														.addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(ckbxTinting)
												.addComponent(symbolPanel, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(btnChangeSymbol)
										))
								.addContainerGap())
		);

		imagePanel = new JXPanel();
		GroupLayout gl_symbolPanel = new GroupLayout(symbolPanel);
		gl_symbolPanel.setHorizontalGroup(
				gl_symbolPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_symbolPanel.createSequentialGroup()
								.addComponent(imagePanel, GroupLayout.DEFAULT_SIZE, 314, Short.MAX_VALUE)
								.addContainerGap())
		);
		gl_symbolPanel.setVerticalGroup(
				gl_symbolPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_symbolPanel.createSequentialGroup()
								.addComponent(imagePanel, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
								.addContainerGap())
		);
		symbolPanel.setLayout(gl_symbolPanel);

		// One non-editable column whose cells hold the CustomSymbol objects themselves, drawn by
		// CustomSymbolCellRenderer, so a row's value is the symbol and not its name.
		CustomTableModel tableModel = new CustomTableModel(0, 1)
				.columnClasses(CustomSymbol.class)
				.columnNames("symbol")
				.editableColumns(false);
		table = new JTable(tableModel);
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.setTableHeader(null);
		table.setDefaultRenderer(CustomSymbol.class, new CustomSymbolCellRenderer());
		tablePane.setViewportView(table);
		getContentPane().setLayout(groupLayout);

		// Runs after the table and editors exist, because the listeners it registers refer to
		// them.
		initComponents();

		pack();
		// Raises the minimum to the packed size, so the window can't be shrunk below what the
		// layout needs.
		setMinimumSize(getSize());

		SwingUtils.centerFrameOnScreen(this);
		// Runs after centering, so any position or size restored under the key customSymbols
		// replaces the centered default.
		WindowPosition.loadWindowState("customSymbols", this);
	}

	private void initComponents() {
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int idx = table.getSelectedRow();
				if (idx >= 0) {
					CustomSymbol symbol = (CustomSymbol)table.getValueAt(idx, 0);
					setSelectedSymbol(symbol);
				} else {
					setSelectedSymbol(null);
				}
			}
		});
		// Starts with nothing selected, so the name field, label and change button begin disabled.
		setSelectedSymbol(null);

		textField.getDocument().addDocumentListener(new DocumentListener() {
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
			// Every text change, including those made by setText in setSelectedSymbol, is copied
			// into the selected symbol, and the table is repainted so the renderer shows the new
			// name at once.
			private void update() {
				if (selectedSymbol != null) {
					String newName = textField.getText();
					selectedSymbol.setName(newName);
					table.repaint();
				}
			}
		});

		// A checkbox fires action events on user clicks, not on setSelected, so loading a symbol's
		// flag into the checkbox doesn't write it back.
		ckbxTinting.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selectedSymbol != null) {
					selectedSymbol.setAllowTinting(ckbxTinting.isSelected());
					System.out.println(selectedSymbol.isAllowTinting());
				}
			}
		});
		
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CustomSymbol symbol = new CustomSymbol();
				selectAddedSymbol = true;
				symbols.addSymbol(symbol);
				selectAddedSymbol = false;
			}
		});

		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int idx = table.getSelectedRow();
				if (idx >= 0) {
					// The symbol is kept in a local and the editors are cleared first, so blanking
					// the name field no longer renames it; the table row then goes away through
					// the list listener.
					CustomSymbol selectedSymbol = CustomSymbolsDialog.this.selectedSymbol;
					setSelectedSymbol(null);
					symbols.removeSymbol(selectedSymbol);
				}
			}
		});

		// Existing symbols are copied in once; afterwards the listener keeps the model in step
		// with the list.
		final DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		for (CustomSymbol symbol : symbols.getAllSymbols()) {
			tableModel.addRow(new Object[] { symbol });
		}

		symbols.addChangeListener(new ObservableList.ListChangeListener<CustomSymbol>() {
			public void listChanged(ObservableList.ListChangeEvent<CustomSymbol> e) {
				// New symbols are appended at the end, which is why the selection below picks the
				// last row.
				for (CustomSymbol symbol : e.added) {
					tableModel.addRow(new Object[] { symbol });
				}

				if (!e.added.isEmpty() && selectAddedSymbol) {
					int rowCount = table.getRowCount();
					table.getSelectionModel().setSelectionInterval(rowCount - 1, rowCount - 1);
				}

				// Read before any removal, so a neighbouring row can be selected afterwards.
				int selectedRow = table.getSelectedRow();
				for (CustomSymbol symbol : e.removed) {
					for (int i = 0; i < tableModel.getRowCount(); i++) {
						// Rows are matched by identity, and only the first row holding a removed
						// symbol is taken out.
						if (tableModel.getValueAt(i, 0) == symbol) {
							tableModel.removeRow(i);
							break;
						}
					}
				}

				// Reselects the same index, which now holds the next symbol, or the one before
				// when the last row went away: with three rows and row 2 removed, 2 is not below
				// 2, so row 1 is selected.
				if (selectedRow < table.getRowCount()) {
					table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);					
				} else if (table.getRowCount() > 0) {
					table.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);					
				}
			}
		});

		imagePainter.setScaleToFit(true);
		imagePainter.setHorizontalAlignment(AbstractLayoutPainter.HorizontalAlignment.CENTER);
		imagePainter.setVerticalAlignment(AbstractLayoutPainter.VerticalAlignment.CENTER);
		imagePanel.setBackgroundPainter(imagePainter);

		new FileDrop(imagePanel, new FileDrop.Listener() {
			public void filesDropped(File[] files) {
				// Drops are ignored while nothing is selected; only the first file counts, and
				// only if its lowercased name ends in .png, .jpg, .jpeg or .gif, so Icon.PNG is
				// accepted.
				if (selectedSymbol != null && files != null && files.length > 0) {
					File f = files[0];
					// Locale.ROOT keeps the case mapping independent of the user's locale.
					String lcFilename = f.getName().toLowerCase(Locale.ROOT);
					if (lcFilename.endsWith(".png") || lcFilename.endsWith(".jpg") || lcFilename.endsWith(".jpeg") || lcFilename.endsWith(".gif")) {
						try {
							// On a read error the trace is printed and setImage is never reached,
							// so the symbol keeps its old image.
							byte[] bytes = Files.readAllBytes(f.toPath());
							selectedSymbol.setImage(bytes, f.getName());
							imagePainter.setImage(selectedSymbol.getImage());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});

		btnChangeSymbol.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button is enabled only while a symbol is selected, and the symbol is
				// captured at click time so the chosen file goes to it.
				CustomSymbol selectedSymbol = CustomSymbolsDialog.this.selectedSymbol;
				ViaFileChooser fileChooser = new ViaFileChooser();
				// The last folder used is stored in preferences under loadCustomSymbol and reused
				// only if it still exists.
				String dir = model.getPreferences().getRecentPath("loadCustomSymbol");
				if (dir != null && new File(dir).exists()) {
					fileChooser.setInitialDirectory(new File(dir));
				}
				fileChooser.addFileFilter("img", "Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif");
				File f = fileChooser.openFile();
				if (f != null) {
					// The folder is remembered before reading, so it is kept even if reading
					// fails.
					model.getPreferences().setRecentPath("loadCustomSymbol", f.getParent());
					try {
						byte[] bytes = Files.readAllBytes(f.toPath());
						selectedSymbol.setImage(bytes, f.getName());
						imagePainter.setImage(selectedSymbol.getImage());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Assigns the field before touching the editors, so the setText calls below reach the new
	 * symbol, or nothing, through the document listener instead of the previous one.
	 */
	private void setSelectedSymbol(CustomSymbol symbol) {
		this.selectedSymbol = symbol;

		textField.setEnabled(symbol != null);
		lblName.setEnabled(symbol != null);

		if (symbol != null) {
			textField.setText(symbol.getName());
			ckbxTinting.setSelected(symbol.isAllowTinting());
			btnChangeSymbol.setEnabled(true);
			imagePainter.setImage(symbol.getImage());
		} else {
			textField.setText("");
			ckbxTinting.setSelected(false);
			btnChangeSymbol.setEnabled(false);
		}
	}

}
