/*
 * Edits a working copy of a numeric color mapping in a modal dialog: a value/color table, a
 * histogram of the data values, and controls that compute new break values and recolor them from a
 * gradient. The constructor copies the incoming mapping into colorMapping, builds the components,
 * starts a loader thread that collects weighted data values, and then wires listeners in
 * setupComponents. Table edits flow back into the mapping through tableToColorRamp. Create,
 * gradient selection and the reverse toggle rewrite the mapping and then refresh the table through
 * updateTable, whose isUpdating flag makes those refreshes skip tableToColorRamp. getColorMapping
 * hands out the working copy only after OK.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.DataUtils;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;
import it.unimi.dsi.fastutil.doubles.Double2DoubleOpenHashMap;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * Dialog for editing numeric color mapping values.
 */
public final class NumericColorMappingValuesDialog
    extends EscapeDialog
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(NumericColorMappingValuesDialog.class);
    /**
     * Set by updateTable while it rewrites the rows, so that tableToColorRamp ignores the model
     * events fired by each row removal and insertion; without it the mapping would be rebuilt from
     * a half-filled table.
     */
    private volatile boolean isUpdating = false;
    /**
     * Set only in handleOk; getColorMapping returns null unless it is true.
     */
    private boolean isOk = false;
    private JTable table;

    /**
     * The working mapping the dialog edits. The histogram component is built with this same
     * instance, so any change here shows after a histogram repaint.
     */
    private final NumericColorMapping colorMapping = new NumericColorMapping();
    private final HistogramComponent histoPanel;

    private JTextField txtMin;
    private JTextField txtMax;
    private JCheckBox chckbxCustomBoundaryValues;
    private JLabel lblMin;
    private JLabel lblMax;
    private JSpinner classesCount;
    private JComboBox methodChooser;
    private JComboBox colorsChooser;
    private JCheckBox chckbxInterpolateColors;
    // for displaying busy status
    private JXBusyLabel busyIndicator;
    private JButton btnCreate;
    private JCheckBox chckbxReverseGradients;
    /**
     * Draws the gradient items of colorsChooser; its reverse flag follows the Reverse Gradients
     * checkbox.
     */
    private NumericColorMappingCellRenderer gradientRenderer;

    /**
     * Sets up components, layout, etc.
     */
    private void setupComponents (final ColorGradients gradients)
    {
        // The min/max labels and fields are enabled only while custom boundaries are checked. The
        // constructor creates them disabled to match the checkbox's initial unchecked state.
        chckbxCustomBoundaryValues.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                lblMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
                lblMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
                txtMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
                txtMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
            }
        });
        // Interpolation is written straight into the mapping and only the histogram is repainted,
        // since the table's values and colors do not change.
        chckbxInterpolateColors.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                colorMapping.setInterpolating(chckbxInterpolateColors.isSelected());
                histoPanel.repaint();
            }
        });
        // Create computes classes + 1 break values between min and max with the chosen method. It
        // samples the current mapping's colors at those values and keeps any NaN color. It then
        // replaces all entries, applies the selected gradient and refreshes the views.
        btnCreate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                // The spinner model limits this to 1..20, so newValues has between 2 and 21 slots.
                final int classes = (Integer) classesCount.getValue();
                final int method = methodChooser.getSelectedIndex();
                final double[] newValues = new double[classes + 1];

                final Histogram histogram = histoPanel.getHistogram();

                // The bounds default to the histogram's range. Each custom field overrides its
                // bound independently, and text that fails to parse silently keeps the histogram
                // bound.
                double min = histogram.getMinimum();
                double max = histogram.getMaximum();
                if (chckbxCustomBoundaryValues.isSelected()) {
                    try {
                        min = DataUtils.parseTimeOrDouble(txtMin.getText());
                    } catch (NumberFormatException e2) {}
                    try {
                        max = DataUtils.parseTimeOrDouble(txtMax.getText());
                    } catch (NumberFormatException e2) {}
                }

                // The indices follow the addItem order in the constructor: 0 Linear, 1 Quantiles,
                // 2 Logarithmic; reordering those items changes which case runs.
                switch(method) {
                case 1: {
                    // With weights, breaks split the summed weight of the in-range values.
                    // Otherwise they split the index range of the plain values array, whose front
                    // and back scans assume ascending order.
                    Double2DoubleMap weightedValues = histogram.getWeightedValues();
                    if (weightedValues != null) {

                        // Figure out the range.
                        List<double[]> validEntries = new ArrayList<double[]>();
                        final double finalMin = min;
                        final double finalMax = max;
                        // Only values inside [min, max], both ends included, take part in the
                        // quantiles.
                        weightedValues.forEach((value, weight) -> {
                            if (value >= finalMin && value <= finalMax)
                                validEntries.add(new double[] {
                                    value,
                                    weight
                                });
                        });
                        // Sort the entries by value.
                        validEntries.sort((o1, o2) -> Double.compare(o1[0], o2[0]));

                        // Sum the weights.
                        final double[] sumWeight = {
                            0.0
                        };
                        validEntries.forEach((o) -> {
                            sumWeight[0] += o[1];
                        });

                        // Compute the steps.
                        final double steps = sumWeight[0] / classes;

                        // Find the values.
                        int nextStepIndex = 0;
                        // The first target is 0, so the first in-range value always becomes break
                        // 0. Example: values 1, 2, 3, 4 with weight 1 each and 2 classes give
                        // steps 2 and targets 0, 2, 4. That yields break 0 = 1, break 1 = 3 (seen
                        // weight 2), and the fill loop sets break 2 = 4. With no in-range values
                        // the sum is 0, nothing is filled, and all breaks stay 0.0.
                        double nextWeight = nextStepIndex * steps;
                        double weight = 0;
                        for (final double[] de : validEntries) {
                            // A break is taken at the first value whose preceding cumulative
                            // weight reaches the target, so one heavy value can satisfy only one
                            // break.
                            if (weight >= nextWeight) {
                                newValues[nextStepIndex] = de[0];
                                ++nextStepIndex;
                                nextWeight = nextStepIndex * steps;
                                // Stops once all classes + 1 slots are filled.
                                if (nextStepIndex == newValues.length)
                                    break;
                            }
                            // Weight is added after the test, so the test compares the weight of
                            // the values strictly below the current one.
                            weight += de[1];
                        }
                        // The last break (and any the weights did not reach) is the largest
                        // in-range value, as without weights.
                        for (int i = nextStepIndex; i < newValues.length && !validEntries.isEmpty(); i++)
                            newValues[i] = validEntries.get(validEntries.size() - 1)[0];
                    } else {
                        // Index-based quantiles. Example: 11 values all in range and 5 classes
                        // give minIdx 0, maxIdx 10 and steps 2.0, so the breaks come from indices
                        // 0, 2, 4, 6, 8, 10. A fractional step is rounded up by ceil.
                        double[] values = histogram.getValues();
                        // Find the min/max value indices.
                        int minIdx = 0;
                        // If no value meets a bound, the index keeps its default, so the range
                        // falls back to the first or last element.
                        int maxIdx = values.length - 1;
                        for (int i = 0; i < values.length; ++i) {
                            if (values[i] >= min) {
                                minIdx = i;
                                break;
                            }
                        }
                        for (int i = values.length - 1; i >= 0; --i) {
                            if (values[i] <= max) {
                                maxIdx = i;
                                break;
                            }
                        }

                        double steps = (maxIdx - minIdx) / (double) classes;
                        for (int i = 0; i <= classes; i++) {
                            newValues[i] = values[minIdx + (int) Math.ceil(i * steps)];
                        }
                    }

                    break;
                }
                case 2: {
                    // Logarithmic breaks form a geometric series from a to b, with the lower bound
                    // raised to 0.00001 so that log(a) and b / a stay defined for zero or negative
                    // minimums.
                    double a = min;
                    if (a < 0.00001)
                        a = 0.00001;
                    double b = max;
                    double c = classes;
                    double d = Math.log(b / a) / c;
                    // x is the ratio between neighbouring breaks and y = log(a) / log(x), so x^y =
                    // a and x^(y + i) = a * x^i. Example: a = 1, b = 1000, 3 classes give x = 10,
                    // y = 0 and breaks 1, 10, 100, 1000. The float casts round x and y, so the end
                    // breaks match a and b only approximately.
                    double x = (float) Math.pow(b / a, 1 / c);
                    double y = (float) (Math.log(a) / d);
                    for (int i = 0; i <= classes; i++) {
                        newValues[i] = Math.pow(x, y + i);
                    }
                    break;
                }
                default: {
                    // Equal spacing: min 0, max 10 and 5 classes give 0, 2, 4, 6, 8, 10.
                    double steps = (max - min) / classes;
                    for (int i = 0; i <= classes; i++) {
                        newValues[i] = min + steps * i;
                    }
                }
                }

                // assign new colors
                final int[] newColors = new int[classes + 1];
                // Colors are sampled from the old mapping before removeAllEntries below; clearing
                // first would leave nothing to sample.
                for (int i = 0; i <= classes; i++) {
                    newColors[i] = colorMapping.getColor(newValues[i]);
                }
                // The color of the first NaN entry, if any, is carried over to the rebuilt
                // mapping.
                Optional<Integer> nanColor = Optional.empty();
                // check for NaN
                for (ListIterator<NumericColorMapping.Entry> iter =
                    colorMapping.getEntries().listIterator(); iter.hasNext(); ) {
                    final NumericColorMapping.Entry entry = iter.next();
                    if (Double.isNaN(entry.value)) {
                        nanColor = Optional.of(entry.argb);
                        break;
                    }
                }
                colorMapping.removeAllEntries();
                for (int i = 0; i <= classes; i++) {
                    colorMapping.addColor(newValues[i], newColors[i]);
                }
                if (nanColor.isPresent()) {
                    colorMapping.addColor(Double.NaN, nanColor.get());
                }
                // With a gradient selected, reassignColors replaces the sampled colors; with
                // Custom, it only adds a NaN entry if the data needs one.
                reassignColors();
                histoPanel.repaint();
                // Runs last so the table shows the final mapping, including any NaN entry.
                updateTable();
            }
        });
        // Fills the table from the copied mapping before the model listener below is attached.
        updateTable();
        // Each model change rebuilds the mapping from all rows; changes fired by updateTable are
        // skipped inside tableToColorRamp. Only an edit in the color column switches the chooser
        // to Custom, because value edits keep the gradient's colors.
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged (TableModelEvent e)
            {
                tableToColorRamp();
                if (e.getColumn() == 1) {
                    // our color ramp is considered custom now
                    colorsChooser.setSelectedIndex(0);
                }
                histoPanel.repaint();
            }

        });

        // Index 0 holds the string "Custom" and every later item is a NumericColorMapping;
        // reassignColors relies on this when it casts any item above index 0.
        gradientRenderer = new NumericColorMappingCellRenderer();
        colorsChooser.setRenderer(gradientRenderer);
        colorsChooser.addItem("Custom");
        for (final NumericColorMapping mapping : gradients.getColorMappings()) {
            colorsChooser.addItem(mapping);
        }
        // Picking a gradient recolors the existing breaks and leaves their values unchanged.
        colorsChooser.addActionListener((e) -> {
            reassignColors();
            updateTable();
            histoPanel.repaint();
        });

        // The renderer starts out matching the checkbox's state.
        gradientRenderer.setReverseGradient(chckbxReverseGradients.isSelected());
        chckbxReverseGradients.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                gradientRenderer.setReverseGradient(chckbxReverseGradients.isSelected());
                colorsChooser.repaint();
                reassignColors();
                histoPanel.repaint();
                updateTable();
            }
        });
    }

    /**
     * Creates the dialog.
     * 
     * @param parent
     *            the parent dialog
     * @param colorRamp
     *            the color ramp to be edited
     * @param enumerator
     *            the NumericValueEnumerator to fetch data values from
     */
    public NumericColorMappingValuesDialog (Dialog parent, final NumericColorMapping colorRamp,
            final NumericValueEnumerator enumerator, boolean supportAlpha,
            final ColorGradients gradients)
    {
        // Modal: showing the dialog blocks the caller until it is hidden by OK or Cancel.
        super(parent, true);
        // initialise with the colors we have on entry
        colorMapping.removeAllEntries();
        NumericColorMapping.copy(colorRamp, colorMapping);
        JButton btnOk = new JButton("OK");
        JButton btnCancel = new JButton("Cancel");
        busyIndicator = new JXBusyLabel(new Dimension(16, 16));
        // The histogram shares the working mapping, so it draws the current colors without being
        // handed updates.
        histoPanel = new HistogramComponent(colorMapping);
        // Two editable columns, values as Double and colors as Object; tableToColorRamp and
        // updateTable both depend on this column order.
        CustomTableModel model
            = new CustomTableModel(0, 2)
                .columnClasses(new Class<?>[]
                {
                 Double.class, Object.class
                }).editableColumns(new boolean[]
                {
                 true, true
                })
                .columnNames(new String[]
                {
                 "Value", "Color"
                });
        // The loader started next runs on its own thread while construction continues; its values
        // reach the histogram later, on the event thread.
        table = (new JTablePlus(model))
            .setSelectAllForEdit(true);

        // load data values from enumerator
        new Thread(new MyLoader(histoPanel, enumerator, busyIndicator), "NumericValueIterator").start();

        JScrollPane scrollPane = new JScrollPane();

        JPanel classifyPanel = new JPanel();
        classifyPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Classify", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));

        JPanel colorsPanel = new JPanel();
        colorsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Colors", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        // Histogram and table share the top row, the classify and colors panels sit below them,
        // and the busy indicator and buttons fill the bottom row.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED, 399, Short.MAX_VALUE)
                            .addComponent(btnCancel)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnOk))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                                .addComponent(classifyPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                                .addComponent(colorsPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)))).addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                    .addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(colorsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(classifyPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnOk)
                    .addComponent(btnCancel)
                    .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));

        // Items are added later in setupComponents, after the gradient renderer is installed.
        colorsChooser = new JComboBox();

        // Starts from the copied mapping's interpolation setting.
        chckbxInterpolateColors = new JCheckBox("Interpolate", colorMapping.isInterpolating());

        chckbxReverseGradients = new JCheckBox("Reverse Gradients");
        GroupLayout gl_colorsPanel = new GroupLayout(colorsPanel);
        gl_colorsPanel.setHorizontalGroup(
            gl_colorsPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_colorsPanel.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(gl_colorsPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(chckbxInterpolateColors)
                        .addComponent(colorsChooser, Alignment.TRAILING, 0, 176, Short.MAX_VALUE)
                        .addComponent(chckbxReverseGradients))
                    .addContainerGap()));
        gl_colorsPanel.setVerticalGroup(
            gl_colorsPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_colorsPanel.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(colorsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chckbxInterpolateColors)
                    .addComponent(chckbxReverseGradients)
                    .addContainerGap()));
        colorsPanel.setLayout(gl_colorsPanel);
        // The insertion order defines the method indices tested in the Create handler.
        methodChooser = new JComboBox();
        methodChooser.addItem("Linear");
        methodChooser.addItem("Quantiles");
        methodChooser.addItem("Logarithmic");
        JLabel lblNumberOfClasses = new JLabel("Number of classes:");
        // Default 5 classes, allowed range 1 to 20, step 1.
        classesCount = new JSpinner(new SpinnerNumberModel(5, 1, 20, 1));

        btnCreate = new JButton("Create");

        // The min/max controls below start disabled to match this unchecked box.
        chckbxCustomBoundaryValues = new JCheckBox("Custom boundary values");

        lblMin = new JLabel("min:");
        lblMin.setEnabled(false);

        txtMin = new JTextField();
        txtMin.setEnabled(false);
        txtMin.setColumns(5);

        lblMax = new JLabel("max:");
        lblMax.setEnabled(false);

        txtMax = new JTextField();
        txtMax.setEnabled(false);
        txtMax.setColumns(5);
        GroupLayout classifyLayout = new GroupLayout(classifyPanel);
        classifyLayout.setHorizontalGroup(
            classifyLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(classifyLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(classifyLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(classifyLayout.createSequentialGroup()
                            .addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(lblNumberOfClasses)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED, 41, Short.MAX_VALUE)
                            .addComponent(btnCreate))
                        .addGroup(classifyLayout.createSequentialGroup()
                            .addComponent(chckbxCustomBoundaryValues)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(lblMin)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(lblMax)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap()));
        classifyLayout.setVerticalGroup(
            classifyLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(classifyLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(classifyLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(methodChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblNumberOfClasses)
                        .addComponent(classesCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnCreate))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(classifyLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblMin)
                        .addComponent(txtMin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblMax)
                        .addComponent(txtMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(chckbxCustomBoundaryValues))
                    .addContainerGap()));
        classifyPanel.setLayout(classifyLayout);

        // Column 0 shows decimals; column 1 draws and edits Colors, with alpha support passed
        // through to the editor. tableToColorRamp casts column 1 values to Color, matching what
        // updateTable puts there.
        SwingUtils.enableOutsideClickDeselection(table);
        table.getColumnModel().getColumn(0).setHeaderValue("Value");
        table.getColumnModel().getColumn(1).setHeaderValue("Color");
        table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());
        table.getColumnModel().getColumn(1).setCellEditor(new ColorCellEditor(supportAlpha));
        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);
        setOkButton(btnOk);
        setCancelButton(btnCancel);

        // Must run after all fields above are assigned, because it dereferences them to attach
        // listeners and fill the table.
        setupComponents(gradients);

        pack();
    }

    /**
     * Re-assigns the colors so it matches the selected gradient.
     */
    private void reassignColors ()
    {
        // Index 0 is Custom, which keeps the user's colors.
        if (colorsChooser.getSelectedIndex() > 0) {
            final NumericColorMapping template = (NumericColorMapping) colorsChooser.getSelectedItem();
            // remove NaN first
            Optional<Integer> nanColor = Optional.empty();
            // A separate list is filtered so that NaN rows can be removed while iterating without
            // touching the mapping. Every NaN entry is dropped, and the color of the last one is
            // kept.
            final List<NumericColorMapping.Entry> entries = new ArrayList<>(colorMapping.getEntries());
            for (ListIterator<NumericColorMapping.Entry> iter = entries.listIterator(); iter.hasNext(); ) {
                final NumericColorMapping.Entry e = iter.next();
                if (Double.isNaN(e.value)) {
                    iter.remove();
                    nanColor = Optional.of(e.argb);
                }
            }
            // One gradient color is requested for each non-NaN entry, and the loop below reads
            // exactly that many, in entry order.
            final int steps = entries.size();
            // read from the UI state
            final int[] colors = ColorGradients.assignColors(template, steps, chckbxInterpolateColors.isSelected(),
                chckbxReverseGradients.isSelected());
            colorMapping.removeAllEntries();
            for (int i = 0; i < steps; ++i) {
                final NumericColorMapping.Entry e = entries.get(i);
                colorMapping.addColor(e.value, colors[i]);
            }
            // we only add NaN when the histogram contains it
            if (histoPanel.getHistogram().containsNaN())
                colorMapping.addColor(Double.NaN, nanColor.orElse(0xFF808080));
        } else {
            // For Custom, colors stay as they are and only a missing NaN entry is added.
            addNaNIfNeeded();
        }
    }

    /**
     * Copies the table contents to the current color ramp.
     */
    private void tableToColorRamp ()
    {
        if (isUpdating)
            return; // ignore any events triggered internally as a result of editing the color ramp

        // Rebuilds the mapping row by row in table order.
        colorMapping.removeAllEntries();
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; ++i) {
            Object value = table.getValueAt(i, 0);
            Color c = (Color) table.getValueAt(i, 1);
            // Double, Float and String values are accepted; a row holding anything else, such as
            // null, is skipped.
            if (value instanceof Double) {
                colorMapping.addColor((Double) value, ColorUtils.color2int(c));
            } else if (value instanceof Float) {
                colorMapping.addColor((Float) value, ColorUtils.color2int(c));
            } else if (value instanceof String) {
                // just in case ...
                colorMapping.addColor(Double.parseDouble((String) value), ColorUtils.color2int(c));
            }
        }
    }

    /**
     * Updates the table contents.
     */
    private synchronized void updateTable ()
    {
        // Clearing the model with setRowCount(0) and adding rows both fire model events; the flag
        // makes the table listener ignore them.
        isUpdating = true;
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        model.setRowCount(0);
        for (final NumericColorMapping.Entry e : colorMapping.getEntries())
            model.addRow(new Object[]
            {
             Double.valueOf(e.value), ColorUtils.int2color(e.argb)
            });
        isUpdating = false;
    }

    // <editor-fold defaultstate="collapsed" desc=" Event Handling ">
    public void handleOk ()
    {
        // isOk is set before hiding, so once the modal setVisible call returns to the caller,
        // getColorMapping already sees the result.
        isOk = true;
        this.setVisible(false);
    }

    public void handleCancel ()
    {
        this.setVisible(false);
    }

    // </editor-fold>
    /**
     * Returns the new color ramp.
     * 
     * @return the new color ramp, or <code>null</code> if cancelled.
     */
    public NumericColorMapping getColorMapping ()
    {
        // Returns the dialog's working instance itself, not a fresh copy.
        if (isOk)
            return colorMapping;
        return null;
    }

    private void addNaNIfNeeded ()
    {
        // Called from reassignColors and, once loading ends, from the loader on the event thread.
        // The table is refreshed only when a NaN entry is actually added.
        if (histoPanel.getHistogram().containsNaN()) {
            // add NaN only if it does not already exist
            boolean needsNaN = true;
            for (final NumericColorMapping.Entry e : colorMapping.getEntries()) {
                if (Double.isNaN(e.value)) {
                    needsNaN = false;
                    break;
                }
            }
            if (needsNaN) {
                colorMapping.addColor(Double.NaN, 0xFF808080);
                updateTable();
            }
        }
    }

    // Loads the values.
    private class MyLoader
        implements Runnable
    {
        /**
         * The loader keeps its own references to the histogram and busy label handed in by the
         * constructor.
         */
        private final HistogramComponent histogram;
        private final NumericValueEnumerator enumerator;
        private final JXBusyLabel busyIndicator;

        /**
         * Creates the loader.
         * 
         * @param histogram
         *            the histogram component to put the data in
         * @param enumerator
         *            the NumericValueEnumerator to fetch data values from
         */
        MyLoader (final HistogramComponent histogram, final NumericValueEnumerator enumerator,
                final JXBusyLabel busyIndicator)
        {
            this.histogram = histogram;
            this.enumerator = enumerator;
            this.busyIndicator = busyIndicator;
        }

        // Causes busy indicator to spin.
        // Loads all values.
        @Override
        public void run ()
        {
            busyIndicator.setBusy(true);
            busyIndicator.setVisible(true);

            // Maps each distinct data value to its total weight.
            Double2DoubleMap values = new Double2DoubleOpenHashMap();

            try {
                enumerator.listValues((value, weight) -> {
                    // Repeated values sum their weights: 3.0 reported with weights 1 and 2 ends as
                    // 3.0 -> 3.
                    values.merge(value, weight, (oldValue, value1) -> oldValue + value1);
                    return true;
                });
            } catch (Exception e) {
                // A failing enumerator is only logged; whatever values were merged before the
                // failure are still passed to the histogram.
                log.error("Exception while collecting values.", e);
            }

            // also hides the spinner
            busyIndicator.setVisible(false);
            busyIndicator.setBusy(false);
            // Runs on the event thread, and in this order so that the NaN check sees the newly
            // loaded data.
            SwingUtilities.invokeLater(() -> {
                histogram.setValues(values);

                // check for inclusion of NaN
                addNaNIfNeeded();
            });
        }
    }
}
