/*
 * Builds a window that lists the fancy-vehicle styles held by a FancyVehiclesTool in a one-column
 * table and edits the selected style. bind must be called before the user acts, because the
 * selection, add and remove handlers all read the tool it stores. Selecting a row loads that style
 * into the name field, spinners and sliders through setSelectedPainter, and each control's
 * listener writes edits straight back to the selected style. Row i of the table is treated as
 * style i of tool.getStyles(), so add and remove change the table model and the tool together to
 * keep the two aligned.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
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
import javax.swing.table.DefaultTableModel;

class SetupDialog extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until bind runs; the handlers that call tool.getStyles(), addPainter or
     * removePainter would fail on an earlier event.
     */
    private FancyVehiclesTool tool = null;

    private final JTable table;
    /**
     * The style the controls currently edit, or null when no row is selected; every change
     * listener does nothing while it is null.
     */
    private FancyVehiclePainter selectedPainter = null;

    private final JSpinner length;
    private final JSpinner headWidth;
    private final JSpinner tailWidth;
    private final JTextField textField;
    private final JLabel lblName;
    private final JLabel lblLength;
    private final JLabel lblHeadWidth;
    private final JLabel lblTailWidth;
    private JButton btnAdd;
    private JButton btnRemove;
    private JLabel lblFillTransparency;
    private JLabel lblLineTransparency;
    private JSlider fillSlider;
    private JSlider lineSlider;

    public SetupDialog() {
        setMinimumSize(new Dimension(500, 300));
        setTitle("Fancy Vehicle Styles");

        SwingUtils.addCloseMenu(this);

        btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
        btnRemove = new JIconButton(DefaultViaIcons.MINUS_16);

        JScrollPane tablePane = new JScrollPane();

        lblName = new JLabel("Name");

        textField = new JTextField();
        textField.setColumns(10);

        JPanel settingsPanel = new JPanel();

        // Main layout: the style list sits on the left at a fixed preferred width of 150, the name
        // row and settings panel fill the right and stretch, and the add and remove buttons sit in
        // a row underneath.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(tablePane, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                    .addComponent(lblName)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(textField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                                .addComponent(settingsPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(lblName)
                                .addComponent(textField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(settingsPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                        .addComponent(tablePane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );

        // Rows are never edited in place, so the only way to rename a style is the name field,
        // whose listener writes the new name into the selected cell.
        table = new JTable(new DefaultTableModel(0, 1) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        // Removing the header leaves a plain list of names, since the single column has no useful
        // title.
        table.setTableHeader(null);
        tablePane.setViewportView(table);

        lblLength = new JLabel("Length:");
        lblHeadWidth = new JLabel("Head width:");
        lblTailWidth = new JLabel("Tail width:");

        lblFillTransparency = new JLabel("Fill transparency:");

        lblLineTransparency = new JLabel("Line transparency:");
        // Length is a whole number from 1 to 50 starting at 20; the two widths are decimals from 0
        // to 100 in steps of 0.1, starting at 10 and 0.
        length = new JSpinner(new SpinnerNumberModel(20, 1, 50, 1));
        headWidth = new JSpinner(new SpinnerNumberModel(10.0, 0.0, 100.0, 0.1));
        tailWidth = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 100.0, 0.1));
        // Both opacity sliders span 0 to 255; fill starts fully opaque at 255 and line starts at
        // 0.
        fillSlider = new JSlider(0, 255, 255);
        lineSlider = new JSlider(0, 255, 0);
        // Settings panel layout: the five labels form one left column and the matching controls a
        // second column, with each label centred vertically on its control.
        GroupLayout gl_settingsPanel = new GroupLayout(settingsPanel);
        gl_settingsPanel.setHorizontalGroup(
        	gl_settingsPanel.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_settingsPanel.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.LEADING)
        				.addComponent(lblLength)
        				.addComponent(lblTailWidth)
        				.addComponent(lblHeadWidth)
        				.addComponent(lblFillTransparency)
        				.addComponent(lblLineTransparency))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.LEADING)
        				.addComponent(lineSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        				.addComponent(fillSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        				.addComponent(tailWidth, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        				.addGroup(gl_settingsPanel.createParallelGroup(Alignment.TRAILING, false)
        					.addComponent(length, Alignment.LEADING)
        					.addComponent(headWidth, Alignment.LEADING)))
        			.addContainerGap(1, Short.MAX_VALUE))
        );
        gl_settingsPanel.setVerticalGroup(
        	gl_settingsPanel.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_settingsPanel.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.CENTER)
        				.addComponent(lblLength)
        				.addComponent(length, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.CENTER)
        				.addComponent(lblHeadWidth)
        				.addComponent(headWidth, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.CENTER)
        				.addComponent(lblTailWidth)
        				.addComponent(tailWidth, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.CENTER)
        				.addComponent(fillSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        				.addComponent(lblFillTransparency))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_settingsPanel.createParallelGroup(Alignment.CENTER)
        				.addComponent(lineSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        				.addComponent(lblLineTransparency)))
        );
        settingsPanel.setLayout(gl_settingsPanel);
        getContentPane().setLayout(groupLayout);

        // Listeners are attached only after every component exists, because they refer to the
        // table, fields and sliders built above.
        initComponents();
    }

    private void initComponents() {
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The selected row index doubles as an index into tool.getStyles(); a value of -1
                // means nothing is selected and the editor is cleared.
                int idx = table.getSelectedRow();
                if (idx >= 0) {
                    setSelectedPainter(tool.getStyles().get(idx));
                } else {
                    setSelectedPainter(null);
                }
            }
        });

        // Starts with every editor disabled and reset, as no style is chosen yet; this call does
        // not touch tool, so it is fine before bind.
        setSelectedPainter(null);

        length.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (selectedPainter != null) {
                    // The length model holds Integer values, so the cast matches what the spinner
                    // stores.
                    selectedPainter.setLength(((Integer) length.getValue()).intValue());
                }
            }
        });

        headWidth.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (selectedPainter != null) {
                    // The width models hold Double values, converted down to float for the
                    // painter.
                    selectedPainter.setHeadWidth(((Double) headWidth.getValue()).floatValue());
                }
            }
        });

        tailWidth.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (selectedPainter != null) {
                    selectedPainter.setTailWidth(((Double) tailWidth.getValue()).floatValue());
                }
            }
        });

        fillSlider.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (selectedPainter != null) {
                    selectedPainter.setFillOpacity(fillSlider.getValue());
                }
            }
        });

        lineSlider.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (selectedPainter != null) {
                    selectedPainter.setLineOpacity(lineSlider.getValue());
                }
            }
        });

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

            // setText in setSelectedPainter also triggers these events, but by then
            // selectedPainter already points to the new style, so its own name is written back to
            // it.
            private void update() {
                if (selectedPainter != null) {
                    String newName = textField.getText();
                    selectedPainter.setName(newName);

                    // The selected cell is updated as the user types, keeping the list label in
                    // step with the style's name.
                    int idx = table.getSelectedRow();
                    if (idx >= 0) {
                        table.setValueAt(newName, idx, 0);
                    }
                }
            }
        });

        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new style is appended both as a table row and to the tool, in that order; it
                // is not selected automatically, so the editors keep showing the previous choice.
                FancyVehiclePainter painter = new FancyVehiclePainter("New Fancy Style");
                ((DefaultTableModel) table.getModel()).addRow(new Object[] {
                    painter.getIdentifier()
                });
                tool.addPainter(painter);
            }
        });

        btnRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no row selected the button does nothing.
                int idx = table.getSelectedRow();
                if (idx >= 0) {
                    // Clearing the edited style first means change events fired while the row
                    // disappears are ignored by the field listeners rather than written into the
                    // style being removed.
                    selectedPainter = null;
                    // The style is removed from the tool before the row is removed, so a selection
                    // event raised by removeRow already looks up indices in the shortened list.
                    final FancyVehiclePainter style = tool.getStyles().get(idx);
                    tool.removePainter(style);

                    ((DefaultTableModel) table.getModel()).removeRow(idx);
                    // Keeps a selection after deleting: with three rows, removing row 0 selects
                    // the new row 0 (the former second style); removing row 2 leaves two rows, so
                    // 2 is not below the count and row 1 is selected instead; removing the last
                    // remaining row selects nothing.
                    if (idx < table.getRowCount()) {
                        table.getSelectionModel().setSelectionInterval(idx, idx);
                    } else if (table.getRowCount() > 0) {
                        table.getSelectionModel().setSelectionInterval(idx-1, idx-1);
                    }
                }
            }
        });
    }

    /**
     * Switches which style the editors target and enables them only while one is chosen; it is
     * called by the selection listener and once during setup.
     */
    private void setSelectedPainter(FancyVehiclePainter painter) {
        selectedPainter = painter;
        // The opacity sliders are left out of this enable and disable group.
        textField.setEnabled(painter != null);
        length.setEnabled(painter != null);
        headWidth.setEnabled(painter != null);
        tailWidth.setEnabled(painter != null);
        lblName.setEnabled(painter != null);
        lblLength.setEnabled(painter != null);
        lblHeadWidth.setEnabled(painter != null);
        lblTailWidth.setEnabled(painter != null);
        lblFillTransparency.setEnabled(painter != null);
        lblLineTransparency.setEnabled(painter != null);

        // selectedPainter is set before the fields are filled, so the change events each setValue
        // fires are applied to this same style and write back the values it already has.
        if (painter != null) {
            textField.setText(painter.getIdentifier());
            length.setValue(painter.getLength());
            // Widths are widened to double so the spinner keeps holding Double values, which the
            // width listeners cast back without a class mismatch.
            headWidth.setValue((double) painter.getHeadWidth());
            tailWidth.setValue((double) painter.getTailWidth());
            fillSlider.setValue(painter.getFillOpacity());
            lineSlider.setValue(painter.getLineOpacity());
        } else {
            // These reset values are written while selectedPainter is null, so no style receives
            // them.
            textField.setText("");
            length.setValue(0);
            headWidth.setValue(0.0);
            tailWidth.setValue(0.0);
            fillSlider.setValue(255);
            lineSlider.setValue(0);
        }
    }

    /**
     * Attaches the dialog to a tool and fills the list; tool is stored first because the row
     * selection below fires the selection listener, which reads it.
     */
    public void bind(FancyVehiclesTool tool) {
        this.tool = tool;

        // Rows are added in the order getStyles returns them, which sets up the row-to-style index
        // match the handlers depend on.
        for (FancyVehiclePainter painter : tool.getStyles()) {
            ((DefaultTableModel) table.getModel()).addRow(new Object[] {
                painter.getIdentifier()
            });
        }
        // Selecting the first row, when there is one, loads that style into the editors through
        // the selection listener; an empty tool leaves the editors disabled.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }
}
