/*
 * Builds a Swing panel where the user picks how an OD aggregate value is computed: Count, or
 * Minimum, Average, Maximum or Sum over a numeric attribute, or Share over an attribute filtered
 * by an operation. The constructor creates and lays out the widgets, then setupComponents wires
 * the listeners, fills the combo boxes from settings.provider and restores earlier choices from
 * the shared settings object. Choosing an item in any attribute combo selects that combo's radio
 * button. Choosing a share attribute refills the operation combo for that attribute's type, and
 * updateVisibility shows only the inputs the chosen operation uses. saveSettings writes the
 * method, the field names and a new Filter back into the same settings object.
 */
package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.via.extensions.aggregator.common.AttributeHelper;
import com.welrania.via.extensions.aggregator.common.Filter;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.NumericOperation;
import com.welrania.via.extensions.aggregator.common.TextualOperation;
import com.welrania.via.utils.DataUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Reads the ODDataSettings passed in while it is built, and changes that object only when
 * saveSettings is called.
 */
class ValuePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    // array of unsupported operation name - used in operation combo box
    private static final String[] unknownOperations = new String[] { "unsupported attribute type" };

    /**
     * Shared with the caller: read in setupComponents and loadAttributes, and overwritten field by
     * field in saveSettings.
     */
    private final ODDataSettings settings;

    private final JComboBox maxField;

    private final JComboBox avgField;

    private final JComboBox minField;

    private final JRadioButton rdbtnCount;

    private final JRadioButton rdbtnMinimum;

    private final JRadioButton rdbtnAverage;

    private final JRadioButton rdbtnMaximum;

    private final JRadioButton rdbtnShare;

    /**
     * Makes the six radio buttons mutually exclusive, so at most one branch of the if-chain in
     * saveSettings can match.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();

    private final JComboBox shareField;

    private final JTextField lowerLimitField;

    private final JTextField upperLimitField;

    private final JLabel lblAnd;

    private final JTextField shareValueField;

    private final JComboBox shareOperation;

    /**
     * Filled by loadAttributes and read by the shareField listener to choose the operation list; a
     * name loaded again overwrites its earlier type.
     */
    private final Map<String, AttributeHelper.AttributeType> typePerAttributeName = new HashMap<>();

    private final JComboBox sumField;

    private final JRadioButton rdbtnSum;

    /**
     * Create the panel.
     */
    public ValuePanel(ODDataSettings settings) {
        this.settings = settings;
        // The combo boxes start empty here and are filled by loadAttributes; each radio button
        // shares a layout row with its combo.
        JLabel lblAggregatedValue = new JLabel("Calculation for aggregated value");

        rdbtnCount = new JRadioButton("Count");
        buttonGroup.add(rdbtnCount);

        rdbtnMinimum = new JRadioButton("Minimum");
        buttonGroup.add(rdbtnMinimum);

        rdbtnAverage = new JRadioButton("Average");
        buttonGroup.add(rdbtnAverage);

        rdbtnMaximum = new JRadioButton("Maximum");
        buttonGroup.add(rdbtnMaximum);

        rdbtnSum = new JRadioButton("Sum");
        buttonGroup.add(rdbtnSum);

        minField = new JComboBox();

        avgField = new JComboBox();

        maxField = new JComboBox();

        rdbtnShare = new JRadioButton("Share");
        buttonGroup.add(rdbtnShare);

        shareField = new JComboBox();

        shareOperation = new JComboBox();

        lowerLimitField = new JTextField();
        lowerLimitField.setColumns(8);

        upperLimitField = new JTextField();
        upperLimitField.setColumns(8);

        lblAnd = new JLabel("and");

        shareValueField = new JTextField();
        shareValueField.setColumns(8);

        sumField = new JComboBox();

        // Horizontally, the radio buttons form a left column and the combos a right column that
        // grows from 322 up to Short.MAX_VALUE; the share row puts the operation combo and value
        // field ahead of the lower limit, with "and" right-aligned above the upper limit.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblAggregatedValue)
                        .addComponent(rdbtnCount)
                        .addComponent(rdbtnSum, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(rdbtnMinimum)
                                .addComponent(rdbtnAverage)
                                .addComponent(rdbtnMaximum)
                                .addComponent(rdbtnShare))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(maxField, Alignment.TRAILING, 0, 322, Short.MAX_VALUE)
                                .addComponent(avgField, Alignment.TRAILING, 0, 322, Short.MAX_VALUE)
                                .addComponent(minField, Alignment.TRAILING, 0, 322, Short.MAX_VALUE)
                                .addComponent(sumField, 0, 322, Short.MAX_VALUE)
                                .addGroup(groupLayout.createSequentialGroup()
                                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addGroup(groupLayout.createSequentialGroup()
                                            .addPreferredGap(ComponentPlacement.RELATED, 159, Short.MAX_VALUE)
                                            .addComponent(lblAnd))
                                        .addGroup(groupLayout.createSequentialGroup()
                                            .addComponent(shareOperation, 0, 76, Short.MAX_VALUE)
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(shareValueField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
                                        .addComponent(upperLimitField, Alignment.TRAILING, 50, 100, Short.MAX_VALUE)
                                        .addComponent(lowerLimitField, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(shareField, Alignment.TRAILING, 0, 322, Short.MAX_VALUE))))));
        // Vertically, each radio button sits on a baseline row with its combo; the operation,
        // value and lower-limit fields share one row, and "and" plus the upper limit take the
        // next.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblAggregatedValue)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(rdbtnCount)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(rdbtnMinimum)
                        .addComponent(minField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(rdbtnAverage)
                        .addComponent(avgField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(rdbtnMaximum)
                        .addComponent(maxField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(rdbtnSum)
                        .addComponent(sumField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(shareField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(rdbtnShare))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(shareOperation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lowerLimitField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(shareValueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(upperLimitField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblAnd))
                    .addGap(60)));
        setLayout(groupLayout);
        // Runs after every field is assigned, because the listeners it installs and the restore
        // steps use all of them.
        setupComponents();
    }

    private void setupComponents() {
        // A starting default only; the switch on settings.method below sets the final selection.
        rdbtnCount.setSelected(true);

        // sync radio buttons with combo boxes
        minField.addActionListener(new FieldActionListener(rdbtnMinimum));
        avgField.addActionListener(new FieldActionListener(rdbtnAverage));
        maxField.addActionListener(new FieldActionListener(rdbtnMaximum));
        sumField.addActionListener(new FieldActionListener(rdbtnSum));

        // Keeps the share inputs in step whenever the operation selection changes, including when
        // items are added by the shareField listener.
        shareOperation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateVisibility();
            }
        });

        shareField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Also fires for programmatic selections, so loading attributes or restoring a
                // share field selects Share as a side effect.
                rdbtnShare.setSelected(true);

                // A null selection, such as after removeAllItems, or a name missing from the map
                // gives a null type and falls to the last branch.
                AttributeHelper.AttributeType type = typePerAttributeName.get(shareField.getSelectedItem());

                // update operations per attribute type
                shareOperation.removeAllItems();
                if (type == AttributeHelper.AttributeType.NUMERIC) {
                    for (NumericOperation op : NumericOperation.values()) {
                        shareOperation.addItem(op);
                    }
                } else if (type == AttributeHelper.AttributeType.TEXTUAL) {
                    for (TextualOperation op : TextualOperation.values()) {
                        shareOperation.addItem(op);
                    }
                } else {
                    // Fills the single "unsupported" label, which saveSettings stores as a null
                    // operation.
                    for (String op : unknownOperations) {
                        shareOperation.addItem(op);
                    }
                }

                // Matches the visible inputs to whichever operation is selected after the refill.
                updateVisibility();

            }

        });
        // init from settings
        loadAttributes();
        // Each null check keeps the first loaded attribute selected; JComboBox also leaves the
        // selection unchanged for a name that is not in a non-editable list.
        if (settings.minField != null) {
            minField.setSelectedItem(settings.minField);
        }
        if (settings.avgField != null) {
            avgField.setSelectedItem(settings.avgField);
        }
        if (settings.maxField != null) {
            maxField.setSelectedItem(settings.maxField);
        }
        if (settings.sumField != null) {
            sumField.setSelectedItem(settings.sumField);
        }
        if (settings.shareFilter != null) {
            // The field must be selected first: that fires the listener, which refills
            // shareOperation for the field's type, so the saved operation can be found in the list
            // afterwards.
            shareField.setSelectedItem(settings.shareFilter.fieldName);
            shareOperation.setSelectedItem(settings.shareFilter.operation);
            shareValueField.setText(settings.shareFilter.value);
            // Limits are shown through Double.toString, so a limit saved as NaN appears as the
            // text "NaN".
            lowerLimitField.setText(Double.toString(settings.shareFilter.lowerLimit));
            upperLimitField.setText(Double.toString(settings.shareFilter.upperLimit));
        }
        // Must come after all the restores above, because each one selects its own radio button
        // through the listeners. settings.method must not be null, since a switch on a null enum
        // throws NullPointerException.
        switch (settings.method) {
            case AVERAGE:
                rdbtnAverage.setSelected(true);
                break;
            case COUNT:
                rdbtnCount.setSelected(true);
                break;
            case MAXIMUM:
                rdbtnMaximum.setSelected(true);
                break;
            case MINIMUM:
                rdbtnMinimum.setSelected(true);
                break;
            case SHARE:
                rdbtnShare.setSelected(true);
                break;
            case SUM:
                rdbtnSum.setSelected(true);
                break;
            // Any other Method constant falls back to Count.
            default:
                rdbtnCount.setSelected(true);
                break;
        }
        // Brings the share inputs in line with the final operation, including when no share filter
        // was restored.
        updateVisibility();
    }

    /**
     * Public, so the panel can be refilled later; existing selections in the combos are lost.
     * attrNames and attrClasses are parallel arrays, and attrClasses must be at least as long as
     * attrNames. For example, if "dist" is NUMERIC and "mode" is TEXTUAL, the min, avg, max and
     * sum combos list only "dist", while shareField lists both.
     */
    public void loadAttributes() {
        // clean up
        minField.removeAllItems();
        avgField.removeAllItems();
        maxField.removeAllItems();
        sumField.removeAllItems();
        shareField.removeAllItems();
        // load attributes
        String[] attrNames = settings.provider.getAttributeNames();
        Class<?>[] attrClasses = settings.provider.getAttributeTypes();
        for (int i = 0, n = attrNames.length; i < n; i++) {
            AttributeHelper.AttributeType type = AttributeHelper.getType(attrClasses[i]);
            typePerAttributeName.put(attrNames[i], type);
            if (type == AttributeHelper.AttributeType.NUMERIC) {
                minField.addItem(attrNames[i]);
                avgField.addItem(attrNames[i]);
                maxField.addItem(attrNames[i]);
                sumField.addItem(attrNames[i]);
            }
            shareField.addItem(attrNames[i]);
        }
        // Undoes the radio selections caused by the action events from the addItem calls above, so
        // after any reload the method shows Count until setupComponents or the user changes it.
        rdbtnCount.setSelected(true);
    }

    /**
     * Example: a TextualOperation shows only the value field; NumericOperation.BETWEEN shows the
     * lower limit, "and" and the upper limit; any other NumericOperation shows only the lower
     * limit; the unsupported label or a null selection hides all four.
     */
    private void updateVisibility() {
        Object op = shareOperation.getSelectedItem();
        shareValueField.setVisible(op instanceof TextualOperation);
        lowerLimitField.setVisible(op instanceof NumericOperation);
        lblAnd.setVisible(op == NumericOperation.BETWEEN);
        upperLimitField.setVisible(op == NumericOperation.BETWEEN);
    }

    /**
     * Selects its radio button on every action event from its combo, whether the change came from
     * the user or from code.
     */
    private static class FieldActionListener implements ActionListener {

        private final JRadioButton rdButton;

        public FieldActionListener(JRadioButton rdButton) {
            this.rdButton = rdButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // ButtonGroup clears the other radio buttons, so the last combo changed decides the
            // method.
            rdButton.setSelected(true);
        }

    }

    void saveSettings() {
        // method to calculate
        if (rdbtnCount.isSelected()) {
            settings.method = Method.COUNT;
        } else if (rdbtnMinimum.isSelected()) {
            settings.method = Method.MINIMUM;
        } else if (rdbtnAverage.isSelected()) {
            settings.method = Method.AVERAGE;
        } else if (rdbtnMaximum.isSelected()) {
            settings.method = Method.MAXIMUM;
        } else if (rdbtnSum.isSelected()) {
            settings.method = Method.SUM;
        } else if (rdbtnShare.isSelected()) {
            settings.method = Method.SHARE;
        }
        // All four fields are saved whatever the method, so choices survive a change of method;
        // each is null when its combo is empty.
        settings.minField = (String) minField.getSelectedItem();
        settings.maxField = (String) maxField.getSelectedItem();
        settings.avgField = (String) avgField.getSelectedItem();
        settings.sumField = (String) sumField.getSelectedItem();

        // share filter
        String shareField = (String) this.shareField.getSelectedItem();
        Object op = shareOperation.getSelectedItem();
        // Turns the "unsupported attribute type" label, or a null selection, into a null operation
        // in the saved filter.
        if (!(op instanceof TextualOperation) && !(op instanceof NumericOperation)) {
            op = null;
        }
        // Saved even while the field is hidden for a numeric operation.
        String value = shareValueField.getText();

        // NaN marks a limit that is empty or cannot be parsed; for example, "abc" throws
        // NumberFormatException, which is swallowed, so saving goes on with NaN.
        double lowerLimit = Double.NaN;
        if (!lowerLimitField.getText().isEmpty()) {
            try {
                lowerLimit = DataUtils.parseTimeOrDouble(lowerLimitField.getText());
            } catch (NumberFormatException e) {
            }
        }
        // The upper limit is parsed the same way and is saved even when the operation is not
        // BETWEEN.
        double upperLimit = Double.NaN;
        if (!upperLimitField.getText().isEmpty()) {
            try {
                upperLimit = DataUtils.parseTimeOrDouble(upperLimitField.getText());
            } catch (NumberFormatException e) {
            }
        }

        // A new Filter is built on every save, even when the method is not SHARE; its field name
        // is null when the attribute list is empty.
        settings.shareFilter = new Filter(shareField, op, value, lowerLimit, upperLimit);
    }
}
