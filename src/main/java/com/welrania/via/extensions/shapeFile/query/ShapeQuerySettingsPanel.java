/*
 * A Swing panel for running text or numeric queries against the layer of a ShapeQuery; each
 * non-null result is added to the model's query results. Two toggle buttons flip the shared
 * selectNumeric flag. Each switch clears the text field, rebuilds the popup menu of attribute
 * checkboxes, and adds or removes the comparison combo box beside the field. The ok button, or
 * Enter in the field, calls doTextQuery or doNumericQuery, and both query only the attributes
 * checked in the menu. In numeric mode the chosen comparison and the typed number are turned into
 * a Predicate<Double>.
 */
package com.welrania.via.extensions.shapeFile.query;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResult;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jdesktop.swingx.prompt.BuddySupport;

/**
 * A control panel to perform queries on a {@link ShapeQuery}'s layer.
 */
class ShapeQuerySettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ViaModel model;
	private final ShapeQuery shapeQuery;

	private final JTextField textField;
	private final JComboBox<String> numericFilter;
	private final JButton settingsButton;
	private final JButton searchButton;

	private final JPopupMenu menu;

	private final JCheckBoxMenuItem wildcardMenuItem = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JMenuItem selectAllMenuItem = new JMenuItem("Select all Attributes");
	private final JMenuItem deselectAllMenuItem = new JMenuItem("Deselect all Attributes");

	/**
	 * Holds the checkbox items for the attributes currently listed in the menu, in the layer's
	 * attribute-name order; fillMenu rebuilds it on every mode switch.
	 */
	private final List<JCheckBoxMenuItem> attributeItems = new ArrayList<>();

	/**
	 * The last comparison the item listener accepted, so repeated SELECTED events for the same
	 * entry are ignored.
	 */
	private String selectedNumericFilter;

	/**
	 * Read by the key filter, the search action and the toggle listeners; it starts false, so the
	 * panel opens in text mode.
	 */
	private boolean selectNumeric = false;

	/**
	 * @param shapeQuery
	 * @param model
	 */
	public ShapeQuerySettingsPanel(ShapeQuery shapeQuery, ViaModel model) {
		this.model = model;
		this.shapeQuery = shapeQuery;

		menu = new JPopupMenu();
		// Keeps the popup open when this item is clicked, so several options can be toggled in one
		// visit; the attribute items get the same property.
		wildcardMenuItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", Boolean.TRUE);

		numericFilter = new JComboBox<>();
		numericFilter.addItem("=");
		numericFilter.addItem(">");
		numericFilter.addItem("\u2265");
		numericFilter.addItem("<");
		numericFilter.addItem("\u2264");
		numericFilter.addItem("NaN");
		numericFilter.addItem("Inf");
		// "=" was added first and is therefore selected, so it seeds the stored filter.
		selectedNumericFilter = numericFilter.getSelectedItem().toString();

		textField = new JTextField();

		settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		searchButton = new JButton("ok");

		// Both buttons are attached as buddies on the right side of the text field instead of
		// being placed in the layout.
		BuddySupport.addRight(settingsButton, textField);
		BuddySupport.addRight(searchButton, textField);

		// the text and number button should be connected to eachother like a
		// ToggleButtonGroup
		JToggleButton textSelector = new JIconToggleButton(
				ViaResource.getIcon(ShapeQuerySettingsPanel.class, "images/toggleTextOff.png"),
				ViaResource.getIcon(ShapeQuerySettingsPanel.class, "images/toggleTextOn.png"));
		textSelector.setToolTipText("Search in all Attributes");
		textSelector.setMargin(new Insets(0, 0, 0, 0));

		JToggleButton numberSelector = new JIconToggleButton(
				ViaResource.getIcon(ShapeQuerySettingsPanel.class, "images/toggleNumberOff.png"),
				ViaResource.getIcon(ShapeQuerySettingsPanel.class, "images/toggleNumberOn.png"));
		numberSelector.setToolTipText("Search in numeric Attributes");
		numberSelector.setMargin(new Insets(0, 0, 0, 0));

		// selectNumeric is always false at this point, so construction always builds the
		// all-attribute menu and selects the text toggle.
		if (selectNumeric) {
			fillMenuWithNumericAttributes();
			numberSelector.setSelected(selectNumeric);
		} else {
			fillMenuWithAllAttributes();
			textSelector.setSelected(!selectNumeric);
		}
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// if enter is pressed --> search
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter reuses the button's action, so it takes the same text or numeric path
					// as clicking ok.
					searchButton.doClick();
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// only allow numeric values
				if (selectNumeric) {
					final int i = e.getKeyCode();
					final char c = e.getKeyChar();
					final boolean hasDot = textField.getText().contains(".");
					final boolean hasMinus = textField.getText().contains("-");

					// A key is kept if it is a digit, a backspace, a dot when the text has no dot
					// yet, or a minus typed at caret 0 when the text has no minus; otherwise it is
					// consumed. For example, typing '.' into "3.5" is dropped.
					if (!((c >= '0' && c <= '9') || (c == '-' && !hasMinus && textField.getCaretPosition() == 0)
							|| i == KeyEvent.VK_BACK_SPACE || (c == '.' && !hasDot))) {
						e.consume();
					}
				}
			}
		});

		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap().addComponent(textSelector, GroupLayout.PREFERRED_SIZE, 24,
						GroupLayout.PREFERRED_SIZE)
				.addComponent(numberSelector, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(textField, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(textSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(numberSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));
		setLayout(groupLayout);

		// Both actions work on whatever items the last fillMenu call created.
		selectAllMenuItem.addActionListener(e -> attributeItems.stream().forEach(i -> i.setSelected(true)));
		deselectAllMenuItem.addActionListener(e -> attributeItems.stream().forEach(i -> i.setSelected(false)));
		// Opens the popup just below the gear button, aligned with its left edge.
		settingsButton.addActionListener(e -> menu.show(settingsButton, 0, settingsButton.getHeight()));
		searchButton.addActionListener(e -> {
			if (selectNumeric) {
				doNumericQuery();
			} else {
				doTextQuery();
			}
		});

		// only save the selected numeric filter on state-change!
		numericFilter.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				final String selected = numericFilter.getSelectedItem().toString();
				// The enabled state is read from the combo itself. Choosing NaN or Inf clears and
				// disables the field, and choosing a comparison re-enables it.
				if (!selected.equals(selectedNumericFilter)) {
					updateTextFieldEnabled();
					selectedNumericFilter = numericFilter.getSelectedItem().toString();
				}
			}

		});

		// the button-actions,
		// clear the textfield-content to avoid non-numeric text
		// and connect the buttons to eachother like a ToggleButtonGroup
		textSelector.addActionListener(e -> {
			// Only a real switch from numeric mode removes the combo, clears the possibly numeric
			// text and rebuilds the menu; clicking the active toggle again changes nothing.
			if (selectNumeric) {
				BuddySupport.remove(numericFilter, textField);
				textField.setText("");
				textField.revalidate();
				textField.repaint();
				fillMenuWithAllAttributes();
			}

			// Clicking a toggle button flips its own state, so it is forced back on here, which
			// keeps exactly one of the two selected.
			textSelector.setSelected(true);
			numberSelector.setSelected(false);
			selectNumeric = false;
			updateTextFieldEnabled();
		});

		numberSelector.addActionListener(e -> {
			if (!selectNumeric) {
				// Switching into numeric mode clears the text, because the key filter only checks
				// newly typed keys and not text that is already in the field.
				BuddySupport.addLeft(numericFilter, textField);
				textField.setText("");
				textField.revalidate();
				textField.repaint();
				// The numeric menu lists only number-typed attributes and has no wildcard item.
				fillMenuWithNumericAttributes();
			}

			textSelector.setSelected(false);
			numberSelector.setSelected(true);
			selectNumeric = true;
			updateTextFieldEnabled();
		});

	}

	/**
	 * Sends the raw text, the checked attributes and the wildcard setting to the query; a null
	 * result is not added to the model.
	 */
	private void doTextQuery() {
		final String queryString = textField.getText();
		final List<ShapeAttribute> attributes = getAttributesForQuery();
		final boolean supportWildcards = wildcardMenuItem.isSelected();

		final QueryResult res = shapeQuery.doQuery(queryString, attributes, supportWildcards);
		if (res != null) {
			model.queryResults().addQueryResult(res);
		}

	}

	/**
	 * Only the combo choice and the field text shape the predicate; the wildcard setting does not
	 * apply in this mode.
	 */
	private void doNumericQuery() {
		final Predicate<Double> tester = getPredicate(numericFilter.getSelectedItem().toString());
		final List<ShapeAttribute> attributes = getAttributesForQuery();

		final QueryResult res = shapeQuery.doQuery(tester, attributes);
		if (res != null) {
			model.queryResults().addQueryResult(res);
		}
	}

	/**
	 * @return the attributes selected in the menu
	 */
	private List<ShapeAttribute> getAttributesForQuery() {
		// Maps menu labels back to attributes by name, so menu text must equal the attribute names
		// from the layer.
		return attributeItems.stream().filter(i -> i.isSelected()).map(i -> i.getText())
				.map(attributeName -> shapeQuery.getLayer().attributes()
						.getAttributeByName(attributeName))
				.collect(Collectors.toList());
	}

	/**
	 * @param filter
	 * @return a predicate for this filter
	 */
	private Predicate<Double> getPredicate(String filter) {
		// NaN and Inf test the value alone and ignore the text field, which is disabled for them.
		switch (filter) {
		// catch exclusive filter-methods
		case "NaN":
			return d -> Double.isNaN(d);
		case "Inf":
			return d -> Double.isInfinite(d);
		default:
			return getPredicateFromQueryString(filter);
		}
	}

	/**
	 * @param filter
	 * @return a predicate which compares value with the queryString in a specified
	 *         way
	 */
	private Predicate<Double> getPredicateFromQueryString(String filter) {
		// An unparsable entry such as "", "-" or "." throws, and the catch returns an always-false
		// predicate, so the query matches nothing.
		final String queryString = textField.getText();
		try {
			final double value = Double.parseDouble(queryString);
			Predicate<Double> predicate;

			switch (filter) {
			case "=":
				// Exact double equality: with text "2.5" only 2.5 matches, and a NaN value never
				// matches.
				return d -> d == value;
			case ">":
				return d -> d > value;
			case "\u2265":
				return d -> d >= value;
			case "<":
				return d -> d < value;
			case "\u2264":
				return d -> d <= value;
			default:
				// Any filter string not listed above yields an always-false predicate.
				predicate = d -> false;
			}
			return predicate;
		} catch (NumberFormatException e1) {
			return d -> false;
		}
	}

	/**
	 * disables/enables the textField and clears its content,
	 * if numeric filters which do not need numeric textfieldinput are selected
	 */
	private void updateTextFieldEnabled() {
		// NaN and Inf need no number, so the field is emptied and disabled; every other case
		// enables it.
		if (selectNumeric) {
			final String selected = numericFilter.getSelectedItem().toString();
			if (selected.equals("NaN") || selected.equals("Inf")) {
				textField.setText("");
				textField.setEnabled(false);
			} else {
				textField.setEnabled(true);
			}
		} else {
			// enable in non-numeric-filter-mode
			textField.setEnabled(true);
		}
	}

	private void fillMenuWithAllAttributes() {
		// Text mode lists every attribute and shows the wildcard option.
		fillMenu(attribute -> true, true);
	}

	private void fillMenuWithNumericAttributes() {
		fillMenu(attribute -> {
			// An attribute qualifies when its column type is Number or a subclass, for example
			// Integer or Double.
			final Class<?> type = shapeQuery.getLayer().getShapes().getAttributeType(attribute);
			return Number.class.isAssignableFrom(type);
		}, false);
	}

	private void fillMenu(Predicate<String> useAttribute, boolean supportWildcards) {
		// Clearing both the menu and the list stops items from the previous mode from being
		// queried.
		menu.removeAll();
		attributeItems.clear();

		if (supportWildcards) {
			menu.add(wildcardMenuItem);
			menu.add(new JSeparator());
		}

		menu.add(selectAllMenuItem);
		menu.add(deselectAllMenuItem);
		menu.add(new JSeparator());

		for (String attribute : shapeQuery.getLayer().getShapes().getAttributeNames()) {
			if (useAttribute.test(attribute)) {
				// Each item starts checked, so after any mode switch every listed attribute is
				// selected.
				final JCheckBoxMenuItem attributeItem = new JCheckBoxMenuItem(attribute, true);
				attributeItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", Boolean.TRUE);
				menu.add(attributeItem);
				attributeItems.add(attributeItem);
			}
		}
	}

}
