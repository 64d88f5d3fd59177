/*
 * Provides the search bar for the network editor query: two toggle buttons choose between finding
 * links and finding nodes, and a search field sends its text to the query handler. The buttons act
 * as an exclusive pair and update both the handler's findNodes flag and the field's prompt. When
 * the field fires its action, the panel copies the node/link choice and the wildcard menu option
 * into the handler. It then runs the text query and adds any non-null result to the model's query
 * results.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.network.NetworkQuery;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.JXSearchField;

/**
 * Settings panel for the NetworkEditorQueryHandler: lets the user search links or nodes by id.
 */
class NetworkEditorQuerySettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private final NetworkEditorQueryHandler networkQuery;
	private final JXSearchField textField;
	/**
	 * Mirrors which toggle is on; false matches the link button being selected at start.
	 */
	private boolean selectNodes = false;
	/**
	 * Shown in the search field's find popup and checked by default; its state is read only when a
	 * query runs.
	 */
	private final JCheckBoxMenuItem wildcardMenuItem = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);

	/**
	 * Creates a settings panel for the specified QueryHandler.
	 *
	 * @param linkQuery The parent query handler whose parameters are to be displayed.
	 */
	public NetworkEditorQuerySettingsPanel(final NetworkEditorQueryHandler linkQuery, final ViaModel model) {
		this.model = model;
		this.networkQuery = linkQuery;
		this.textField = new JXSearchField("Link Id");
		this.textField.setColumns(10);
		// Delay in milliseconds that the search field waits after typing before it fires its
		// action in instant mode.
		this.textField.setInstantSearchDelay(750);

		JPopupMenu menu = new JPopupMenu();
		menu.add(this.wildcardMenuItem);
		this.textField.setFindPopupMenu(menu);

		final JToggleButton linkSelector = new JIconToggleButton(ViaResource.getIcon(NetworkQuery.class, "images/toggleLinkOff.png"), ViaResource.getIcon(
				NetworkQuery.class, "images/toggleLinkOn.png"));
		linkSelector.setToolTipText("Find Links");
		linkSelector.setMargin(new Insets(0, 0, 0, 0));
		linkSelector.setSelectedIcon(ViaResource.getIcon(NetworkQuery.class, "images/toggleLinkOn.png"));

		final JToggleButton nodeSelector = new JIconToggleButton(ViaResource.getIcon(NetworkQuery.class, "images/toggleNodeOff.png"), ViaResource.getIcon(
				NetworkQuery.class, "images/toggleNodeOn.png"));
		nodeSelector.setToolTipText("Find Nodes");
		nodeSelector.setMargin(new Insets(0, 0, 0, 0));

		// Links are preselected, matching selectNodes and the handler's default findNodes of
		// false.
		linkSelector.setSelected(true);

		linkSelector.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Reselecting this button means a click on an already active toggle never leaves
				// both toggles off.
				linkSelector.setSelected(true);
				nodeSelector.setSelected(false);
				NetworkEditorQuerySettingsPanel.this.selectNodes = false;
				NetworkEditorQuerySettingsPanel.this.networkQuery.setFindNodes(NetworkEditorQuerySettingsPanel.this.selectNodes);
				NetworkEditorQuerySettingsPanel.this.textField.setPrompt("Link Id");
			}
		});

		nodeSelector.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				linkSelector.setSelected(false);
				nodeSelector.setSelected(true);
				NetworkEditorQuerySettingsPanel.this.selectNodes = true;
				NetworkEditorQuerySettingsPanel.this.networkQuery.setFindNodes(NetworkEditorQuerySettingsPanel.this.selectNodes);
				NetworkEditorQuerySettingsPanel.this.textField.setPrompt("Node Id");
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		// Both toggles get a fixed 24-pixel width, while the search field stretches to fill the
		// rest of the row.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup().addContainerGap()
						   .addComponent(linkSelector, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						   .addComponent(nodeSelector, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						   .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						   .addComponent(this.textField, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				groupLayout.createSequentialGroup().addGroup(
						groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
								   .addComponent(this.textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
								linkSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).addComponent(nodeSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)).addContainerGap()));
		setLayout(groupLayout);

		ActionListener queryAction = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Both settings are pushed before each query, so the search always follows what
				// the panel currently shows.
				NetworkEditorQuerySettingsPanel.this.networkQuery.setFindNodes(NetworkEditorQuerySettingsPanel.this.selectNodes);
				NetworkEditorQuerySettingsPanel.this.networkQuery.setSupportWildcards(NetworkEditorQuerySettingsPanel.this.wildcardMenuItem.isSelected());
				QueryResult res = NetworkEditorQuerySettingsPanel.this.networkQuery.doQuery(NetworkEditorQuerySettingsPanel.this.textField.getText());
				// A null result, which the handler returns when it has no network layer, is not
				// added.
				if (res != null) {
					NetworkEditorQuerySettingsPanel.this.model.queryResults().addQueryResult(res);
				}
			}
		};

		this.textField.addActionListener(queryAction);
	}
}
