/*
 * Modal dialog that previews a dataset's first lines and lets the user pick which columns to
 * import, their names, their Text or Number types, the X and Y columns, the encoding, and whether
 * the first line holds names. show() loads the preview and fills the table from the dataset's
 * stored settings when their names match a fresh guess, otherwise from guessSettings. It then
 * blocks until Import builds an ImportSettings or Cancel leaves null. Table rows 0 to 2 hold each
 * column's use flag, name and type, column 0 holds row labels, and preview lines start at row 4.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.tables.ComboBoxCellEditor;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.EncodingComboBox;
import com.welrania.via.utils.DataUtils;
import com.welrania.via.utils.XYAttributeFinder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class ImportDialog extends EscapeDialog {

    private static final long serialVersionUID = 1L;
    private final JTablePlus table;
    /**
     * Result handed back by show: set by Import, cleared by Cancel.
     */
    private ImportSettings settings = null;
    private JCheckBox chckbxFirstRowNames;
    private XyDataset dataset;
    private String[][] firstLines;
    /**
     * Chooser items mirror the name row in column order, so a selected index is also the attribute
     * index that Import uses.
     */
    private JComboBox xChooser;
    private JComboBox yChooser;
    private EncodingComboBox encodingChooser;

    ImportDialog(final ViaModel model) {
        setPreferredSize(new Dimension(750, 450));
        setModal(true);
        setTitle("Import XY Data");
        setIconImages(ViaResource.getWindowIcons());

        final JButton btnImport = new JButton("Import");
        final JButton btnCancel = new JButton("Cancel");
        final JButton btnSelectAll = new JButton("Select All Columns");
        final JButton btnDeselectAll = new JButton("Deselect All Columns");
        final JScrollPane scrollPane = new JScrollPane();
        chckbxFirstRowNames = new JCheckBox("First data row contains attribute names");
        // Toggling only re-lays the preview rows; the name and type rows are not recomputed.
        chckbxFirstRowNames.addActionListener(e -> reloadFirstLines());

        final JLabel lblXCol = new JLabel("X:");
        xChooser = new JComboBox();

        final JLabel lblY = new JLabel("Y:");
        yChooser = new JComboBox();

        final JLabel lblEncoding = new JLabel("Encoding:");
        encodingChooser = new EncodingComboBox(StandardCharsets.UTF_8);
        
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(btnSelectAll)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnDeselectAll))
                        .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
                            .addComponent(btnCancel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnImport))
                        .addComponent(chckbxFirstRowNames)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(lblXCol)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(xChooser, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(lblY)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(yChooser, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(lblEncoding)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(encodingChooser, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnSelectAll)
                        .addComponent(btnDeselectAll))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(chckbxFirstRowNames)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblXCol)
                        .addComponent(xChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblY)
                        .addComponent(yChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(lblEncoding)
                        .addComponent(encodingChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnCancel)
                        .addComponent(btnImport))
                    .addContainerGap())
        );

        this.table = new JTablePlus(new DefaultTableModel() {
            
        	private static final long serialVersionUID = 1L;

            // Only the use, name and type rows are editable, and never in the label column; the
            // empty row 3 and the preview rows are read-only.
            public boolean isCellEditable(int row, int column) {
            	return row < 3 && column > 0; 
            }
        }) {

            private static final long serialVersionUID = 1L;
            private final String[] columnTypes = new String[] { "Text", "Number" };
            private final ComboBoxCellEditor cbEditor = new ComboBoxCellEditor(columnTypes);

            // Row 0 draws checkboxes, and row 2 draws plain text with a Text/Number combo box as
            // its editor; the name row and the preview keep the defaults.
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
            	
            	if (row == 0 && column > 0) {
            		return getDefaultRenderer(Boolean.class);
            	}
            	else if (row == 2 && column > 0) {
            		return getDefaultRenderer(String.class);
            	}
            	return super.getCellRenderer(row, column);
            }
            
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
            	
            	if (row == 0 && column > 0) {
            		return getDefaultEditor(Boolean.class);
            	}
            	else if (row == 2 && column > 0) {
            		return cbEditor;
            	}
            	
            	return super.getCellEditor(row, column);
            }

        };
        table.setSelectAllForEdit(true);
        table.setFillsViewportHeight(true);
        scrollPane.setViewportView(table);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        btnSelectAll.addActionListener(new CheckboxSetter(table, true));
        btnDeselectAll.addActionListener(new CheckboxSetter(table, false));
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // Keeps the X and Y choosers in step with the name row: a change in name cell
                // column c replaces chooser item c-1 and restores the previous selection index.
                // When show() writes names left to right into empty choosers, each index equals
                // the current item count, so nothing is removed and items are appended in order;
                // e.g. column 1 becomes item 0. Events for other rows are ignored.
                final int row = e.getFirstRow();
                int col = e.getColumn();
                if (row == 1 && col > 0) {
                    String value = (String) table.getValueAt(row, col);
                    col--;
                    
                    int idx = xChooser.getSelectedIndex();
                    if (col < xChooser.getItemCount()) {
                    	xChooser.removeItemAt(col);
                    }
                    xChooser.insertItemAt(value, col);
                    xChooser.setSelectedIndex(idx);
                    
                    idx = yChooser.getSelectedIndex();
                    if (col < yChooser.getItemCount()) {
                    	yChooser.removeItemAt(col);
                    }
                    yChooser.insertItemAt(value, col);
                    yChooser.setSelectedIndex(idx);
                }
            }

        });

        getContentPane().setLayout(groupLayout);

        // The frame's close control is ignored, leaving Import and Cancel to hide the dialog and
        // decide what show returns.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getRootPane().setDefaultButton(btnImport);
        setCancelButton(btnCancel);

        
        btnCancel.addActionListener(e -> {
        	// Clearing settings makes show return null and also discards any result left from an
        	// earlier Import.
        	settings = null;
        	setVisible(false);
        });

        // The preview is re-read with the new charset and redrawn; names and types already in the
        // table stay as they are.
        encodingChooser.addActionListener(e -> {
        	reloadFirstLinesFromDataset();
            reloadFirstLines();
        });

        btnImport.addActionListener(e -> {
        	int xCol = xChooser.getSelectedIndex();
        	int yCol = yChooser.getSelectedIndex();
        	
            int nOfAttributes = table.getColumnCount()-1;
            
            boolean[] selected = new boolean[nOfAttributes];
            String[] attributeNames = new String[nOfAttributes];
            boolean[] isNumeric = new boolean[nOfAttributes];
            
            for (int i = 0; i < nOfAttributes; ++i) {
            	// The X and Y columns are always imported, even when their use box is unchecked.
            	// The Boolean cast relies on row 0 holding only Boolean values, as written by show
            	// and CheckboxSetter.
            	selected[i] = ((Boolean) table.getValueAt(0, i+1)) || (i == xCol) || (i == yCol);
            	attributeNames[i] = (String) table.getValueAt(1, i+1);
            	// Any type other than the exact text Number is treated as text.
            	isNumeric[i] = "Number".equals(table.getValueAt(2, i+1));
            }
            
            boolean firstLineHeader = chckbxFirstRowNames.isSelected();
            
            settings = new ImportSettings(firstLineHeader, selected, attributeNames, xCol, yCol, isNumeric, encodingChooser.getSelectedCharset());
            setVisible(false);
        });
        
    }

    

    ImportSettings show(XyDataset dataset) {
        this.dataset = dataset;
        reloadFirstLinesFromDataset();

        ImportSettings preset = dataset.settings;
        
        ImportSettings newPreset = guessSettings(firstLines);
        // If settings have been explicitly set for dataset and the column names are the same
        // then keep the settings for the dataset, else use the newly guessed settings.
        if (preset !=null && Arrays.equals(preset.columnNames, newPreset.columnNames)) {
        	newPreset = preset;
        }

        final String[] firstLineParts = firstLines[0];

        DefaultTableModel model = (DefaultTableModel) table.getModel();
        
        int nOfAttributes = firstLineParts.length;
        model.setColumnCount(nOfAttributes+1);
        // Cutting back to the three settings rows drops any old preview rows before
        // reloadFirstLines appends new ones.
        model.setRowCount(3); // selected, attribute name, attribute type
        
        // setSelected fires no action event, so the preview is not redrawn here; the explicit
        // reloadFirstLines call below does that once all rows are set.
        chckbxFirstRowNames.setSelected(newPreset.firstLineHeader);
        encodingChooser.setSelectedCharset(newPreset.charset);
        
        // Blank headers and uniform widths for all columns
        for (int i = 0; i <= nOfAttributes; ++i) {
            // Column headers carry no text; the row labels sit in column 0.
            table.getColumnModel().getColumn(i).setHeaderValue(" ");
            table.getColumnModel().getColumn(i).setPreferredWidth(100);
        }

        model.setValueAt("Use", 0, 0);
        for (int i = 0; i < nOfAttributes; ++i) {
        	// Values go in as Boolean, so row 0 renders as checkboxes and Import's Boolean cast
        	// holds.
        	model.setValueAt(newPreset.selected[i], 0, i+1);
        }
        
        model.setValueAt("Name", 1, 0);
        for (int i = 0; i < nOfAttributes; ++i) {
            // Each name written here passes through the table listener, which is what fills the X
            // and Y choosers.
            model.setValueAt(newPreset.columnNames[i], 1, i+1);
        }

        model.setValueAt("Type", 2, 0);
        for (int i = 0; i < nOfAttributes; ++i) {
            model.setValueAt(newPreset.isNumeric[i]?"Number":"Text", 2, i+1);
        }
        
        reloadFirstLines();
        
        // guessSettings gives -1 when no X or Y name is recognised; clamping selects the first
        // column instead.
        xChooser.setSelectedIndex(Math.max(0, newPreset.xColumn));
        yChooser.setSelectedIndex(Math.max(0, newPreset.yColumn));

        pack();
        // The dialog is modal, so this blocks until Import or Cancel hides it.
        setVisible(true);

        return settings;
    }

    public static ImportSettings guessSettings(String[][] firstLines) {
        final boolean firstLineHeaders = !containsNumbers(firstLines[0]);
        final int nOfAttributes = firstLines[0].length;
        final int start = firstLineHeaders ? 1 : 0;
        final int nOfLines = firstLines.length - start;
        final String[] names = new String[nOfAttributes];
        
        if (firstLineHeaders) {
            System.arraycopy(firstLines[0], 0, names, 0, nOfAttributes);
        } else {
            for (int i=0; i < nOfAttributes ; ++i) {
                names[i] = "Col_"+(i+1);
            }
        }

        String[][] transposed = new String[nOfAttributes][nOfLines];
        for (int i = 0; i < nOfLines; ++i) {
            int max = Math.min(nOfAttributes, firstLines[i+start].length);
            for (int j = 0; j < max; ++j) {
                transposed[j][i] = firstLines[i+start][j];
            }
        }

        final boolean[] isNumeric = new boolean[nOfAttributes];
        final boolean[] selected = new boolean[nOfAttributes];
        
        int xColumn = -1;
        int yColumn = -1;
        
        Map<String, Integer> numericNameIdxs = new LinkedHashMap<>();
        for (int i = 0; i < nOfAttributes; ++i) {
            // With only a header line there are no data values, so every column comes out as Text;
            // every column starts selected.
            isNumeric[i] = onlyNumbers(transposed[i]);
            selected[i] = true;

            if (isNumeric[i]) {
                // Keys are lower-cased with Locale.ROOT, so the result does not depend on the
                // default locale. If two numeric columns share a lower-cased name, the later index
                // replaces the earlier one.
                numericNameIdxs.put(names[i].toLowerCase(Locale.ROOT), i);
            }
        }
        
        XYAttributeFinder xyFinder = new XYAttributeFinder(numericNameIdxs.keySet());
        String xName = xyFinder.getXAttributeName();
        String yName = xyFinder.getYAttributeName();

        // Maps the chosen names back to column indexes; a name that is not found leaves its index
        // at -1.
        for (Map.Entry<String, Integer> e : numericNameIdxs.entrySet()) {
            if (e.getKey().equals(xName)) xColumn = e.getValue();
            if (e.getKey().equals(yName)) yColumn = e.getValue();
        }
        
        return new ImportSettings(firstLineHeaders, selected, names, xColumn, yColumn, isNumeric, StandardCharsets.UTF_8);
    }

    /**
     * Returns true as soon as one field parses as a time or number; an empty array gives false.
     */
    private static boolean containsNumbers(String[] parts) {
        for (String p : parts) {
            try {
                DataUtils.parseTimeOrDouble(p);
                return true;
            } catch (NumberFormatException ignore) {

            }
        }
        return false;
    }

    /**
     * Null and empty fields are skipped, one unparseable field gives false, and there must be at
     * least one parsed value, e.g. {"3", ""} is numeric but {"3", "x"} and {"", null} are not.
     */
    private static boolean onlyNumbers(String[] values) {
    	boolean hasValidValue = false;
    	
        for (String p : values) {
        	if (p != null && !p.isEmpty()) {
	        	try {
	                DataUtils.parseTimeOrDouble(p);
	                hasValidValue = true;
	            } catch (NumberFormatException ignore) {
	            	return false;
	            }
        	}
        }
        return hasValidValue;
    }

    /**
     * Reads with the charset currently chosen, from the dataset set by show.
     */
    private void reloadFirstLinesFromDataset() {
        firstLines = dataset.getFirstLines(encodingChooser.getSelectedCharset());
    }
    
    private void reloadFirstLines() {
        final String[] parts = firstLines[0];
        
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        
        int nOfAttributes = parts.length;
        int nOfLines = firstLines.length;

        int offset = chckbxFirstRowNames.isSelected() ? 1 : 0;
        model.setRowCount(4+nOfLines-offset);
        
        for (int i = 0; i < nOfLines-offset; ++i) {
            String[] lineParts = firstLines[i+offset];
            int max = Math.min(nOfAttributes, lineParts.length);
            
            model.setValueAt(Integer.toString(i+1), i+4, 0);
            for (int j = 0; j < max; ++j) {
                model.setValueAt(lineParts[j], i+4, j+1);
            }
        }
    }

    /**
     * Backs Select All and Deselect All by writing the state into row 0 of every column except the
     * label column. The resulting model events concern row 0, so the name listener ignores them.
     */
    private static class CheckboxSetter implements ActionListener {

        private final boolean state;
        private final JTable table;

        public CheckboxSetter(JTable table, boolean state) {
            this.table = table;
            this.state = state;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int n = table.getColumnCount();
            for (int i = 1; i < n; ++i) {
                table.setValueAt(state, 0, i);
            }
        }
    }

    /**
     * Carries the user's choices. xColumn and yColumn are attribute indexes that do not count the
     * label column, and -1 means no column was recognised.
     */
    static class ImportSettings {
        final boolean firstLineHeader;
        final String[] columnNames;
        final int xColumn;
        final int yColumn;
        final Charset charset;
		final boolean selected[];
		final boolean isNumeric[];
		
        ImportSettings(boolean firstLineHeader,
						boolean selected[],
						String columnNames[],
						int xColumn, int yColumn,
						boolean isNumeric[],
						Charset charset) {
            this.firstLineHeader = firstLineHeader;
			this.selected = selected;
			this.columnNames = columnNames;
            this.xColumn = xColumn;
            this.yColumn = yColumn;
            this.isNumeric = isNumeric;
            this.charset = charset;

            // Rename duplicate column names by appending a unique numeric suffix
            Set<String> allColumnNames = new HashSet<>();
            // Original names are collected first, so a generated name never takes a name that a
            // later column already has.
            Collections.addAll(allColumnNames, this.columnNames);
            
            Set<String> usedColumnNames = new HashSet<>();
            
            // The first occurrence keeps its name, and each later duplicate gets the lowest suffix
            // that clashes with neither a name already kept nor any original name. E.g. a, a, a_0
            // becomes a, a_1, a_0, because a_0 is an original name. The passed array is changed in
            // place.
            for (int i = 0; i < this.columnNames.length; ++i) {
            	String name = this.columnNames[i];
            	if (usedColumnNames.contains(name)) {
            		int c = 0;
            		do {
            			name = this.columnNames[i] + "_" + c;
            			++c;
            		} while (usedColumnNames.contains(name) || allColumnNames.contains(name));
            		
            		this.columnNames[i] = name;
            	}
            	
            	usedColumnNames.add(name);
            }
        }

    }

}
