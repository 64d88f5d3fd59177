/*
 * Swing form for defining one new link: its id, from and to node ids, length, capacity, lanes,
 * freespeed and modes, plus preview and direction controls. Other code fills the node fields
 * through setFromNodeId and setToNodeId. Each of these regenerates a unique id, recalculates the
 * straight-line length, re-enables the add button and requests a redraw so AddLinkQueryResult's
 * preview updates. When a search field fires its action, a node search runs and its result is
 * posted to the model's query results. The add button reads all fields, builds an EditableLink and
 * hands it to the network editor, and it disables itself once the editor accepts it.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jdesktop.swingx.JXSearchField;

class AddLinkQuerySettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private final NetworkLayerImpl networkLayer;
	private final JLabel lblToLink;
	private final JXSearchField textFieldFrom;
	private final JLabel lblFromLink;
	private final JXSearchField textFieldTo;
	/**
	 * Wildcard toggles shown in each search field's find popup; each is read every time that
	 * field's search runs and is passed on to the node search.
	 */
	private final JCheckBoxMenuItem wildcardMenuItemFrom = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JCheckBoxMenuItem wildcardMenuItemTo = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JLabel lblId;
	private final JTextField textFieldId;
	private final JLabel lblLength;
	private final JFormattedTextField textFieldLength;
	private final JButton btnCalc;
	private final JLabel lblCapacity;
	private final JFormattedTextField textFieldCapacity;
	private final JLabel lblLanes;
	private final JFormattedTextField textFieldLanes;
	private final JLabel lblFreespeed;
	private final JFormattedTextField textFieldFreespeed;
	private final JLabel lblModes;
	private final JFormattedTextField textFieldModes;
	private final JCheckBox chckbxShowPreview;
	private final JButton btnInverseDirection;
	private final JButton btnAddLink;
	private final ActionListener textFieldToActionListener;
	private final ActionListener textFieldFromActionListener;

	/**
	 * Create the panel.
	 */
	public AddLinkQuerySettingsPanel(ViaModel model, NetworkLayerImpl networkLayer) {
		this.model = model;
		this.networkLayer = networkLayer;

		this.lblId = new JLabel("Id");

		this.textFieldId = new JTextField();
		// Read-only: the id is set only by createId, from the from and to fields.
		this.textFieldId.setEditable(false);
		this.textFieldId.setColumns(10);

		this.lblFromLink = new JLabel("from Link");

		this.textFieldFrom = new JXSearchField("from Link Id");
		this.textFieldFrom.setColumns(10);
		// Delay in milliseconds after typing stops before the field fires its search action, which
		// runs the listener registered at the end of the constructor.
		this.textFieldFrom.setInstantSearchDelay(750);
		JPopupMenu menuX = new JPopupMenu();
		menuX.add(this.wildcardMenuItemFrom);
		this.textFieldFrom.setFindPopupMenu(menuX);

		this.lblToLink = new JLabel("to Link");

		this.textFieldTo = new JXSearchField("to Link Id");
		this.textFieldTo.setColumns(10);
		this.textFieldTo.setInstantSearchDelay(750);
		JPopupMenu menuY = new JPopupMenu();
		menuY.add(this.wildcardMenuItemTo);
		this.textFieldTo.setFindPopupMenu(menuY);

		this.lblLength = new JLabel("Length");

		this.textFieldLength = new JFormattedTextField();
		this.textFieldLength.setColumns(10);
		// The initial values set each formatted field's value type, Double for length, capacity
		// and freespeed and Integer for lanes, which the casts in the add button expect.
		this.textFieldLength.setValue(0.0);

		this.btnCalc = new JButton("calc");
		this.btnCalc.addActionListener(e -> calcDistance());

		this.lblCapacity = new JLabel("Capacity");

		this.textFieldCapacity = new JFormattedTextField();
		this.textFieldCapacity.setColumns(10);
		this.textFieldCapacity.setValue(0.0);

		this.lblLanes = new JLabel("Lanes");

		this.textFieldLanes = new JFormattedTextField();
		this.textFieldLanes.setColumns(10);
		this.textFieldLanes.setValue(1);

		this.lblFreespeed = new JLabel("Freespeed");

		this.textFieldFreespeed = new JFormattedTextField();
		this.textFieldFreespeed.setColumns(10);
		// 50 km/h in m/s
		this.textFieldFreespeed.setValue(13.88888888888889);

		this.lblModes = new JLabel("Modes");

		// Holds a String; the add button reads its raw text, while setModes sets its value.
		this.textFieldModes = new JFormattedTextField("car");
		this.textFieldModes.setColumns(10);

		this.btnAddLink = new JButton("add link");
		this.btnAddLink.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The id comes from the read-only id field; an empty id, as createId leaves it
				// when either node field is empty, stops the add.
				Id id = IdCache.get(Id.create(textFieldId.getText()));
				if (id.toString().isEmpty()) return;

				Id fromNodeId = getFromNodeId();
				Id toNodeId = getToNodeId();
				// Both node ids must be filled, and below both nodes must exist in the editor;
				// otherwise the click does nothing and shows no message.
				if (fromNodeId == null || toNodeId == null) return;

				EditableNode fromNode = networkLayer.getNetworkEditor().getNode(fromNodeId);
				EditableNode toNode = networkLayer.getNetworkEditor().getNode(toNodeId);
				if (fromNode == null || toNode == null) return;

				String modes = textFieldModes.getText();
				// These casts rely on the fields still holding the Double and Integer types set in
				// the constructor and setters.
				double freespeed = (Double) textFieldFreespeed.getValue();
				double capacity = (Double) textFieldCapacity.getValue();
				int nOfLanes = (Integer) textFieldLanes.getValue();
				double length = (Double) textFieldLength.getValue();

				EditableLink editableLink = new EditableLink(id, fromNode, toNode, modes, capacity, freespeed, nOfLanes, length);

				// Disabling after a successful add blocks adding the same id twice until a from or
				// to change re-enables the button.
				boolean added = networkLayer.getNetworkEditor().addLink(editableLink);
				if (added) {
					btnAddLink.setEnabled(false);
				}
			}
		});

		this.chckbxShowPreview = new JCheckBox("Show preview", true);
		// Toggling only requests a redraw; the preview itself reads showPreview while drawing.
		this.chckbxShowPreview.addActionListener(e -> {
			model.requestRedraw();
		});

		this.btnInverseDirection = new JButton("inverse direction");
		this.btnInverseDirection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both ids are read before either setter runs, because setFromNodeId overwrites
				// the field that getFromNodeId reads. Swapping A to B gives B to A: the first
				// setter briefly builds the id B_B, and the second corrects it to B_A.
				Id fromId = getFromNodeId();
				Id toId = getToNodeId();
				setFromNodeId(toId);
				setToNodeId(fromId);
				model.requestRedraw();
			}
		});

		// Two columns, with labels on the left and inputs on the right; calc sits beside length,
		// and the two buttons share the last row.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(this.lblModes)
								.addComponent(this.lblFreespeed)
								.addComponent(this.lblToLink)
								.addComponent(this.lblLength)
								.addComponent(this.lblFromLink)
								.addComponent(this.lblId)
								.addComponent(this.lblCapacity)
								.addComponent(this.lblLanes))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(this.chckbxShowPreview,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldModes, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldLanes, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldCapacity, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldFrom, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
										.addComponent(this.textFieldLength,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
										.addPreferredGap(ComponentPlacement.UNRELATED)
										.addComponent(this.btnCalc))
								.addComponent(this.textFieldTo, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldFreespeed, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addComponent(this.textFieldId, Alignment.TRAILING,GroupLayout.DEFAULT_SIZE,100,Short.MAX_VALUE)
								.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
										.addComponent(this.btnInverseDirection)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(this.btnAddLink))
								)
						.addContainerGap())
				);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
			.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.textFieldId,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(this.lblId))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.lblFromLink)
							.addComponent(this.textFieldFrom,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.textFieldTo,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(this.lblToLink))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.lblLength)
							.addComponent(this.textFieldLength,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(this.btnCalc,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.lblFreespeed)
							.addComponent(this.textFieldFreespeed,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.textFieldCapacity,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(this.lblCapacity))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.lblLanes)
							.addComponent(this.textFieldLanes,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.lblModes)
							.addComponent(this.textFieldModes,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(this.chckbxShowPreview)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(this.btnAddLink,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
							.addComponent(this.btnInverseDirection,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(groupLayout);

		this.textFieldFromActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only nodes are searched. A fresh NetworkEditorQueryHandler is built on each
				// search so the current wildcard setting applies, and a non-null result is added
				// to the model's query results.
				boolean findNodes = true;
				boolean supportWildcards = wildcardMenuItemFrom.isSelected();
				NetworkEditorQueryHandler queryHandler = new NetworkEditorQueryHandler(model, networkLayer);
				queryHandler.setFindNodes(findNodes);
				queryHandler.setSupportWildcards(supportWildcards);

				QueryResult res = queryHandler.doQuery(textFieldFrom.getText());
				if (res != null) {
					model.queryResults().addQueryResult(res);
				}
			}
		};
		// Same as the from listener, but for the to field and its wildcard toggle.
		this.textFieldToActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean findNodes = true;
				boolean supportWildcards = wildcardMenuItemTo.isSelected();
				NetworkEditorQueryHandler queryHandler = new NetworkEditorQueryHandler(model, networkLayer);
				queryHandler.setFindNodes(findNodes);
				queryHandler.setSupportWildcards(supportWildcards);

				QueryResult res = queryHandler.doQuery(textFieldTo.getText());
				if (res != null) {
					model.queryResults().addQueryResult(res);
				}
			}
		};
		this.textFieldFrom.addActionListener(this.textFieldFromActionListener);
		this.textFieldTo.addActionListener(this.textFieldToActionListener);

	}

	/**
	 * Null clears the field. The text must be set before createId and calcDistance, which read it,
	 * and re-enabling the button allows another link to be added after a previous one.
	 */
	public void setFromNodeId(Id id) {
		String text = "";
		if (id != null) {
			text = id.toString();
		}
		this.textFieldFrom.setText(text);

		createId();
		calcDistance();
		this.btnAddLink.setEnabled(true);
		this.model.requestRedraw();
	}

	public void setToNodeId(Id id) {
		String text = "";
		if (id != null) {
			text = id.toString();
		}
		this.textFieldTo.setText(text);

		createId();
		calcDistance();
		this.btnAddLink.setEnabled(true);
		this.model.requestRedraw();
	}

	public void setModes(String modes) {
		this.textFieldModes.setValue(modes);
	}

	public void setFreespeed(double freespeed) {
		this.textFieldFreespeed.setValue(freespeed);
	}

	public void setCapacity(double capacity) {
		this.textFieldCapacity.setValue(capacity);
	}

	public void setNOfLanes(int lanes) {
		this.textFieldLanes.setValue(lanes);
	}

	/**
	 * The value set here is overwritten by calcDistance whenever a node id changes and both nodes
	 * exist.
	 */
	public void setLength(double length) {
		this.textFieldLength.setValue(length);
	}

	/**
	 * Creates an Id from the raw field text on each call without checking that the node exists;
	 * empty text gives null.
	 */
	public Id getFromNodeId() {
		if (!this.textFieldFrom.getText().isEmpty()) {
			return Id.create(this.textFieldFrom.getText());
		} else {
			return null;
		}
	}

	public Id getToNodeId() {
		if (!this.textFieldTo.getText().isEmpty()) {
			return Id.create(this.textFieldTo.getText());
		} else {
			return null;
		}
	}

	/**
	 * Read by AddLinkQueryResult.display on every draw to decide whether to show the preview.
	 */
	public boolean showPreview() {
		return this.chckbxShowPreview.isSelected();
	}

	/**
	 * Straight-line distance in model coordinates between the two nodes; nodes at (0,0) and (3,4)
	 * give 5. If either node is not found, the length field keeps its old value. Unlike
	 * getFromNodeId, this passes the text to Id.create even when it is empty.
	 */
	private void calcDistance() {
		EditableNode fromNode = this.networkLayer.getNetworkEditor().getNode(Id.create(this.textFieldFrom.getText()));
		EditableNode toNode = this.networkLayer.getNetworkEditor().getNode(Id.create(this.textFieldTo.getText()));
		if (fromNode != null && toNode != null) {
			double dx = toNode.getX() - fromNode.getX();
			double dy = toNode.getY() - fromNode.getY();
			double distance = Math.sqrt(dx * dx + dy * dy);
			this.textFieldLength.setValue(distance);
		}
	}

	/**
	 * Proposes from_to as the id. If the layer already has a link with that id, it tries
	 * from_to_0, from_to_1 and so on until one is free; with A_B and A_B_0 taken, from A and to B
	 * gives A_B_1. If either field is empty the id field is cleared, which makes the add button do
	 * nothing.
	 */
	private void createId() {
		String from = this.textFieldFrom.getText();
		String to = this.textFieldTo.getText();

		if (!from.isEmpty() && !to.isEmpty()) {
			Id id = Id.create(from + "_" + to);
			if (this.networkLayer.getLink(id) != null) {
				// Trying <From Id>_<To Id>_0, <From Id>_<To Id>_1, ...
				int i = 0;
				do {
					id = Id.create(from + "_" + to + "_" + i);
					i++;
				} while (this.networkLayer.getLink(id) != null);
			}
			this.textFieldId.setText(id.toString());
		} else {
			this.textFieldId.setText("");
		}
	}
}
