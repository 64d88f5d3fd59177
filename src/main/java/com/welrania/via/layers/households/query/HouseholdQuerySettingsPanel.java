/*
 * Gives the user a search field for running a household query by id. Each action from the field
 * copies the wildcard menu choice into the HouseholdQuery and runs doQuery on the field text. When
 * doQuery returns a result, it is added to the model's query results, and the wildcard flag is
 * read again on every search.
 */
package com.welrania.via.layers.households.query;

import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jdesktop.swingx.JXSearchField;

class HouseholdQuerySettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ViaModel model;
	private final HouseholdQuery householdQuery;
	private final JXSearchField textField;

	private boolean selectNodes = false;
	/**
	 * Starts selected, so wildcard matching stays on until the user unticks it in the field's find
	 * popup.
	 */
	private final JCheckBoxMenuItem wildcardMenuItem = new JCheckBoxMenuItem("Support Wildcards (*, ?)", true);

	public HouseholdQuerySettingsPanel(HouseholdQuery householdQuery, ViaModel model) {
		this.model = model;
		this.householdQuery = householdQuery;

		this.textField = new JXSearchField("Household Id");
		this.textField.setColumns(10);
		// Delay in milliseconds that the field's instant search waits before it fires its action.
		this.textField.setInstantSearchDelay(750);
		JPopupMenu menu = new JPopupMenu();
		menu.add(wildcardMenuItem);
		this.textField.setFindPopupMenu(menu);
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(this.textField, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(this.textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		this.setLayout(groupLayout);

		ActionListener queryAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The wildcard flag is set before doQuery so that each query uses the menu state
				// at the moment it runs.
				HouseholdQuerySettingsPanel.this.householdQuery.setSupportWildcards(HouseholdQuerySettingsPanel.this.wildcardMenuItem.isSelected());
				QueryResult res = HouseholdQuerySettingsPanel.this.householdQuery.doQuery(HouseholdQuerySettingsPanel.this.textField.getText());
				// A null result from doQuery adds nothing to the query results.
				if(res != null) {
					HouseholdQuerySettingsPanel.this.model.queryResults().addQueryResult(res);
				}
			}   
		};
		this.textField.addActionListener(queryAction);
	}	
}
