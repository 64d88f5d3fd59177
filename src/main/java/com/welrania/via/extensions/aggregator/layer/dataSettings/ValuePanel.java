/*
 * Edits how the aggregated value is computed and which attributes it uses, reading from and
 * writing to a DataSettings object. All six radio buttons share one ButtonGroup, so only one
 * method is chosen at a time. Choosing an attribute in a method's combo box selects that method's
 * radio button. Picking a share attribute refills the operation list according to the attribute's
 * type, and updateVisibility then shows only the inputs that operation uses. Nothing reaches the
 * settings until saveSettings is called.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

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
 * Panel showing settings for values, such as whether to calculate average, min,
 * max or similar of numerical values
 * 
 */
class ValuePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * This is the sole item offered in the operation list when the chosen share attribute is
	 * neither numeric nor textual; saveSettings turns it into a null operation.
	 */
	private static final String[] unknownOperations = { "unsupported attribute type" };

	private final DataSettings settings;

	private final JComboBox<String> maxField;
	private final JComboBox<String> avgField;
	private final JComboBox<String> minField;
	private final JRadioButton rdbtnCount;
	private final JRadioButton rdbtnMinimum;
	private final JRadioButton rdbtnAverage;
	private final JRadioButton rdbtnMaximum;
	private final JRadioButton rdbtnShare;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JComboBox<String> shareField;
	private final JTextField lowerLimitField;
	private final JTextField upperLimitField;
	private final JLabel lblAnd;
	private final JTextField shareValueField;
	/**
	 * Left without a type parameter because it holds NumericOperation or TextualOperation
	 * constants, or the placeholder strings above, depending on the attribute.
	 */
	private final JComboBox shareOperation;
	/**
	 * Filled by loadAttributes and read by the share-field listener; entries are added or
	 * overwritten on each load and never removed.
	 */
	private final Map<String, AttributeHelper.AttributeType> typePerAttributeName = new HashMap<>();
	private final JComboBox<String> sumField;
	private final JRadioButton rdbtnSum;

	public ValuePanel(DataSettings settings) {
		this.settings = settings;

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

		minField = new JComboBox<>();

		avgField = new JComboBox<>();

		maxField = new JComboBox<>();

		rdbtnShare = new JRadioButton("Share");
		buttonGroup.add(rdbtnShare);

		shareField = new JComboBox<>();
		shareOperation = new JComboBox<>();
		lowerLimitField = new JTextField();
		lowerLimitField.setColumns(8);
		upperLimitField = new JTextField();
		upperLimitField.setColumns(8);
		lblAnd = new JLabel("and");
		shareValueField = new JTextField();
		shareValueField.setColumns(8);

		sumField = new JComboBox<>();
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
								.addComponent(shareField, Alignment.TRAILING, 0, 322, Short.MAX_VALUE)))))
		);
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
					.addGap(60))
		);
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {
		// Count is the default selection until the stored method is restored at the end.
		rdbtnCount.setSelected(true);

		// Picking a field in one of these combo boxes marks its method as the chosen one.
		minField.addActionListener(new FieldActionListener(rdbtnMinimum));
		avgField.addActionListener(new FieldActionListener(rdbtnAverage));
		maxField.addActionListener(new FieldActionListener(rdbtnMaximum));
		sumField.addActionListener(new FieldActionListener(rdbtnSum));
		shareOperation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateVisibility();
			}
		});
		// Choosing a share attribute selects Share and refills the operation list from the
		// attribute's type. For example, a NUMERIC attribute gets every NumericOperation constant,
		// while a type missing from typePerAttributeName (null) falls through to the placeholder.
		shareField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rdbtnShare.setSelected(true);
				AttributeHelper.AttributeType type = typePerAttributeName.get(shareField.getSelectedItem());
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
					for (String op : unknownOperations) {
						shareOperation.addItem(op);
					}
				}
				updateVisibility();
			}
		});

		// The listeners are already attached here, so filling the combo boxes may fire them.
		// loadAttributes resets the selection to Count at its end, and the restore steps below run
		// after it.
		loadAttributes();

		// Each setSelectedItem below can likewise fire a listener and change the selected radio
		// button, which is why the stored method is applied only after them.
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
			// The field is set first so its listener builds the operation list for that
			// attribute's type; only then can the stored operation be found and selected in it.
			shareField.setSelectedItem(settings.shareFilter.fieldName);
			shareOperation.setSelectedItem(settings.shareFilter.operation);
			shareValueField.setText(settings.shareFilter.value);
			// A NaN limit is shown as the text "NaN".
			lowerLimitField.setText(Double.toString(settings.shareFilter.lowerLimit));
			upperLimitField.setText(Double.toString(settings.shareFilter.upperLimit));
		}
		// Runs last so the stored method wins over any radio button selected by the listeners
		// above; an unlisted method falls back to Count.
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
		default:
			rdbtnCount.setSelected(true);
		}
		// Applies the visibility rules to the restored operation.
		updateVisibility();
	}

	/**
	 * Rebuilds every attribute combo box from the provider. Numeric attributes go to the minimum,
	 * average, maximum and sum lists, while every attribute goes to the share list.
	 */
	public void loadAttributes() {
		minField.removeAllItems();
		avgField.removeAllItems();
		maxField.removeAllItems();
		sumField.removeAllItems();
		shareField.removeAllItems();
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
		// Populating the lists can fire their listeners and switch the radio selection, so Count
		// is reselected afterwards.
		rdbtnCount.setSelected(true);
	}

	/**
	 * Shows only the inputs the selected share operation needs. A textual operation shows the
	 * value field; a numeric one shows the lower limit, and BETWEEN also shows the "and" label and
	 * the upper limit. The placeholder string or no selection hides all four.
	 */
	private void updateVisibility() {
		Object op = shareOperation.getSelectedItem();

		shareValueField.setVisible(op instanceof TextualOperation);

		lowerLimitField.setVisible(op instanceof NumericOperation);
		lblAnd.setVisible(op == NumericOperation.BETWEEN);
		upperLimitField.setVisible(op == NumericOperation.BETWEEN);
	}

	/**
	 * Selects the radio button it was built with whenever its combo box fires an action.
	 */
	private static class FieldActionListener implements ActionListener {
		private final JRadioButton rdButton;

		public FieldActionListener(JRadioButton rdButton) {
			this.rdButton = rdButton;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			rdButton.setSelected(true);
		}
	}

	/**
	 * If no radio button is selected, none of the branches match and settings.method keeps its
	 * previous value.
	 */
	void saveSettings() {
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
		}
		else if (rdbtnShare.isSelected()) {
			settings.method = Method.SHARE;
		}
		// All four field names are stored whatever the chosen method, so the other selections
		// survive a method change; each is null when its list is empty.
		settings.minField = (String) minField.getSelectedItem();
		settings.maxField = (String) maxField.getSelectedItem();
		settings.avgField = (String) avgField.getSelectedItem();
		settings.sumField = (String) sumField.getSelectedItem();
		// The local name shadows the field, hence the qualified access.
		String shareField = (String) ValuePanel.this.shareField.getSelectedItem();
		Object op = shareOperation.getSelectedItem();
		// Drops the placeholder string, so an unsupported attribute type is saved with a null
		// operation.
		if (!(op instanceof TextualOperation) && !(op instanceof NumericOperation)) {
			op = null;
		}
		String value = shareValueField.getText();
		// A limit that is left empty, or whose parse throws NumberFormatException, stays NaN; the
		// exception is swallowed rather than reported.
		double lowerLimit = Double.NaN;
		if (!lowerLimitField.getText().isEmpty()) {
			try {
				lowerLimit = DataUtils.parseTimeOrDouble(lowerLimitField.getText());
			} catch (NumberFormatException ex) {
			}
		}
		double upperLimit = Double.NaN;
		if (!upperLimitField.getText().isEmpty()) {
			try {
				upperLimit = DataUtils.parseTimeOrDouble(upperLimitField.getText());
			} catch (NumberFormatException ex) {
			}
		}
		// A share filter is stored for every method, not only Share, built from the current field,
		// operation, value text and limits.
		settings.shareFilter = new Filter(shareField, op, value, lowerLimit, upperLimit);
	}
}
