/*
 * Builds a row of seven small icon buttons that switch the network layer into its editing tools:
 * query and drag, add links, add nodes, move nodes, move links, remove, and split links. For each
 * tool the constructor makes a JIconButton, builds the matching query and mouse handlers from the
 * layer's model and the layer itself, joins handler and button in a QueryMouseButton, and
 * registers that with the model's registry. The layer and the seven QueryMouseButton fields are
 * kept so that dispose can remove from the same registry exactly the objects the constructor
 * registered. The three move and split mouse handlers stay reachable from other classes in the
 * package.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.networkEditor.add.AddLinkQueryHandler;
import com.welrania.via.queries.networkEditor.add.AddNodeQueryHandler;
import com.welrania.via.queries.networkEditor.move.MoveLinkMouseHandler;
import com.welrania.via.queries.networkEditor.move.MoveNodeHereMouseHandler;
import com.welrania.via.queries.networkEditor.move.MoveNodeMouseHandler;
import com.welrania.via.queries.networkEditor.remove.RemoveNodesAndLinksQueryHandler;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;
import com.welrania.via.queries.networkEditor.split.SplitLinkMouseHandler;
import com.welrania.via.queries.networkEditor.split.SplitLinkQueryHandler;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

class EditorSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept only so dispose reaches the same model registry that the constructor registered the
	 * buttons with.
	 */
	private final NetworkLayerImpl layer;

	/**
	 * Each button wrapper is held in a field because dispose must pass the identical instances
	 * back to the registry.
	 */
	private final QueryMouseButton queryButton;
	private final QueryMouseButton addLinksButton;
	private final QueryMouseButton addNodesQueryButton;
	private final QueryMouseButton moveNodesQueryButton;
	private final QueryMouseButton moveLinksQueryButton;
	private final QueryMouseButton removeNodesAndLinksQueryButton;
	private final QueryMouseButton splitLinksQueryButton;

	/**
	 * Package-private and final, so other classes in this package can reach these handlers after
	 * construction; this class itself does nothing further with them.
	 */
	final MoveNodeMouseHandler moveNodeMouseHandler;
	final MoveLinkMouseHandler moveLinkMouseHandler;
	final SplitLinkMouseHandler splitLinkMouseHandler;

	public EditorSettingsPanel(NetworkLayerImpl layer) {
		this.layer = layer;
		ViaModel model = layer.getModel();

		// Query Button
		JIconButton btnQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/query_24.png"));
		btnQuery.setToolTipText("Find and edit network element");
		btnQuery.setUI(new SmallToolbarButtonUI());
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		// The query handler and the move-here mouse handler refer to each other: the mouse handler
		// is built with the query handler, and only afterwards can the query handler be given the
		// mouse handler. Reordering these steps would leave one side without its partner.
		NetworkEditorQueryHandler queryHandler = new NetworkEditorQueryHandler(model, this.layer);
		MoveNodeHereMouseHandler moveNodeHereMouseHandler = new MoveNodeHereMouseHandler(model, queryHandler);
		// Dragging is switched on for the query tool and the remove tool but off for both add
		// tools, so a drag gesture only reaches the handler in the first two.
		moveNodeHereMouseHandler.setAllowDrag(true);
		queryHandler.setMouseHandler(moveNodeHereMouseHandler);
		queryButton = new QueryMouseButton(moveNodeHereMouseHandler, btnQuery);
		model.registry().register(queryButton);

		// Add links to network
		JIconButton btnAddLinksQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/addLinks_24.png"));
		btnAddLinksQuery.setToolTipText("Add links to the network");
		btnAddLinksQuery.setUI(new SmallToolbarButtonUI());
		btnAddLinksQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
		AddLinkQueryHandler addLinkQueryHandler = new AddLinkQueryHandler(model, this.layer);
		// The add tools reuse the generic DefaultQueryMouseHandler and differ only in the query
		// handler they wrap.
		DefaultQueryMouseHandler addLinkQml = new DefaultQueryMouseHandler(model, addLinkQueryHandler);
		addLinkQml.setAllowDrag(false);
		addLinksButton = new QueryMouseButton(addLinkQml, btnAddLinksQuery);
		model.registry().register(addLinksButton);

		// Add nodes to network
		JIconButton btnAddNodesQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/addNodes_24.png"));
		btnAddNodesQuery.setToolTipText("Add nodes to the network");
		btnAddNodesQuery.setUI(new SmallToolbarButtonUI());
		btnAddNodesQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		AddNodeQueryHandler addNodeQueryHandler = new AddNodeQueryHandler(model, this.layer);
		DefaultQueryMouseHandler addNodeQml = new DefaultQueryMouseHandler(model, addNodeQueryHandler);
		addNodeQml.setAllowDrag(false);
		addNodesQueryButton = new QueryMouseButton(addNodeQml, btnAddNodesQuery);
		model.registry().register(addNodesQueryButton);

		// Move nodes in the network
		JIconButton btnMoveNodeQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/moveNodes_24.png"));
		btnMoveNodeQuery.setToolTipText("Move nodes");
		btnMoveNodeQuery.setUI(new SmallToolbarButtonUI());
		btnMoveNodeQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		// Moving nodes or links needs no separate query handler, and no drag setting is made here;
		// the mouse handler is built straight from the model and the layer.
		moveNodeMouseHandler = new MoveNodeMouseHandler(model, layer);
		moveNodesQueryButton = new QueryMouseButton(moveNodeMouseHandler, btnMoveNodeQuery);
		model.registry().register(moveNodesQueryButton);

		// Move links in the network
		JIconButton btnMoveLinkQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/moveLinks_24.png"));
		btnMoveLinkQuery.setToolTipText("Move links");
		btnMoveLinkQuery.setUI(new SmallToolbarButtonUI());
		btnMoveLinkQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		moveLinkMouseHandler = new MoveLinkMouseHandler(model, layer);
		moveLinksQueryButton = new QueryMouseButton(moveLinkMouseHandler, btnMoveLinkQuery);
		model.registry().register(moveLinksQueryButton);

		// remove node(s) and link(s) from the network
		JIconButton btnRemoveNodesAndLinksQuery = new JIconButton(
				ViaResource.getIcon(EditorSettingsPanel.class, "images/removeNodesOrLinks_24.png"));
		btnRemoveNodesAndLinksQuery.setToolTipText("Remove nodes and links from the network");
		btnRemoveNodesAndLinksQuery.setUI(new SmallToolbarButtonUI());
		btnRemoveNodesAndLinksQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		// The remove tool follows the same pattern as the add tools, but with dragging allowed.
		RemoveNodesAndLinksQueryHandler removeNodesAndLinksQueryHandler = new RemoveNodesAndLinksQueryHandler(model, this.layer);
		DefaultQueryMouseHandler removeNodesAndLinksQml = new DefaultQueryMouseHandler(model, removeNodesAndLinksQueryHandler);
		removeNodesAndLinksQml.setAllowDrag(true);
		removeNodesAndLinksQueryButton = new QueryMouseButton(removeNodesAndLinksQml, btnRemoveNodesAndLinksQuery);
		model.registry().register(removeNodesAndLinksQueryButton);

		// split the Link in two Links
		JIconButton btnSplitLinksQuery = new JIconButton(ViaResource.getIcon(EditorSettingsPanel.class, "images/splitLinks_24.png"));
		btnSplitLinksQuery.setToolTipText("Split links");
		btnSplitLinksQuery.setUI(new SmallToolbarButtonUI());
		btnSplitLinksQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		SplitLinkQueryHandler splitLinkQueryHandler = new SplitLinkQueryHandler(model, this.layer);
		// Splitting uses a dedicated mouse handler that takes both the layer and its query
		// handler, rather than the generic one.
		splitLinkMouseHandler = new SplitLinkMouseHandler(model, this.layer, splitLinkQueryHandler);
		splitLinksQueryButton = new QueryMouseButton(splitLinkMouseHandler, btnSplitLinksQuery);
		model.registry().register(splitLinksQueryButton);

		// Not opaque, so whatever container holds the panel shows through behind the buttons.
		setOpaque(false);
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally the buttons sit in one row after a leading container gap, in the order
		// query, split, remove, move links, move nodes, add nodes, add links. This differs from
		// the order they are created in above. Each button is pinned to its preferred size, so the
		// buttons never stretch.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnSplitLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnRemoveNodesAndLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnMoveLinkQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnMoveNodeQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnAddNodesQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnAddLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					)
		);
		// Vertically all seven buttons share one parallel group aligned on their trailing edge, so
		// they form a single row below a top container gap. No bottom gap is added.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(btnAddLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAddNodesQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnMoveNodeQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnMoveLinkQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnRemoveNodesAndLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSplitLinksQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				)
		);
		setLayout(groupLayout);
	}

	/**
	 * Must be called when the panel is discarded, or the seven buttons stay registered with the
	 * model. Any button added in the constructor needs a matching remove here.
	 */
	void dispose() {
		this.layer.getModel().registry().remove(queryButton);
		this.layer.getModel().registry().remove(addLinksButton);
		this.layer.getModel().registry().remove(addNodesQueryButton);
		this.layer.getModel().registry().remove(moveNodesQueryButton);
		this.layer.getModel().registry().remove(moveLinksQueryButton);
		this.layer.getModel().registry().remove(removeNodesAndLinksQueryButton);
		this.layer.getModel().registry().remove(splitLinksQueryButton);
	}
}
