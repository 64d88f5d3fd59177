/*
 * Edits one Filter inside a filter panel. Choosing an attribute refills the operation list for
 * that attribute's type, and choosing an operation shows only the inputs it needs. A given filter
 * is loaded attribute first, so that its operation exists in the list before being selected.
 * getFilter reads the row back into a new Filter.
 */
package com.welrania.via.extensions.aggregator.common;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.utils.DataUtils;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One filter row: attribute, operation fitting the attribute's type, and the value or limits to
 * compare with; the button removes the row from its filter panel.
 */
public class FilterAttributePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Attribute names in the key order of this map fill the chooser; a type neither numeric nor
	 * textual gives an empty operation list.
	 */
	private final Map<String, AttributeHelper.AttributeType> attributes;
	private final JComboBox<String> attributeChooser = new JComboBox<>();
	private final JComboBox<Object> operationChooser = new JComboBox<>();
	private final JTextField valueField = new JTextField(8);
	private final JTextField lowerLimitField = new JTextField(6);
	private final JLabel lblAnd = new JLabel("and");
	private final JTextField upperLimitField = new JTextField(6);

	/**
	 * The model is the one whose data the filtered provider belongs to; a null filter starts an
	 * empty row.
	 */
	public FilterAttributePanel(Map<String, AttributeHelper.AttributeType> attributes, AbstractFilterPanel panel, Filter filter, ViaModel model) {
		this.attributes = attributes;
		for (String name : attributes.keySet()) {
			attributeChooser.addItem(name);
		}
		// The first addItem above selected a name before this listener existed, so the constructor
		// calls updateOperations itself.
		attributeChooser.addActionListener(e -> updateOperations());
		operationChooser.addActionListener(e -> updateVisibility());
		JButton btnRemove = new JIconButton(DefaultViaIcons.X_16);
		btnRemove.setToolTipText("Remove this filter");
		btnRemove.addActionListener(e -> panel.removeFilter(this));

		setLayout(new FlowLayout(FlowLayout.LEADING, 4, 2));
		add(attributeChooser);
		add(operationChooser);
		add(valueField);
		add(lowerLimitField);
		add(lblAnd);
		add(upperLimitField);
		add(btnRemove);

		if (filter != null) {
			attributeChooser.setSelectedItem(filter.fieldName);
			updateOperations();
			if (filter.operation != null) {
				// A non-editable combo box ignores an item it does not contain, so an operation
				// missing from the list leaves the first one selected.
				operationChooser.setSelectedItem(filter.operation);
			}
			valueField.setText(filter.value == null ? "" : filter.value);
			// NaN limits, which getFilter produces for blank fields, show as empty text so
			// reopening a filter keeps them blank.
			lowerLimitField.setText(Double.isNaN(filter.lowerLimit) ? "" : Double.toString(filter.lowerLimit));
			upperLimitField.setText(Double.isNaN(filter.upperLimit) ? "" : Double.toString(filter.upperLimit));
		} else {
			updateOperations();
		}
		updateVisibility();
	}

	private void updateOperations() {
		operationChooser.removeAllItems();
		AttributeHelper.AttributeType type = attributes.get(attributeChooser.getSelectedItem());
		if (type == AttributeHelper.AttributeType.NUMERIC) {
			for (NumericOperation op : NumericOperation.values()) {
				operationChooser.addItem(op);
			}
		} else if (type == AttributeHelper.AttributeType.TEXTUAL) {
			for (TextualOperation op : TextualOperation.values()) {
				operationChooser.addItem(op);
			}
		}
		updateVisibility();
	}

	private void updateVisibility() {
		Object op = operationChooser.getSelectedItem();
		// Textual operations take a text, numeric ones a lower limit, and only BETWEEN also an
		// upper one; with no operation every input hides.
		valueField.setVisible(op instanceof TextualOperation);
		lowerLimitField.setVisible(op instanceof NumericOperation);
		lblAnd.setVisible(op == NumericOperation.BETWEEN);
		upperLimitField.setVisible(op == NumericOperation.BETWEEN);
		revalidate();
	}

	/**
	 * The filter as edited; a limit that is empty or no number is NaN.
	 */
	public Filter getFilter() {
		// Hidden fields are read too, so the filter keeps text or limits its operation does not
		// use.
		return new Filter((String) attributeChooser.getSelectedItem(), operationChooser.getSelectedItem(), valueField.getText(),
				parse(lowerLimitField.getText()), parse(upperLimitField.getText()));
	}

	private static double parse(String text) {
		if (text == null || text.isEmpty()) {
			return Double.NaN;
		}
		try {
			// Accepts a time or a plain number as parseTimeOrDouble reads it; its
			// NumberFormatException becomes NaN.
			return DataUtils.parseTimeOrDouble(text);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
