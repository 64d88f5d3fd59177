/*
 * Builds the label layer's toolbar: three query buttons for selecting, adding and editing labels,
 * plus a setup button that opens LabelSetupDialog. Each query button wraps a JIconButton and a
 * mouse handler built on a query handler for the same layer. The constructor registers each query
 * button in the model's registry. dispose() removes those three registrations, so it has to be
 * called when the panel is dropped, and it reaches the registry through the layer the panel was
 * built with.
 */
package com.welrania.via.layers.labels;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.layers.labels.add.AddLabelMouseHandler;
import com.welrania.via.layers.labels.add.AddLabelQueryHandler;
import com.welrania.via.layers.labels.edit.EditLabelMouseHandler;
import com.welrania.via.layers.labels.edit.EditLabelQueryHandler;
import com.welrania.via.layers.labels.select.SelectLabelQueryHandler;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Panel with the select, add, edit and setup buttons of the label layer.
 */
class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	// The reference to the label layer
	private final LabelLayer layer;
	
	// The buttons
	private final QueryMouseButton queryButton;
	/**
	 * Kept with queryButton only so dispose() can remove the same instances the constructor
	 * registered.
	 */
	private final QueryMouseButton addLabelQueryButton;
	private final QueryMouseButton editLabelQueryButton;
	
	public SettingsPanel(LabelLayer lineLayer) {
		this.layer = lineLayer;
		final ViaModel model = this.layer.getModel();
				
		JIconButton btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
		// The dialog's dispose() runs on whatever showDialog() returns, as soon as it returns;
		// each click builds a new dialog.
		btnSetup.addActionListener(e -> new LabelSetupDialog(lineLayer).showDialog().dispose());
		
		// Select, add and edit get the same small UI and 2-pixel empty border; only the icon,
		// tooltip and handler differ.
		JIconButton btnQuery = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/queryLabels_24.png"));
		btnQuery.setToolTipText("Select label");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		SelectLabelQueryHandler queryHandler = new SelectLabelQueryHandler(this.layer);
		DefaultQueryMouseHandler queryMouseHandler = new DefaultQueryMouseHandler(model, queryHandler);
		this.queryButton = new QueryMouseButton(queryMouseHandler, btnQuery);
		model.registry().register(this.queryButton);
		
		JIconButton btnAdd = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/addLabels_24.png"));
		btnAdd.setToolTipText("Add label");
		btnAdd.setUI(new SmallToolbarButtonUI());
		btnAdd.setBorder(new EmptyBorder(2, 2, 2, 2));
		AddLabelQueryHandler addQueryHandler = new AddLabelQueryHandler(this.layer);
		AddLabelMouseHandler addMouseHandler = new AddLabelMouseHandler(model, addQueryHandler, this.layer);
		// The add handler disallows drag, while the edit handler below allows it.
		addMouseHandler.setAllowDrag(false);
		this.addLabelQueryButton = new QueryMouseButton(addMouseHandler, btnAdd);
		model.registry().register(this.addLabelQueryButton);
		
		JIconButton btnEdit = new JIconButton(ViaResource.getIcon(SettingsPanel.class, "images/editLabels_24.png"));
		btnEdit.setToolTipText("Edit label");
		btnEdit.setUI(new SmallToolbarButtonUI());
		btnEdit.setBorder(new EmptyBorder(2, 2, 2, 2));
		EditLabelQueryHandler editQueryHandler = new EditLabelQueryHandler(this.layer);
		EditLabelMouseHandler editMouseHandler = new EditLabelMouseHandler(model, editQueryHandler, this.layer);
		editMouseHandler.setAllowDrag(true);
		this.editLabelQueryButton = new QueryMouseButton(editMouseHandler, btnEdit);
		model.registry().register(this.editLabelQueryButton);
		
		setOpaque(false);		
		// This local GroupLayout is named layer and shadows the field from here on, so the label
		// layer has to be reached as this.layer.
		GroupLayout layer = new GroupLayout(this);
		// The leading gap stretches from 1 pixel upward, pushing the four buttons against the
		// right edge in the order select, add, edit, setup.
		layer.setHorizontalGroup(
				layer.createParallelGroup(Alignment.TRAILING)
					.addGroup(layer.createSequentialGroup()
						.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		// A single row between container gaps, with the buttons aligned on their bottom edges.
		layer.setVerticalGroup(
				layer.createParallelGroup(Alignment.LEADING)
					.addGroup(layer.createSequentialGroup()
						.addContainerGap()
						.addGroup(layer.createParallelGroup(Alignment.TRAILING)
							.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));
		setLayout(layer);
	}
	
	/**
	 * The setup button was never registered, so these three removals undo every register call made
	 * by the constructor.
	 */
	void dispose() {
		this.layer.getModel().registry().remove(this.queryButton);
		this.layer.getModel().registry().remove(this.addLabelQueryButton);
		this.layer.getModel().registry().remove(this.editLabelQueryButton);
	}	
}
