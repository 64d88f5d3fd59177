/*
 * Lets the user edit the numeric boundary values of an option mapping in a modal dialog, next to a
 * histogram of the data's values. The constructor copies the caller's entries into its own
 * optionMapping. It starts a background loader that sums the weights of each distinct value and
 * hands them to the histogram on the event thread. The table and optionMapping are kept in step
 * both ways: updateTable rewrites the rows from the mapping while isUpdating is set, and every
 * table edit rebuilds the mapping through tableToColorRamp. The Create button replaces all
 * boundaries with classes + 1 linear, index-spaced or logarithmic values over the histogram range
 * or custom bounds. getMapping hands back the working mapping only after OK.
 */
package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.editors.color.Histogram;
import com.welrania.via.gui.setupdialog.editors.color.HistogramComponent;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping.Entry;
import com.welrania.via.mapping.option.Option;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;
import it.unimi.dsi.fastutil.doubles.Double2DoubleOpenHashMap;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXBusyLabel;

public final class NumericOptionMappingValuesDialog<E> extends EscapeDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Set by updateTable while it clears and refills the rows, so tableToColorRamp ignores the
     * model events this causes; without it the first cleared row would wipe the mapping halfway
     * through the rewrite.
     */
    private volatile boolean isUpdating = false;
    /**
     * Set only in handleOk, so closing with Cancel or Escape leaves getMapping returning null.
     */
    private boolean isOk = false;
    /**
     * Option given to every boundary made by Create, to every row rebuilt from the table, and to
     * an added NaN entry.
     */
    private final Option<E> defaultOption;
    private JTable table;
    /**
     * The dialog only writes to this object, never to the mapping passed to the constructor, which
     * is read just once for its entries.
     */
    private final NumericOptionMapping<E> optionMapping = new NumericOptionMapping<>();
    private final HistogramComponent histoPanel;
    private JTextField txtMin;
    private JTextField txtMax;
    private JCheckBox chckbxCustomBoundaryValues;
    private JLabel lblMin;
    private JLabel lblMax;
    private JSpinner classesCount;
    private JComboBox<String> methodChooser;
    private JButton btnCreate;

    NumericOptionMappingValuesDialog(final Dialog parent, final NumericOptionMapping<E> mapping,
                                     final NumericValueEnumerator enumerator, final Option<E> defaultOption) {
        super(parent, true);
        this.defaultOption = defaultOption;
        setIconImages(ViaResource.getWindowIcons());

        // Cleared before the copy so the result holds exactly the caller's entries.
        optionMapping.removeAllMappings();
        for (final Entry<E> e : mapping.getEntries()) {
            optionMapping.addMapping(e.key, e.value);
        }

        final JButton btnOk = new JButton("OK");
        final JButton btnCancel = new JButton("Cancel");

        final JXBusyLabel busyIndicator = new JXBusyLabel(new Dimension(16, 16));

        final NumericColorMapping histogramColors = new NumericColorMapping();
        histogramColors.addColor(0, 0xFF000000);

        histoPanel = new HistogramComponent(histogramColors);

        // One editable Double column that starts with no rows; updateTable fills it from
        // optionMapping.
        final CustomTableModel model = new CustomTableModel(0, 1)
                .columnClasses(Double.class)
                .editableColumns(true)
                .columnNames("Value");
        table = new JTablePlus(model).setSelectAllForEdit(true);

        // Started before the layout is built; the loader hands its results to the event thread,
        // where addNaNIfNeeded runs after the table has been filled.
        new Thread(new MyLoader(histoPanel, enumerator, busyIndicator), "NumericValueIterator").start();

        final JScrollPane scrollPane = new JScrollPane();
        final JPanel classifyPanel = new JPanel();
        classifyPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED,
                null, null),
                "Classify", TitledBorder.LEADING,
                TitledBorder.TOP, null, new Color(0, 0, 0)));
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED, 495, Short.MAX_VALUE)
                                                .addComponent(btnCancel)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(btnOk))
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
                                                        .addComponent(classifyPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE))
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(histoPanel, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(classifyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(btnOk)
                                        .addComponent(btnCancel)
                                        .addComponent(busyIndicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        // The Create listener switches on the selected index, so the item order fixes the method:
        // 0 Linear, 1 Quantiles, 2 Logarithmic, and reordering the items changes which formula
        // runs.
        methodChooser = new JComboBox<>();
        methodChooser.addItem("Linear");
        methodChooser.addItem("Quantiles");
        methodChooser.addItem("Logarithmic");
        final JLabel lblNumberOfClasses = new JLabel("Number of classes:");

        // Starts at 5 and allows 1 to 20; the lower bound of 1 keeps the class count used as a
        // divisor in every Create method above zero.
        classesCount = new JSpinner(new SpinnerNumberModel(5, 1, 20, 1));

        btnCreate = new JButton("Create");

        chckbxCustomBoundaryValues = new JCheckBox("Custom boundary values");

        // The min/max labels and fields start disabled and are enabled together with the
        // custom-bounds checkbox.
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
        final GroupLayout classifyLayout = new GroupLayout(classifyPanel);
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
                                .addContainerGap())
        );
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
                                .addContainerGap())
        );
        classifyPanel.setLayout(classifyLayout);
        SwingUtils.enableOutsideClickDeselection(table);

        table.getColumnModel().getColumn(0).setHeaderValue("Value");
        table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);

        setOkButton(btnOk);
        setCancelButton(btnCancel);

        // Must run after the table exists, because it fills the table from the copied mapping and
        // attaches the table listener.
        setupComponents();

        pack();
    }

    /**
     * Wires the checkbox and Create button, fills the table once, and only then adds the model
     * listener that turns table edits back into mapping entries.
     */
    private void setupComponents() {
        chckbxCustomBoundaryValues.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                lblMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
                lblMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
                txtMin.setEnabled(chckbxCustomBoundaryValues.isSelected());
                txtMax.setEnabled(chckbxCustomBoundaryValues.isSelected());
            }
        });

        btnCreate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The spinner keeps this between 1 and 20, and newValues holds classes + 1
                // boundaries; for example, 5 classes give 6 values.
                final int classes = (Integer)classesCount.getValue();
                final int method = methodChooser.getSelectedIndex();
                final double[] newValues = new double[classes + 1];
                final Histogram histogram = histoPanel.getHistogram();
                // The histogram's range is the default; the text fields replace it only when the
                // checkbox is selected.
                double min = histogram.getMinimum();
                double max = histogram.getMaximum();
                // Each bound is parsed on its own and unparsable text is ignored, so "abc" as min
                // with "50" as max keeps the histogram minimum and uses 50 as the maximum.
                if (chckbxCustomBoundaryValues.isSelected()) {
                    try {
                        min = Double.parseDouble(txtMin.getText());
                    } catch (final NumberFormatException e1) { }
                    try {
                        max = Double.parseDouble(txtMax.getText());
                    } catch (final NumberFormatException e1) { }
                }
                switch(method) {
                case 1: {
                    // boundaries taken at evenly spaced indices of the histogram values within [min, max]
                    final double[] values = histogram.getValues();
                    // If no value is >= min, minIdx stays 0, and if none is <= max, maxIdx stays
                    // at the last index, so an out-of-range bound falls back to the whole value
                    // array. With an empty array nothing is created.
                    if (values.length == 0) {
                        return;
                    }
                    int minIdx = 0;
                    int maxIdx = values.length - 1;
                    // Takes the first index whose value is >= min and, in the loop below, the last
                    // index whose value is <= max.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] >= min) {
                            minIdx = i;
                            break;
                        }
                    }
                    for (int i = values.length - 1; i >= 0; i--) {
                        if (values[i] <= max) {
                            maxIdx = i;
                            break;
                        }
                    }
                    // Boundaries are taken at rounded-up evenly spaced offsets; with minIdx 0,
                    // maxIdx 10 and 4 classes, steps is 2.5 and the indices are ceil(0, 2.5, 5,
                    // 7.5, 10) = 0, 3, 5, 8, 10.
                    final double steps = (double)(maxIdx - minIdx) / classes;
                    for (int i = 0; i <= classes; i++) {
                        newValues[i] = values[minIdx + (int)Math.ceil(i * steps)];
                    }
                    break;
                }
                case 2: {
                    // logarithmically spaced boundaries; the lower bound is kept positive
                    double a = min;
                    // The clamp keeps b / a and log(a) finite when min is zero or negative.
                    if (a < 0.00001) {
                        a = 0.00001;
                    }
                    final double b = max;
                    final double c = classes;
                    // x equals e^d, so x^(y + i) = e^(log(a) + i·d) = a·(b/a)^(i/c), a geometric
                    // series from a to b; with a = 1, b = 1000 and 3 classes the boundaries are 1,
                    // 10, 100, 1000.
                    final double d = Math.log(b / a) / c;
                    // x and y pass through float, so the computed boundaries match a and b only to
                    // single precision.
                    final double x = (float)Math.pow(b / a, 1 / c);
                    final double y = (float)(Math.log(a) / d);
                    for (int i = 0; i <= classes; i++) {
                        newValues[i] = Math.pow(x, y + i);
                    }
                    break;
                }
                case 0:
                default:
                {
                    // Evenly spaced boundaries; min 0, max 10 and 5 classes give steps 2 and
                    // boundaries 0, 2, 4, 6, 8, 10.
                    final double steps = (max - min) / classes;
                    for (int i = 0; i <= classes; i++) {
                        newValues[i] = min + steps * i;
                    }
                    break;
                }
                }
                // Looks for an existing NaN key and keeps its option, so a NaN mapping the user
                // chose survives the rebuild below; only the first NaN entry found is kept.
                Optional<Option<E>> nanOption = Optional.empty();
                final ListIterator<Entry<E>> iter = optionMapping.getEntries().listIterator();
                while (iter.hasNext()) {
                    final Entry<E> entry = iter.next();
                    if (Double.isNaN(entry.key)) {
                        nanOption = Optional.of(entry.value);
                        break;
                    }
                }
                // Every previous boundary and its option is dropped; each new boundary gets
                // defaultOption.
                optionMapping.removeAllMappings();
                for (int i = 0; i <= classes; i++) {
                    optionMapping.addMapping(newValues[i], defaultOption);
                }
                if (nanOption.isPresent()) {
                    optionMapping.addMapping(Double.NaN, nanOption.get());
                }
                // Adds a NaN entry with defaultOption only if the histogram has NaN values and
                // none was kept above; the updateTable that follows then rewrites the rows with
                // isUpdating set.
                addNaNIfNeeded();
                histoPanel.repaint();
                updateTable();
            }
        });

        updateTable();

        // Fires for every cell edit and row change; changes made inside updateTable are skipped
        // through isUpdating, but the histogram is still repainted.
        table.getModel().addTableModelListener(e -> {
            tableToColorRamp();
            histoPanel.repaint();
        });
    }

    /**
     * Rebuilds the whole mapping from the rows in table order and gives every row defaultOption,
     * so any edit resets all options, including a kept NaN option, to the default. Cells that are
     * null or of another type are skipped, and a String cell that is not a number makes
     * Double.parseDouble throw NumberFormatException.
     */
    private void tableToColorRamp() {
        if (isUpdating) {
            return;
        }
        optionMapping.removeAllMappings();
        final int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            final Object value = table.getValueAt(i, 0);
            if (value instanceof Double) {
                optionMapping.addMapping((Double)value, defaultOption);
            } else if (value instanceof Float) {
                optionMapping.addMapping((Float)value, defaultOption);
            } else if (value instanceof String) {
                optionMapping.addMapping(Double.parseDouble((String)value), defaultOption);
            }
        }
    }

    /**
     * isUpdating must be set before the rows are cleared and refilled, because each model change
     * fires the table listener. This runs on the event thread, also when the loader finishes and
     * calls addNaNIfNeeded.
     */
    private synchronized void updateTable() {
        isUpdating = true;
        final DefaultTableModel model = (DefaultTableModel)table.getModel();
        model.setRowCount(0);
        // Each key is boxed as a Double to match the column class, so later reads in
        // tableToColorRamp take the Double branch.
        for (final Entry e : optionMapping.getEntries()) {
            model.addRow(new Object[]{Double.valueOf(e.key)});
        }
        isUpdating = false;
    }

    /**
     * isOk is set before hiding, so after the modal setVisible(true) returns, the caller's
     * getMapping sees the accepted state.
     */
    public void handleOk() {
        isOk = true;
        setVisible(false);
    }

    public void handleCancel() {
        setVisible(false);
    }

    /**
     * Returns the dialog's live working mapping rather than a copy, or null unless the dialog was
     * closed with OK.
     */
    public NumericOptionMapping getMapping() {
        if (isOk) {
            return optionMapping;
        }
        return null;
    }

    /**
     * Called after Create and when the loader finishes; it adds a NaN entry only if the histogram
     * reports NaN and no NaN key exists yet, and it rewrites the table only in that case.
     */
    private void addNaNIfNeeded() {
        if (histoPanel.getHistogram().containsNaN()) {
            boolean needsNaN = true;
            for (final Entry<E> e : optionMapping.getEntries()) {
                if (Double.isNaN(e.key)) {
                    needsNaN = false;
                    break;
                }
            }
            if (needsNaN) {
                optionMapping.addMapping(Double.NaN, defaultOption);
                updateTable();
            }
        }
    }

    /**
     * Inner class so its event-thread step can call the dialog's addNaNIfNeeded; it runs on the
     * thread started in the constructor.
     */
    private class MyLoader implements Runnable {

        private final HistogramComponent histogram;
        private final NumericValueEnumerator enumerator;
        private final JXBusyLabel busyIndicator;

        MyLoader(final HistogramComponent histogram, final NumericValueEnumerator enumerator, final JXBusyLabel busyIndicator) {
            this.histogram = histogram;
            this.enumerator = enumerator;
            this.busyIndicator = busyIndicator;
        }

        @Override
        public void run() {
            busyIndicator.setBusy(true);
            busyIndicator.setVisible(true);
            final Double2DoubleMap values = new Double2DoubleOpenHashMap();
            enumerator.listValues((value, weight) -> {
                // Weights of repeated values are summed; (2.0, 1.0) followed by (2.0, 3.0) leaves
                // 2.0 mapped to 4.0.
                values.merge(value, weight, (_oldValue, _value) -> _oldValue + _value);
                // The callback returns false once the thread has been interrupted;
                // Thread.interrupted also clears the flag.
                return !Thread.interrupted();
            });
            // The histogram is given its values before the NaN check, because addNaNIfNeeded asks
            // the histogram whether NaN occurred.
            SwingUtilities.invokeLater(() -> {
                busyIndicator.setVisible(false);
                busyIndicator.setBusy(false);
                histogram.setValues(values);
                addNaNIfNeeded();
            });
        }
    }
}
