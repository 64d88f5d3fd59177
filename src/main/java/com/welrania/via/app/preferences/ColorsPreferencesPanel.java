/*
 * Edits the user's custom colors in a two-column table and custom numeric color gradients in a
 * list with a side editor. Each change is mirrored into the CustomColors or ColorGradients object
 * found in the model registry, and the whole set is rewritten into the preferences' custom data
 * under "customColors" or "customGradients". The customColors and customMappings lists keep
 * entries in the same order as the table rows and list items. loadColors and loadGradients replay
 * stored entries through addColor and addGradient while isLoading suppresses saving. Gradients are
 * edited through one shared mapping: a selection copies the entry into it, and editor changes copy
 * it back.
 */
package com.welrania.via.app.preferences;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.CustomColors;
import com.welrania.utils.swing.colors.CustomColors.ColorEntry;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingCellRenderer;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingEditor;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Button;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ColorsPreferencesPanel extends javax.swing.JPanel implements PreferencePanel {
    private final Preferences prefs;
    private final ViaModel model;
    /**
     * Holds the registry's ColorEntry objects in table-row order, so index i is row i; the Delete
     * key handler and the table listener depend on this.
     */
    private final List<ColorEntry> customColors = new ArrayList<>();
    /**
     * Gradients in list order; saveGradients numbers the stored groups from this order.
     */
    private final List<NumericColorMapping> customMappings = new ArrayList<>();
    private final JLabel lblColors;
    private final CustomTableModel colorsTableModel;
    private final JTable colorsTable;
    private final JLabel lblGradients;
    private final DefaultListModel<NumericColorMapping> gradientsListModel;
    private final JList<NumericColorMapping> gradientsList;

    /**
     * True while stored entries are being replayed; both save methods then return at once, so a
     * load does not clear and rewrite the group it is reading.
     */
    private boolean isLoading = false;

    public ColorsPreferencesPanel(Preferences prefs, ViaModel model) {
        this.prefs = prefs;
        this.model = model;

        // Colors
        lblColors = new javax.swing.JLabel("Custom Colors");

        // Column 0 holds the Color, edited and drawn through the Color.class defaults set below;
        // column 1 holds the row's delete button.
        this.colorsTableModel = new CustomTableModel(0, 2)
                    .editableColumns(new boolean[]{true})
                    .columnNames(new String[]{"Color"})
                    .columnClasses(new Class[]{Color.class, Button.class});
        colorsTable = new javax.swing.JTable(colorsTableModel);
        // Without a header the table shows only the color rows.
        colorsTable.setTableHeader(null);

        javax.swing.JScrollPane colorsScrollPane = new javax.swing.JScrollPane(colorsTable);

        // Gradients
        lblGradients = new javax.swing.JLabel("Custom Gradients");

        this.gradientsListModel = new DefaultListModel<NumericColorMapping>();
        this.gradientsList = new javax.swing.JList<>(gradientsListModel);
        gradientsList.setCellRenderer(new NumericColorMappingCellRenderer());

        javax.swing.JScrollPane gradientsScrollPane = new javax.swing.JScrollPane(gradientsList);

        javax.swing.JButton addColorButton = new javax.swing.JButton("Add Color");
        javax.swing.JButton addGradientButton = new javax.swing.JButton("Add Gradient");

        // The editor gets a fresh, empty ColorGradients rather than the registry's instance.
        ColorGradients emptyGradients = new ColorGradients();

        // Placeholder mapping that the gradient editor works on
        NumericColorMapping editorMapping = new NumericColorMapping();

        // The editor only ever works on editorMapping; changes reach a list entry through the
        // copies made in the selection and change listeners.
        NumericColorMappingEditor gradientsPanel = new NumericColorMappingEditor(editorMapping, true, emptyGradients);

        // Stays hidden until a gradient is selected.
        gradientsPanel.setVisible(false);

        // Colors label, table and Add Color button are stacked; below them, the gradient list and
        // its button sit on the left and the editor (at least 200 wide) sits on the right.
        javax.swing.GroupLayout groupLayout = new javax.swing.GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout
                .createSequentialGroup()
                .addContainerGap()
                .addGroup(
                        groupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(lblColors)
                                .addComponent(colorsScrollPane, 200, javax.swing.GroupLayout.PREFERRED_SIZE,
                                        Short.MAX_VALUE)
                                .addComponent(addColorButton, javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(lblGradients)
                                .addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup()
                                                .addComponent(gradientsScrollPane, 100, javax.swing.GroupLayout.PREFERRED_SIZE, 300)
                                                .addComponent(addGradientButton, javax.swing.GroupLayout.Alignment.LEADING))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(gradientsPanel, 200, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                Short.MAX_VALUE)))

                .addContainerGap());
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblColors)
                .addComponent(colorsScrollPane, 155, 155, 300)
                .addComponent(addColorButton)
                .addComponent(lblGradients)
                .addGroup(groupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(gradientsScrollPane, 175, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                .addComponent(addGradientButton))
                        .addComponent(gradientsPanel, 175, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
                .addContainerGap());
        setLayout(groupLayout);

        addColorButton.addActionListener(l -> {
            // New colors start gray; addColor registers, appends, selects and saves them.
            addColor(Color.GRAY);
        });

        // Keeps the delete-button column narrow.
        colorsTable.getColumnModel().getColumn(1).setMaxWidth(50);
        final ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
        colorsTable.getColumnModel().getColumn(1).setCellEditor(btnRenderer);
        colorsTable.getColumnModel().getColumn(1).setCellRenderer(btnRenderer);
        colorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        colorsTable.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Delete
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    int selectedRow = colorsTable.getSelectedRow();
                    if (selectedRow < 0) {
                        return;
                    }
                    // The same index is removed from the table and from customColors, which is
                    // only correct because both share order; the entry is then dropped from the
                    // registry and preferences are rewritten.
                    colorsTableModel.removeRow(selectedRow);

                    ColorEntry entry = customColors.remove(selectedRow);
                    // This local shadows the field and names the registry object, not the panel's
                    // list.
                    CustomColors customColors = model.registry().find(CustomColors.class);
                    customColors.remove(entry);

                    saveColors();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {}
        });

        colorsTable.setDefaultRenderer(Color.class, new ColorCellRenderer());
        colorsTable.setDefaultEditor(Color.class, new ColorCellEditor(false));

        colorsTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only value edits are handled; the size check skips any row with no matching
                // entry.
                if (e.getType() == TableModelEvent.UPDATE) {
                    int row = e.getFirstRow();
                    if (row < customColors.size()) {
                        ColorEntry entry = customColors.get(row);
                        Color color = (Color)colorsTableModel.getValueAt(row, 0);
                        // The registry entry is changed in place, then the full list is saved
                        // again.
                        entry.change(color);
                        saveColors();
                    }
                }
            }
        });

        addGradientButton.addActionListener(l -> {
            NumericColorMapping gradient = new NumericColorMapping();
            // A new gradient gets four stops at values 1.0 to 4.0, each with an opaque ARGB color.
            gradient.addColor(1.0, 0xFFFF0000);
            gradient.addColor(2.0, 0xFFFF8800);
            gradient.addColor(3.0, 0xFFFFFF00);
            gradient.addColor(4.0, 0xFFFFFFFF);
            addGradient(gradient);
        });

        // Whenever a new color mapping is selected from the list
        // - Load into edit-panel and make visible
        gradientsList.addListSelectionListener(l -> {
            // Null when the selection is cleared, for example after the selected gradient is
            // deleted.
            NumericColorMapping selected = gradientsList.getSelectedValue();
            if (selected == null) {
                gradientsPanel.setVisible(false);
            } else {
                // Load data from selected entry into edit mapping
                NumericColorMapping.copy(selected, editorMapping);

                // Update edit-panel
                gradientsPanel.setColorMapping(editorMapping);
                gradientsPanel.setVisible(true);
            }
        });
        gradientsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        gradientsList.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Delete
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // The gradient is removed from the list model, the panel's list and the
                    // registry, then the remaining ones are saved.
                    NumericColorMapping gradient = gradientsList.getSelectedValue();
                    gradientsListModel.removeElement(gradient);
                    customMappings.remove(gradient);

                    ColorGradients gradients = model.registry().find(ColorGradients.class);
                    gradients.remove(gradient);

                    saveGradients();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        // Whenever a color mapping is changed
        // - update selected list-entry with data
        // - force update of list (for graphical repaint)
        gradientsPanel.addChangeListener(l -> {
            NumericColorMapping selected = gradientsList.getSelectedValue();
            if (selected != null) {
                // The list, customMappings and the registry hold this same object (see
                // addGradient), so one copy updates all three.
                NumericColorMapping.copy(gradientsPanel.getColorMapping(), selected);
                // The list model was not told of the change, so it is repainted to show the new
                // colors.
                gradientsList.repaint();

                saveGradients();
            }
        });
    }

    @Override
    public String getPreferenceName() {
        return "Colors";
    }

    @Override
    public Icon getPreferenceIcon() {
        // This panel supplies no icon.
        return null;
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public void update() {}

    private void addColor(Color color) {
        CustomColors custColors = model.registry().find(CustomColors.class);

        // The registry creates the entry; the same object goes into customColors and is captured
        // by this row's delete button.
        final ColorEntry entry = custColors.add(color);
        customColors.add(entry);

        JButton btnDelete = new JIconButton(DefaultViaIcons.X_16);
        // The click ends the table's active cell edit, waits 500 ms on a separate thread, then
        // runs deleteColor on the event thread.
        btnDelete.addActionListener(e -> new Thread(() -> {
                colorsTable.getCellEditor().stopCellEditing();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                SwingUtilities.invokeLater(() -> {
                    deleteColor(entry);
                });
            }).start());
        btnDelete.setToolTipText("Delete this color");

        // The count read before addRow is the new row's index: with 3 rows, the new row is 3 and
        // becomes selected.
        int rowCount = colorsTableModel.getRowCount();
        colorsTableModel.addRow(new Object[] {color, btnDelete});
        colorsTable.getSelectionModel().setSelectionInterval(rowCount, rowCount);
        saveColors();
    }

    private void deleteColor(ColorEntry entry) {
        // The row is found by scanning; deleteColor only rewrites preferences and does not report
        // whether a row was found.
        int n = colorsTableModel.getRowCount();
        for (int row = 0;row < n;row++) {
            // Rows and entries share the same order, so the row is found by the entry's own
            // position in customColors. Another entry holding the same Color does not match.
            if (customColors.get(row) == entry) {
                colorsTableModel.removeRow(row);
                break;
            }
        }

        // Removal from customColors happens after the scan so indices still line up with rows
        // during the search.
        customColors.remove(entry);
        CustomColors customColors = model.registry().find(CustomColors.class);
        customColors.remove(entry);

        saveColors();
    }

    private void addGradient(NumericColorMapping gradient) {
        customMappings.add(gradient);
        ColorGradients gradients = model.registry().find(ColorGradients.class);
        gradients.add(gradient);

        gradientsListModel.addElement(gradient);
        gradientsList.setSelectedValue(gradient, true);

        saveGradients();
    }

    private void saveGradients() {
        if (isLoading) return;
        // The group is created on first save, then cleared and rebuilt every time so deleted
        // gradients disappear.
        Group prefsData = prefs.getCustomData().get("customGradients");
        if (prefsData == null) {
            prefsData = prefs.getCustomData().addGroup("customGradients");
        }
        prefsData.clear();

        // Because the counter is incremented first, gradient groups are named from "1": two
        // gradients give "1" and "2".
        int counter = 0;
        for (NumericColorMapping gradient : customMappings) {
            counter++;
            Group gradientGroup = prefsData.addGroup(Integer.toString(counter));
            ConfigUtils.storeColorRamp(gradientGroup, gradient);
        }
    }

    private void saveColors() {
        if (isLoading) return;
        Group prefsData = prefs.getCustomData().get("customColors");
        if (prefsData == null) {
            prefsData = prefs.getCustomData().addGroup("customColors");
        }
        // Rebuilt from scratch so deleted colors are not kept.
        prefsData.clear();

        int counter = 0;
        for (ColorEntry entry : customColors) {
            // Colors are stored as int params named from "0": three colors give "0", "1" and "2".
            prefsData.addParam(Integer.toString(counter), ColorUtils.color2int(entry.getColor()));
            counter++;
        }
    }

    /**
     * Replays each stored Param through addColor in the order getAllElements returns them; param
     * names are ignored and other element types are skipped. Entries still reach the registry and
     * table, and only saving is suppressed.
     */
    public void loadColors() {
        Group prefsData = prefs.getCustomData().get("customColors");
        if (prefsData == null) return;

        isLoading = true;
        for (Element element : prefsData.getAllElements()) {
            if (element instanceof Param) {
                Param param = (Param)element;
                // The value is parsed as a decimal int and turned back into a Color, the reverse
                // of color2int in saveColors.
                addColor(ColorUtils.int2color(Integer.parseInt(param.value)));
            }
        }
        isLoading = false;
    }

    /**
     * Works like loadColors for Group elements, each read as one color ramp. Since addGradient
     * selects each gradient it adds, the last one loaded ends up selected and shown in the editor.
     */
    public void loadGradients() {
        Group prefsData = prefs.getCustomData().get("customGradients");
        if (prefsData == null) return;

        isLoading = true;
        for (Element element : prefsData.getAllElements()) {
            if (element instanceof Group) {
                Group gradientGroup = (Group)element;
                NumericColorMapping gradient = new NumericColorMapping();
                ConfigUtils.loadColorRamp(gradientGroup, gradient);
                addGradient(gradient);
            }
        }
        isLoading = false;
    }
}
