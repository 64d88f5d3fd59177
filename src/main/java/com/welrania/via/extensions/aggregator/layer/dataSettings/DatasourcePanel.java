/*
 * Builds the first wizard step from a combo box of every point data provider in the model's
 * registry and a text field for the attribute name. Listeners bind both controls to the given
 * settings, so each change is written at once and no OK step is needed. Labels sit in one column,
 * and the two inputs, which stretch to fill the width, sit in a second.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

import com.welrania.via.ViaModel;
import com.welrania.via.data.points.PointDataProvider;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * First step of the data wizard: the point data provider and the name of the aggregated
 * attribute, written straight into the edited settings.
 */
class DatasourcePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	DatasourcePanel(DataSettings settings, ViaModel model) {
		JLabel lblSource = new JLabel("Data source:");
		JComboBox<PointDataProvider> sourceChooser = new JComboBox<>();
		// Providers appear in the registry's order; the renderer below shows each one by getName.
		for (PointDataProvider provider : model.registry().findAll(PointDataProvider.class)) {
			sourceChooser.addItem(provider);
		}
		sourceChooser.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Values that are not providers, such as null for an empty selection, are passed
				// through unchanged.
				Object text = value instanceof PointDataProvider ? ((PointDataProvider) value).getName() : value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		// A provider not in the list leaves the selection on the first item added, because the
		// combo box is not editable.
		if (settings.provider != null) {
			sourceChooser.setSelectedItem(settings.provider);
		}
		// Written back at once so the settings hold what the box shows: the saved provider if it
		// is listed, otherwise the first, or null when the registry has none.
		settings.provider = (PointDataProvider) sourceChooser.getSelectedItem();
		// Added after the setup calls, so it reacts only to later selection changes.
		sourceChooser.addActionListener(e -> settings.provider = (PointDataProvider) sourceChooser.getSelectedItem());

		JLabel lblName = new JLabel("Attribute name:");
		// A null name shows as an empty field; any later edit, including clearing the field,
		// writes the text back.
		JTextField nameField = new JTextField(settings.name == null ? "" : settings.name, 20);
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// All three document events write the whole text, so after every edit
				// settings.name equals the field.
				settings.name = nameField.getText();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				settings.name = nameField.getText();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				settings.name = nameField.getText();
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblSource)
						.addComponent(lblName))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(sourceChooser, 0, 250, Short.MAX_VALUE)
						.addComponent(nameField, 0, 250, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSource)
						.addComponent(sourceChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		setLayout(groupLayout);
	}
}
