/*
 * Builds the settings panel for a remove-nodes-and-links query. Two search fields take a node id
 * pattern and a link id pattern, and each field has its own wildcard toggle in its find popup.
 * Editing either field reruns the match for both fields through the query handler and adds the
 * resulting query result to the model. The button then walks the model's active query results,
 * deletes through the network editor the links and nodes held by each
 * RemoveNodesAndLinksQueryResult, and redraws once at the end.
 */
package com.welrania.via.queries.networkEditor.remove;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jdesktop.swingx.JXSearchField;

class RemoveNodesAndLinksQuerySettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final JXSearchField textFieldLinks;
	private final JXSearchField textFieldNodes;
	private final JButton btnRemoveSelectedNodes;
	/**
	 * Both wildcard toggles start selected, so the handler treats * and ? as wildcards until the
	 * user unticks them in that field's popup.
	 */
	private final JCheckBoxMenuItem wildcardMenuItemLinks = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);
	private final JCheckBoxMenuItem wildcardMenuItemNodes = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);

	public RemoveNodesAndLinksQuerySettingsPanel(final RemoveNodesAndLinksQueryHandler queryHandler,
			final NetworkLayerImpl networkLayer, final ViaModel model) {

		textFieldNodes = new JXSearchField("Node Id");
		// With instant search, the field fires its action listeners about 750 ms after typing
		// pauses, so queryAction runs without pressing Enter; the link field uses the same delay.
		textFieldNodes.setInstantSearchDelay(750);
		textFieldNodes.setColumns(10);
		{
			JPopupMenu menu = new JPopupMenu();
			menu.add(wildcardMenuItemNodes);
			textFieldNodes.setFindPopupMenu(menu);
		}
		
		textFieldLinks = new JXSearchField("Link Id");
		textFieldLinks.setColumns(10);
		textFieldLinks.setInstantSearchDelay(750);
		
		{
			JPopupMenu menu = new JPopupMenu();
			menu.add(wildcardMenuItemLinks);
			textFieldLinks.setFindPopupMenu(menu);
		}

		btnRemoveSelectedNodes = new JButton("remove selected nodes and links");

		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(textFieldNodes, GroupLayout.PREFERRED_SIZE, 100, Short.MAX_VALUE)
								.addComponent(textFieldLinks, GroupLayout.PREFERRED_SIZE, 100, Short.MAX_VALUE)
								.addComponent(btnRemoveSelectedNodes, Alignment.TRAILING))
						.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addComponent(textFieldNodes, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(textFieldLinks, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnRemoveSelectedNodes)
						.addContainerGap()));
		setLayout(groupLayout);

		// Both fields share this listener, so a change in either one runs the node query and the
		// link query together, using the current text of both fields.
		final ActionListener queryAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				List<EditableNode> nodes = queryHandler.findMatchingNodes(textFieldNodes.getText(),
						wildcardMenuItemNodes.isSelected());
				List<EditableLink> links = queryHandler.findMatchingLinks(textFieldLinks.getText(),
						wildcardMenuItemLinks.isSelected());

				QueryResult res = queryHandler.createQueryResult(nodes, links);
				// A null result from the handler is skipped rather than added to the model's
				// result list.
				if (res != null)
					model.queryResults().addQueryResult(res);
			}
		};

		textFieldNodes.addActionListener(queryAction);
		textFieldLinks.addActionListener(queryAction);

		btnRemoveSelectedNodes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Every active result is visited, not only the ones this panel created; only
				// RemoveNodesAndLinksQueryResult instances cause edits to the network.
				final Iterable<QueryResult> iterable = model.queryResults().getActiveQueryResults();

				final Iterator<QueryResult> iter = iterable.iterator();
				while (iter.hasNext()) {
					final QueryResult queryResult = iter.next();
					if (queryResult instanceof RemoveNodesAndLinksQueryResult) {

						for (final EditableLink editableLink : ((RemoveNodesAndLinksQueryResult) queryResult).selectedLinks)
							networkLayer.getNetworkEditor().removeLink(editableLink);
						for (final EditableNode editableNode : ((RemoveNodesAndLinksQueryResult) queryResult).selectedNodes)
							networkLayer.getNetworkEditor().removeNode(editableNode);

					}
					// Each visited result is removed through the iterator whatever its type, so
					// the loop applies and discards the results in one pass.
					iter.remove();
				}
				// A single redraw follows all removals instead of one per deleted element.
				networkLayer.getNetworkEditor().triggerRedraw();
			}
		});

	}
}
