/*
 * Collects a name and a data type for a label attribute, either for a new attribute or for
 * existing DataSettings. The private constructor builds the components and lays them out with
 * GroupLayout. setupComponents then wires the listeners, fills in the starting values and runs
 * validateAttributeName once. The same validation runs again on every key event and on Enter; it
 * sets the red error label and enables or disables OK. Pressing OK hides the dialog and calls
 * performOk, which builds a new DataSettings from the fields and hands it to
 * attributesTable.addOrUpdateDataSettings.
 */
package com.welrania.via.layers.labels.dataSettings;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.labels.dataSettings.DataSettings.DataType;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class CreateOrEditAttributeDialog extends EscapeDialog {

	private static final String defaultNewAttributeName = "Attribute";

	private static final long serialVersionUID = 1L;

	private final AttributesTablePanel attributesTable;
	private final DataSettings dataSettings;
	private final boolean createAttribute;

	private final JLabel lblAttributeName;
	private final JTextField textFieldAttributeName;
	private final JLabel lblErrorMessage;
	private final JLabel lblAttributeType;
	private final JComboBox<DataType> attributeType;
	private final JButton btnCancel;
	private final JButton btnOk;

	@SuppressWarnings("unused")
	private CreateOrEditAttributeDialog() {
		this(new AttributesTablePanel(null), null, true);
	}

	/**
	 * Create mode: there are no existing settings, so the name field starts with
	 * defaultNewAttributeName and the type box stays enabled.
	 */
	public CreateOrEditAttributeDialog(ViaModel model, AttributesTablePanel attributeTable) {
		this(attributeTable, null, true);
	}

	/**
	 * Edit mode: dataSettings supplies the starting name and type, and the type box is disabled,
	 * so only the name can change.
	 */
	public CreateOrEditAttributeDialog(ViaModel model, AttributesTablePanel attributeTable, DataSettings dataSettings) {
		this(attributeTable, dataSettings, false);
	}

	/**
	 * setupComponents reads the components created above, so it must run after them. pack follows
	 * it so the size fits the filled-in text and the fixed error row.
	 */
	private CreateOrEditAttributeDialog(AttributesTablePanel attributesTable, DataSettings dataSettings, boolean createAttribute) {
		this.attributesTable = attributesTable;
		this.dataSettings = dataSettings;
		this.createAttribute = createAttribute;
		setTitle("Edit Attribute");

		lblAttributeName = new JLabel("Attribute name:");
		textFieldAttributeName = new JTextField("", 40);
		lblErrorMessage = new JLabel("");
		lblErrorMessage.setForeground(Color.RED);
		lblAttributeType = new JLabel("Attribute type:");
		attributeType = new JComboBox<DataType>();
		attributeType.addItem(DataType.discrete);
		attributeType.addItem(DataType.numeric);
		attributeType.setEnabled(createAttribute);

		btnOk = new JButton("OK");
		btnCancel = new JButton("Cancel");

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								groupLayout.createSequentialGroup().addComponent(lblAttributeName).addPreferredGap(ComponentPlacement.RELATED).addComponent(textFieldAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

						.addComponent(lblErrorMessage, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup().addComponent(lblAttributeType).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(attributeType, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))

						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(btnCancel)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(btnOk)
								)
				).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttributeName)
						.addComponent(textFieldAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(lblErrorMessage, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttributeType)
						.addComponent(attributeType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnOk).addComponent(btnCancel)).addContainerGap()));
		getContentPane().setLayout(groupLayout);

		setupComponents();

		pack();

		SwingUtils.centerFrameOnScreen(this);
	}

	private void setupComponents() {
		textFieldAttributeName.addActionListener(e -> validateAttributeName());
		// All three key events re-validate. Swing delivers key events to listeners before the
		// field applies the edit, so keyReleased is the event that sees the updated text.
		textFieldAttributeName.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				validateAttributeName();
			}
			@Override
			public void keyReleased(KeyEvent e) {
				validateAttributeName();
			}
			@Override
			public void keyPressed(KeyEvent e) {
				validateAttributeName();
			}
		});
		// In edit mode dataSettings is dereferenced here, so the edit constructor needs non-null
		// settings.
		if(createAttribute) {
			textFieldAttributeName.setText(defaultNewAttributeName);
		}
		else {
			textFieldAttributeName.setText(dataSettings.name);
			attributeType.setSelectedItem(dataSettings.dataType);
		}

		btnCancel.addActionListener(e -> setVisible(false));
		// The dialog is hidden before performOk runs. Any error dialog from performOk therefore
		// appears on its own, parented to the hidden dialog.
		btnOk.addActionListener(e -> {
			setVisible(false);
			performOk();
		});
		// Enter anywhere in the dialog presses OK, but a disabled default button does nothing, so
		// invalid names cannot be submitted this way.
		getRootPane().setDefaultButton(btnOk);
		setCancelButton(btnCancel);

		// Runs once so the error label and OK state match the prefilled name before the user types
		// anything.
		validateAttributeName();
	}

	/**
	 * Checks are applied in order, and a later failure overwrites an earlier message. The name is
	 * compared after trimming. In edit mode, leaving "Speed" unchanged passes because it equals
	 * dataSettings.name, while renaming it to another name the table already holds fails. Returns
	 * the same flag that enables OK.
	 */
	private boolean validateAttributeName() {

		boolean nameIsValid = true;
		String errorMessage = "";

		String name = textFieldAttributeName.getText().trim();

		if(name.isBlank()) {
			nameIsValid = false;
			errorMessage = "Attribute name cannot be empty.";
		}

		if(createAttribute) {
			// In create mode any existing name is rejected, including one that differs only by
			// surrounding spaces, since the text is trimmed first.
			if(attributesTable.attributeNameExits(name)) {
				nameIsValid = false;
				errorMessage = "Attribute name is already in use.";
			}
		}
		else {
			if(dataSettings == null) {
				nameIsValid = false;
				errorMessage = "DataSettings are null.";
			}
			else if(!name.equals(dataSettings.name)) {
				if(attributesTable.attributeNameExits(name)) {
					nameIsValid = false;
					errorMessage = "Attribute name is already in use.";
				}
			}
		}

		// The label is always set, to an empty bold string when valid, so a stale message never
		// remains after the input is corrected.
		lblErrorMessage.setText("<html><b>" + errorMessage + "</b></html>");
		btnOk.setEnabled(nameIsValid);

		return nameIsValid;
	}

	/**
	 * The new object comes from the default constructor, so it has a fresh random uuid and both
	 * the editable and deletable flags are true. In edit mode only the uuid is carried over from
	 * the edited settings, which lets the table match it to the entry it replaces.
	 */
	private void performOk() {
		DataSettings dataSettings = new DataSettings();
		// The name is stored as typed, without the trimming that validation applied.
		dataSettings.name = textFieldAttributeName.getText();
		dataSettings.dataType = (DataType)attributeType.getSelectedItem();

		// Validates again at the moment of saving, because the table's names could differ from
		// when OK was enabled.
		if(validateAttributeName()) {
			if(!createAttribute) {
				dataSettings.uuid = this.dataSettings.uuid;
			}
			attributesTable.addOrUpdateDataSettings(dataSettings);
		}
		else {
			showErrorMessage("Entered settings are not valid. This should have been caught earlier! Cannot save attribute.");
		}
	}

	private void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "Error when creating attribute", JOptionPane.ERROR_MESSAGE);
	}
}
