/*
 * Swing panel showing the proposed node id read-only, editable X and Y values, and a button that
 * creates the node. Results fill the fields through setId and the coordinate setters, and the
 * coordinate setters also re-enable the button. Pressing the button maps the entered coordinates
 * through the layer's coordinate transformation and hands an EditableNode to the network editor.
 * After a successful add the button stays disabled until coordinates are set again, so one
 * placement cannot be added twice.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.utils.data.Id;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.locationtech.jts.geom.Coordinate;

class AddNodeQuerySettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ViaModel model;

	private final JCheckBoxMenuItem wildcardMenuItemFrom = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JCheckBoxMenuItem wildcardMenuItemTo = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JLabel lblId;
	private final JTextField textFieldId;
	private final JLabel lblY;
	private final JFormattedTextField textFieldY;
	private final JLabel lblX;
	private final JFormattedTextField textFieldX;
	private final JButton btnAddNode;

	public AddNodeQuerySettingsPanel(ViaModel model, NetworkLayerImpl networkLayer) {
		this.model = model;

		JPopupMenu menuX = new JPopupMenu();
		menuX.add(wildcardMenuItemFrom);

		JPopupMenu menuY = new JPopupMenu();
		menuY.add(wildcardMenuItemTo);

		lblId = new JLabel("Id");

		textFieldId = new JTextField();
		// Only setId fills this field, with the free id a result proposed; the user cannot type
		// one.
		textFieldId.setEditable(false);
		textFieldId.setColumns(10);

		lblY = new JLabel("Y");

		textFieldY = new JFormattedTextField();
		textFieldY.setColumns(10);
		// Starting with a Double value matters because the button handler and the getters cast
		// getValue() to double.
		textFieldY.setValue(0.0);	// Default value

		lblX = new JLabel("X");

		textFieldX = new JFormattedTextField();
		textFieldX.setColumns(10);
		textFieldX.setValue(0.0);	// Default value

		btnAddNode = new JButton("add node");

		btnAddNode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// process input values to create a new ID
				Id id = Id.create(textFieldId.getText());

				// exit method if node id is empty
				if (id.toString().isEmpty()) {
					return;
				}

				// create a new editable node
				double orgX = (double)textFieldX.getValue();
				double orgY = (double)textFieldY.getValue();
				// The entered values are kept as the original coordinates; the transformation maps
				// them to a second pair, and the node stores both, originals first.
				CoordinateTransformation ct = networkLayer.getNetworkLayerData().getCoordinateTransformation();
				Coordinate c = ct.transform(orgX,  orgY);
				double x = c.x;
				double y = c.y;
				EditableNode editableNode = new EditableNode(id, orgX, orgY, x, y);

				// try to add the new node and redraw
				boolean added = networkLayer.getNetworkEditor().addNode(editableNode);
				// The redraw is requested whether or not addNode accepted the node.
				networkLayer.getNetworkEditor().triggerRedraw();

				// disable the add node button after node has been added
				if (added) {
					// If addNode returns false the button stays enabled, so the user can change
					// the values and try again.
					btnAddNode.setEnabled(false);
				}
			}
		});

		// Labels sit in one column and the fields and button in a second; the fields have a
		// preferred width of 416 and can stretch to Short.MAX_VALUE. Vertically the rows are Id,
		// X, Y, then the button.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblX)
						.addComponent(lblId)
						.addComponent(lblY))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(textFieldY, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE)
						.addComponent(textFieldX, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE)
						.addComponent(textFieldId, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE)
						.addComponent(btnAddNode))
					.addContainerGap()));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(textFieldId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblId))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblX)
						.addComponent(textFieldX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(textFieldY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblY))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(btnAddNode)
					.addContainerGap()));
		setLayout(groupLayout);
	}

	public void setId(Id id) {
		// Only the text changes; the button's enabled state is left to the coordinate setters.
		textFieldId.setText(id.toString());
	}

	public void setCoordinateX(double x) {
		textFieldX.setValue(x);
		// Re-enabling here undoes the disable from an earlier successful add, so each new result
		// allows one more node.
		btnAddNode.setEnabled(true);
		model.requestRedraw();
	}

	/**
	 * Set the Coordinate Y
	 *
	 * @param y the Y Coordinate
	 */
	public void setCoordinateY(double y) {
		textFieldY.setValue(y);
		// Results call both coordinate setters, so each new position enables the button and
		// requests a redraw twice.
		btnAddNode.setEnabled(true);
		model.requestRedraw();
	}

	/**
	 * gets the current value of the Coordinate x in the text field
	 *
	 * @return X coordinate as double
	 */
	public double getCoordinateX() {
		// JFormattedTextField returns its last committed value here, not text that is still being
		// typed.
		return (double) textFieldX.getValue();
	}

	/**
	 * gets the current value of the Coordinate y in the text field
	 *
	 * @return Y coordinate as double
	 */
	public double getCoordinateY() {
		return (double) textFieldY.getValue();
	}
}
