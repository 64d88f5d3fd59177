/*
 * Shows a Swing form for splitting one network link into two at a chosen point, adding a new node
 * there. setSelectedLink fills in the link's data and proposes an unused node id;
 * setSplitNodeCoordinate and setSplitPosition record the chosen point and its fraction along the
 * link. The split button reads these fields and the selected length rule, adds the node and two
 * replacement links (optionally also for a matching reverse link), removes the old links and
 * clears the form. The selected link, the split fraction and the field values are the state shared
 * between these calls.
 */
package com.welrania.via.queries.networkEditor.split;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.locationtech.jts.geom.Coordinate;

/**
 * Panel for the settings of the split link query
 *
 */
class SplitLinkQuerySettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Used both to check whether generated node and link ids are taken and to reach the network
	 * editor that applies the split.
	 */
	private final NetworkLayerImpl networkLayer;

	private final JLabel lblLinkId;
	private final JTextField textFieldLinkId;
	private final JLabel lblFromNode;
	private final JTextField textFieldFrom;
	private final JLabel lblToNode;
	private final JTextField textFieldTo;
	private final JLabel lblLength;
	private final JFormattedTextField textFieldLength;
	private final JLabel lblBeelineLength;
	private final JFormattedTextField textFieldBeelineLength;
	private JSeparator separator;
	private JLabel lblSplitNodeId;
	private JTextField textFieldSplitNodeId;
	private JLabel lblSplitNodeX;
	private JFormattedTextField textFieldSplitNodeX;
	private JLabel lblSplitNodeY;
	private JFormattedTextField textFieldSplitNodeY;
	private final JLabel lblBeelineDistance;
	private final JFormattedTextField textFieldBeelineDistance;
	private final JLabel lblDefineSplitLength;
	private final JComboBox<String> comboBoxLengthSplitLinks;
	private final JLabel lblFromNodeLength;
	private final JFormattedTextField textFieldFromNodeLength;
	private final JLabel lblToNodeLength;
	private final JFormattedTextField textFieldToNodeLength;
	private final JCheckBox chckbxAlsoSplitInverse;
	private final JButton btnSplitLink;
	private final JButton buttonAbort;

	/**
	 * Null means no link is chosen; the split button then does nothing, and setSplitNodeCoordinate
	 * only clears the point fields.
	 */
	private EditableLink selectedLink;
	/**
	 * Stays NaN until setSplitPosition is called; with the "proportional based on selected split
	 * point" rule, a NaN here makes both new lengths NaN.
	 */
	private double splitPosition = Double.NaN; // number between 0 and 1
	
	/**
	 * The listeners compare getSelectedItem() with these constants by identity (==), which holds
	 * because these same String objects are the ones added to the combo box.
	 */
	private static final String comboBoxEntryEqual = "equal";
	private static final String comboBoxEntryBeelineDistance = "beeline distance";
	private static final String comboBoxEntryProportionalToSelectedPoint = "proportional based on selected split point";
	private static final String comboBoxEntryProportionalToBeelineDistance = "proportional based on beeline distance";
	private static final String comboBoxEntryManual = "enter manually"; 

	public SplitLinkQuerySettingsPanel(final ViaModel model, final NetworkLayerImpl networkLayer) {
		this.networkLayer = networkLayer;

		lblLinkId = new JLabel("Link");

		textFieldLinkId = new JTextField();
		textFieldLinkId.setEditable(false);
		textFieldLinkId.setColumns(10);

		lblFromNode = new JLabel("from Node");

		textFieldFrom = new JTextField();
		textFieldFrom.setEditable(false);
		textFieldFrom.setColumns(10);

		lblToNode = new JLabel("to Node");

		textFieldTo = new JTextField();
		textFieldTo.setEditable(false);
		textFieldTo.setColumns(10);

		lblLength = new JLabel("Length");

		textFieldLength = new JFormattedTextField();
		textFieldLength.setEditable(false);
		textFieldLength.setColumns(10);
		// Giving the formatted field a Double value sets it up for numbers, so later getValue()
		// calls return Double objects that the split code casts.
		textFieldLength.setValue(0.);

		lblBeelineLength = new JLabel("Beeline length");

		textFieldBeelineLength = new JFormattedTextField();
		textFieldBeelineLength.setEditable(false);
		textFieldBeelineLength.setColumns(10);
		textFieldBeelineLength.setValue(0.);

		separator = new JSeparator();

		lblSplitNodeId = new JLabel("split Node");

		textFieldSplitNodeId = new JTextField();
		textFieldSplitNodeId.setEditable(false);
		textFieldSplitNodeId.setColumns(10);

		lblSplitNodeX = new JLabel("x");

		textFieldSplitNodeX = new JFormattedTextField();
		textFieldSplitNodeX.setValue(0.);
		textFieldSplitNodeX.setEditable(false);
		textFieldSplitNodeX.setColumns(10);

		lblSplitNodeY = new JLabel("y");

		textFieldSplitNodeY = new JFormattedTextField();
		textFieldSplitNodeY.setValue(0.);
		textFieldSplitNodeY.setEditable(false);
		textFieldSplitNodeY.setColumns(10);

		lblBeelineDistance = new JLabel("new Beeline length");

		textFieldBeelineDistance = new JFormattedTextField();
		textFieldBeelineDistance.setEditable(false);
		textFieldBeelineDistance.setColumns(10);
		textFieldBeelineDistance.setValue(0.);

		lblDefineSplitLength = new JLabel("Length of split links");

		comboBoxLengthSplitLinks = new JComboBox<String>();
		comboBoxLengthSplitLinks.addItem(comboBoxEntryEqual);
		comboBoxLengthSplitLinks.addItem(comboBoxEntryBeelineDistance);
		comboBoxLengthSplitLinks.addItem(comboBoxEntryProportionalToSelectedPoint);
		comboBoxLengthSplitLinks.addItem(comboBoxEntryProportionalToBeelineDistance);
		comboBoxLengthSplitLinks.addItem(comboBoxEntryManual);

		// Only the "enter manually" rule lets the user type the two lengths; every other rule
		// locks the fields because their lengths are computed when the split button is pressed.
		comboBoxLengthSplitLinks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (comboBoxLengthSplitLinks.getSelectedItem() == comboBoxEntryManual) {
					textFieldFromNodeLength.setEditable(true);
					textFieldToNodeLength.setEditable(true);
				} else {
					textFieldFromNodeLength.setEditable(false);
					textFieldToNodeLength.setEditable(false);
				}
			}
		});

		lblFromNodeLength = new JLabel("from Node");

		textFieldFromNodeLength = new JFormattedTextField();
		textFieldFromNodeLength.setValue(0.);
		textFieldFromNodeLength.setEditable(false);
		textFieldFromNodeLength.setColumns(10);

		lblToNodeLength = new JLabel("to Node");

		textFieldToNodeLength = new JFormattedTextField();
		textFieldToNodeLength.setValue(0.);
		textFieldToNodeLength.setEditable(false);
		textFieldToNodeLength.setColumns(10);

		chckbxAlsoSplitInverse = new JCheckBox("also split inverse link");
		chckbxAlsoSplitInverse.setSelected(true);

		buttonAbort = new JButton("abort");
		// Abort only clears the selection and repaints; it does not change the network.
		buttonAbort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedLink(null);
				model.requestRedraw();
			}
		});

		btnSplitLink = new JButton("split link");
		// Applies the split in a fixed order: add the node, compute lengths, find a reverse link,
		// add the new links, then remove the old ones and reset the form.
		btnSplitLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedLink == null) {
					return;
				}
				Id nodeId = Id.create(textFieldSplitNodeId.getText());
				// The x and y fields must hold a Double here; setSplitNodeCoordinate fills them,
				// while setSelectedLink(null) sets them to null.
				double orgX = (Double) textFieldSplitNodeX.getValue();
				double orgY = (Double) textFieldSplitNodeY.getValue();
				CoordinateTransformation ct = networkLayer.getNetworkLayerData().getCoordinateTransformation();
				// The typed coordinates are passed through the layer's coordinate transformation;
				// the node keeps both the original and the transformed pair.
				Coordinate c = ct.transform(orgX, orgY);
				double x = c.x;
				double y = c.y;
				EditableNode editableNode = new EditableNode(nodeId, orgX, orgY, x, y);
				boolean added = networkLayer.getNetworkEditor().addNode(editableNode);
				// If the editor refuses the node, the method stops before any link is created, so
				// the network is left unchanged.
				if (!added) {
					return;
				}

				// create links
				String modes = selectedLink.getModes();
				double capacity = selectedLink.getCapacity();
				double freespeed = selectedLink.getFreespeed();
				int nOfLanes = selectedLink.getNumberOfLanes();

				// Default for the "equal" rule: each half gets half the old length, e.g. 100 gives
				// 50 and 50.
				double fromLength = selectedLink.getLength() * 0.5;
				double toLength = selectedLink.getLength() * 0.5;
				if (comboBoxLengthSplitLinks.getSelectedItem() == comboBoxEntryManual) {
					fromLength = (Double) textFieldFromNodeLength.getValue();
					toLength = (Double) textFieldToNodeLength.getValue();
				} else if (comboBoxLengthSplitLinks.getSelectedItem() == comboBoxEntryBeelineDistance) {
					// "beeline distance" rule: each half gets the straight-line distance from the
					// transformed split point to that end node; e.g. from (0,0), to (6,0), point
					// (3,4) gives 5 and 5, whatever the old link length was.
					fromLength = Math
							.sqrt(Math.pow(x - selectedLink.getFromNode().getX(), 2)
									+ Math.pow(y - selectedLink.getFromNode().getY(), 2));
					toLength = Math.sqrt(Math.pow(x - selectedLink.getToNode().getX(), 2)
							+ Math.pow(y - selectedLink.getToNode().getY(), 2));
				} else if (comboBoxLengthSplitLinks.getSelectedItem() == comboBoxEntryProportionalToBeelineDistance) {
					// "proportional based on beeline distance" rule: the old length is shared in
					// the ratio of the two straight-line distances; e.g. length 120 with distances
					// 30 and 10 gives 90 and 30, so the total stays 120.
					double fromDistance = Math.sqrt(Math.pow(x - selectedLink.getFromNode().getX(), 2)
							+ Math.pow(y - selectedLink.getFromNode().getY(), 2));
					double toDistance = Math.sqrt(Math.pow(x - selectedLink.getToNode().getX(), 2)
							+ Math.pow(y - selectedLink.getToNode().getY(), 2));
					double distance = fromDistance + toDistance;
					fromLength = selectedLink.getLength() * fromDistance / distance;
					toLength = selectedLink.getLength() * toDistance / distance;
				} else if (comboBoxLengthSplitLinks.getSelectedItem() == comboBoxEntryProportionalToSelectedPoint) {
					// Uses the fraction stored by setSplitPosition; e.g. length 200 and fraction
					// 0.25 gives 50 from the from-node and 150 to the to-node.
					fromLength = selectedLink.getLength() * splitPosition;
					toLength = selectedLink.getLength() * (1 - splitPosition);
				}

				// determine inverse links
				EditableLink inverseLink = null;
				// A reverse link counts only if it runs from this link's to-node to its from-node
				// and has exactly the same modes, capacity, freespeed, lanes and length, with
				// doubles compared by ==; the first such in-link of the from-node is used.
				if (chckbxAlsoSplitInverse.isSelected()) {
					for (EditableLink editableLink : selectedLink.getFromNode().getInLinks()) {
						if (editableLink.getFromNodeId().equals(selectedLink.getToNodeId())
								&& editableLink.getModes().equals(modes) && editableLink.getCapacity() == capacity
								&& editableLink.getFreespeed() == freespeed
								&& editableLink.getNumberOfLanes() == nOfLanes
								&& editableLink.getLength() == selectedLink.getLength()) {
							inverseLink = editableLink;
							break;
						}
					}
				}

				// main link split
				Id fromNodeLinkId = createLinkId(selectedLink.getFromNodeId().toString(), editableNode.getId().toString());
				Id toNodeLinkId = createLinkId(editableNode.getId().toString(), selectedLink.getToNodeId().toString());
				
				// Both halves copy the old link's modes, capacity, freespeed and lanes; only the
				// endpoints and lengths differ.
				EditableLink fromNodeLink = new EditableLink(fromNodeLinkId, selectedLink.getFromNode(), editableNode,
						modes, capacity, freespeed, nOfLanes, fromLength);
				EditableLink toNodeLink = new EditableLink(toNodeLinkId, editableNode, selectedLink.getToNode(),
						modes, capacity, freespeed, nOfLanes, toLength);
				// New links are added before any old one is removed, so the node pair stays
				// connected throughout the edit.
				networkLayer.getNetworkEditor().addLink(fromNodeLink);
				networkLayer.getNetworkEditor().addLink(toNodeLink);

				// inverse link split
				if (inverseLink != null) {
					// The reverse halves run split node to from-node and to-node to split node,
					// reusing fromLength and toLength so each stretch has the same length in both
					// directions.
					Id inverseFromNodeLinkId = createLinkId(editableNode.getId().toString(), selectedLink.getFromNodeId().toString());
					Id inverseToNodeLinkId = createLinkId(selectedLink.getToNodeId().toString(), editableNode.getId().toString());
					EditableLink inverseFromNodeLink = new EditableLink(inverseFromNodeLinkId, editableNode, selectedLink.getFromNode(),
							modes, capacity, freespeed, nOfLanes, fromLength);
					EditableLink inverseToNodeLink = new EditableLink(inverseToNodeLinkId, selectedLink.getToNode(),
							editableNode, modes, capacity, freespeed, nOfLanes, toLength);
					networkLayer.getNetworkEditor().addLink(inverseFromNodeLink);
					networkLayer.getNetworkEditor().addLink(inverseToNodeLink);
					networkLayer.getNetworkEditor().removeLink(inverseLink);
				}

				// The old link goes last, and clearing the selection afterwards resets every field
				// and stops a second press from splitting it again.
				networkLayer.getNetworkEditor().removeLink(selectedLink);
				setSelectedLink(null);
				networkLayer.getNetworkEditor().triggerRedraw();
			}
		});

		// GroupLayout needs every component placed in both a horizontal and a vertical group; the
		// horizontal one puts labels in a column next to stretchable fields, and the vertical one
		// stacks the rows in display order.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGroup(groupLayout
										.createSequentialGroup().addGroup(groupLayout
												.createParallelGroup(Alignment.LEADING).addComponent(lblLinkId)
												.addComponent(lblFromNode).addComponent(lblToNode)
												.addComponent(lblLength).addComponent(lblBeelineLength))
										.addGap(34)
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(textFieldLength, GroupLayout.DEFAULT_SIZE, 438,
														Short.MAX_VALUE)
												.addComponent(textFieldTo, GroupLayout.DEFAULT_SIZE, 438,
														Short.MAX_VALUE)
												.addComponent(textFieldFrom, GroupLayout.DEFAULT_SIZE, 438,
														Short.MAX_VALUE)
												.addComponent(textFieldLinkId, GroupLayout.DEFAULT_SIZE, 438,
														Short.MAX_VALUE)
												.addComponent(textFieldBeelineLength, GroupLayout.DEFAULT_SIZE, 438,
														Short.MAX_VALUE))
										.addGap(0))
								.addGroup(groupLayout.createSequentialGroup()
										.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
												.addComponent(chckbxAlsoSplitInverse)
												.addGroup(groupLayout.createSequentialGroup()
														.addComponent(buttonAbort, GroupLayout.PREFERRED_SIZE, 100,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnSplitLink))
												.addGroup(groupLayout
														.createSequentialGroup().addGap(20)
														.addGroup(groupLayout
																.createParallelGroup(Alignment.LEADING)
																.addGroup(groupLayout.createSequentialGroup()
																		.addComponent(lblFromNodeLength).addGap(39)
																		.addComponent(textFieldFromNodeLength,
																				GroupLayout.DEFAULT_SIZE, 430,
																				Short.MAX_VALUE))
																.addGroup(groupLayout.createSequentialGroup()
																		.addComponent(lblToNodeLength).addGap(51)
																		.addComponent(textFieldToNodeLength,
																				GroupLayout.DEFAULT_SIZE, 430,
																				Short.MAX_VALUE))))
												.addGroup(groupLayout.createSequentialGroup().addComponent(lblBeelineDistance)
														.addGap(18)
														.addComponent(textFieldBeelineDistance,
																GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE))
												.addComponent(lblDefineSplitLength)
												.addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout
														.createParallelGroup(Alignment.LEADING).addComponent(lblSplitNodeId)
														.addComponent(lblSplitNodeX).addComponent(lblSplitNodeY))
														.addGap(61)
														.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																.addComponent(textFieldSplitNodeY,
																		GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
																.addComponent(textFieldSplitNodeX,
																		GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
																.addComponent(textFieldSplitNodeId,
																		GroupLayout.DEFAULT_SIZE, 431,
																		Short.MAX_VALUE))))
										.addPreferredGap(ComponentPlacement.RELATED)))
						.addGap(0))
						.addGroup(groupLayout.createSequentialGroup().addGap(20)
								.addComponent(comboBoxLengthSplitLinks, 0, 529, Short.MAX_VALUE)));
		// Rows run top to bottom: link data, separator, split node data, length rule, the two
		// lengths, the checkbox, then the two buttons on one baseline row.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup()
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblLinkId)
								.addComponent(textFieldLinkId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblFromNode)
								.addComponent(textFieldFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(textFieldTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(lblToNode))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblLength)
								.addComponent(textFieldLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblBeelineLength)
								.addComponent(textFieldBeelineLength, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblSplitNodeId)
								.addComponent(textFieldSplitNodeId, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblSplitNodeX)
								.addComponent(textFieldSplitNodeX, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblSplitNodeY)
								.addComponent(textFieldSplitNodeY, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(textFieldBeelineDistance, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblBeelineDistance))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(lblDefineSplitLength).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(comboBoxLengthSplitLinks, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblFromNodeLength)
								.addComponent(textFieldFromNodeLength, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblToNodeLength)
								.addComponent(textFieldToNodeLength, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(chckbxAlsoSplitInverse)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnSplitLink)
								.addComponent(buttonAbort))
						.addContainerGap()));
		setLayout(groupLayout);
	}

	/**
	 * Null clears every field and the selection; otherwise fills in the link's data and proposes a
	 * split node id. The split fraction is left as it was.
	 */
	public void setSelectedLink(EditableLink editableLink) {
		if (editableLink == null) {
			// Reset state: ids become empty text, lengths show 0, and the point and new beeline
			// fields become null, so getSplitNodeX and getSplitNodeY return NaN.
			textFieldLinkId.setText("");
			textFieldFrom.setText("");
			textFieldTo.setText("");
			textFieldLength.setValue(0.);
			textFieldBeelineLength.setValue(0.);
			textFieldBeelineDistance.setValue(null);
			textFieldFromNodeLength.setValue(0.);
			textFieldToNodeLength.setValue(0.);
			textFieldSplitNodeId.setText("");
			textFieldSplitNodeX.setValue(null);
			textFieldSplitNodeY.setValue(null);
			selectedLink = null;
		} else {
			textFieldLinkId.setText(editableLink.getId().toString());
			textFieldFrom.setText(editableLink.getFromNodeId().toString());
			textFieldTo.setText(editableLink.getToNodeId().toString());
			textFieldLength.setValue(editableLink.getLength());
			// Beeline length is the straight distance between the link's end coordinates, e.g.
			// from (0,0) to (3,4) gives 5.
			double deltaX = editableLink.getToX() - editableLink.getFromX();
			double deltaY = editableLink.getToY() - editableLink.getFromY();
			textFieldBeelineLength.setValue(Math.sqrt(deltaX * deltaX + deltaY * deltaY));
			textFieldFromNodeLength.setValue(0.);
			textFieldToNodeLength.setValue(0.);
			// createNodeId builds its id from the from and to text fields, so those must be filled
			// in first, as they are above.
			textFieldSplitNodeId.setText(createNodeId().toString());
			// Assigned last, after all fields show the new link's data.
			selectedLink = editableLink;
		}
	}
	
	EditableLink getSelectedLink() {
		return selectedLink;
	}

	/**
	 * Stores the chosen point and shows, as the new beeline length, the sum of its straight
	 * distances to both end nodes; e.g. ends (0,0) and (6,0) with point (3,4) give 5 + 5 = 10,
	 * against a beeline of 6. With no link selected, the three fields are cleared instead.
	 */
	void setSplitNodeCoordinate(double x, double y) {
		if (selectedLink != null) {
			double x1 = selectedLink.getFromNode().getX();
			double y1 = selectedLink.getFromNode().getY();
			double dx1 = x1 - x;
			double dy1 = y1 - y;
			double l1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
			double x2 = selectedLink.getToNode().getX();
			double y2 = selectedLink.getToNode().getY();
			double dx2 = x2 - x;
			double dy2 = y2 - y;
			double l2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
			double l = l1 + l2;
			textFieldBeelineDistance.setValue(l);
			textFieldSplitNodeX.setValue(x);
			textFieldSplitNodeY.setValue(y);
		} else {
			textFieldBeelineDistance.setValue(null);
			textFieldSplitNodeX.setValue(null);
			textFieldSplitNodeY.setValue(null);
		}
	}
	
	/**
	 * Returns NaN when no point is stored, so callers can tell "unset" from a real coordinate
	 * without handling null.
	 */
	double getSplitNodeX() {
		if (textFieldSplitNodeX.getValue() == null) {
			return Double.NaN;
		}
		return (Double) textFieldSplitNodeX.getValue();
	}
	
	double getSplitNodeY() {
		if (textFieldSplitNodeY.getValue() == null) {
			return Double.NaN;
		}
		return (Double) textFieldSplitNodeY.getValue();
	}

	/**
	 * The fraction along the link (0 at the from-node, 1 at the to-node) is supplied from outside;
	 * it is only read when the split button is pressed with the matching length rule.
	 */
	void setSplitPosition(double value) {
		this.splitPosition = value;
	}
	
	double getSplitPosition() {
		return splitPosition;
	}
	
	/**
	 * Proposes "from_to" from the shown node ids; if a node with that id exists, tries
	 * "from_to_0", "from_to_1" and so on until one is unused, e.g. nodes 7 and 9 give "7_9", or
	 * "7_9_0" if "7_9" is taken.
	 */
	private Id createNodeId() {
		String from = textFieldFrom.getText();
		String to = textFieldTo.getText();
		Id id = Id.create(from + "_" + to);
		if (networkLayer.getNode(id) != null) {
			int i = 0;
			do {
				id = Id.create(from + "_" + to + "_" + i);
				i++;
			} while (networkLayer.getNode(id) != null);
		}
		// The free id is passed through IdCache.get before it is returned.
		return IdCache.get(id);
	}

	/**
	 * Same numbering scheme as createNodeId, checked against the layer's links instead of its
	 * nodes; e.g. from node 7 to split node 7_9 gives "7_7_9", or "7_7_9_0" if that link exists.
	 */
	private Id createLinkId(String from, String to) {
		Id id = Id.create(from + "_" + to);
		if (networkLayer.getLink(id) != null) {
			int i = 0;
			do {
				id = Id.create(from + "_" + to + "_" + i);
				i++;
			} while (networkLayer.getLink(id) != null);
		}
		return IdCache.get(id);
	}

}
