/*
 * Shows the favorite query results as a scrollable stack of collapsible cards, kept in step with
 * the results model through favorite-change events. The model passed in must hand back a
 * QueryResultsModelImpl, because the panel registers itself as a listener through that class. Each
 * added event puts a new card at the top, and each removal event takes the matching card out and
 * disposes its settings panel.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.collapsible.CollapsiblesList;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.QueryResultsModel;
import com.welrania.via.queries.QueryResultsModelImpl;

import java.awt.Component;
import java.awt.Container;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class FavoritesPanel extends JPanel implements ViaModelImpl.QueryResultChangeListener {

	private static final long serialVersionUID = 1L;
	
	private final JPanel queriesList;
	private final QueryResultsModel queryResults;
	
	public FavoritesPanel(ViaModel model) {
		// The same model instance is passed to every card, so checkbox and delete actions there
		// report back to it.
		queryResults = model.queryResults();

		JPanel infoPanel = new JPanel();
		infoPanel.setOpaque(false);
		
		queriesList = new CollapsiblesList();
		JScrollPane scrollPane = new JScrollPane(queriesList);
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		// Horizontal scrolling is turned off, so cards have to fit the viewport width rather than
		// widen it.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
		);
		// The list takes all vertical space that is left over; the info strip below is fixed at 25
		// pixels because its minimum and maximum are both its preferred size.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
		);
		
		GroupLayout gl_infoPanel = new GroupLayout(infoPanel);
		gl_infoPanel.setHorizontalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGap(0, 87, Short.MAX_VALUE)
		);
		gl_infoPanel.setVerticalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGap(0, 45, Short.MAX_VALUE)
		);
		infoPanel.setLayout(gl_infoPanel);
		setLayout(groupLayout);
		
		((QueryResultsModelImpl)queryResults).addFavoriteQueryResultChangeListener(this);
	}
	
	private void addQueryResult(QueryResult result) {
		FavoriteQueryPanel panel = new FavoriteQueryPanel(queryResults, result);
		panel.setCollapsed(true);
		// Index 0 puts the newest favorite at the top of the list.
		queriesList.add(panel, 0);
	}
	
	private void removeQueryResult(QueryResult result) {
		for (Component c : queriesList.getComponents()) {
			// Cards are matched by identity (==), not equals, so the event must carry the very
			// QueryResult instance the card was built with; only the first match is removed.
			if (c instanceof FavoriteQueryPanel && ((FavoriteQueryPanel)c).result == result) {
				queriesList.remove(c);
				
				// The settings panel is either the content pane itself or wrapped inside it
				Container panel = ((FavoriteQueryPanel)c).cp.getContentPane();
				if (panel instanceof QueryResultSettingsPanel) {
					((QueryResultSettingsPanel)panel).dispose();
				} else {
					// In the resizable case the settings panel was added to its wrapper before the
					// Resizer, so it sits at index 0.
					Component panel2 = panel.getComponent(0);
					if (panel2 instanceof QueryResultSettingsPanel) {
						((QueryResultSettingsPanel)panel2).dispose();
					}
				}
				
				// Re-lays out the panel right away so the list closes the gap left by the removed
				// card.
				validate();
				break;
			}
		}
	}
	
	@Override
	public void queryResultChanged(ViaModelImpl.QueryResultChangeEvent event) {
		// Any event that does not flag an addition is treated as a removal.
		if (event.resultAdded)
			addQueryResult(event.queryResult);
		else
			removeQueryResult(event.queryResult);
	}
}
