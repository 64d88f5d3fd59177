/*
 * Shows the recent query results as a scrollable stack of cards and keeps at most one of them
 * expanded and active at a time. It listens to the results model for recent-result changes,
 * inserts each new result at the top and activates it at once, and takes cards out again on
 * removal events. Clicking a card's header toggles whether that card is the active one.
 * Deactivating a card only clears the model's active flag when the result is not also a favorite,
 * so favorites stay active after the user moves on. A gear button under the list offers a menu
 * item that clears the whole history through the model.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.ParentWidthPanel;
import com.welrania.utils.swing.collapsible.CollapsiblesList;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.QueryResultsModel;
import com.welrania.via.queries.QueryResultsModelImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class HistoryPanel extends ParentWidthPanel implements ViaModelImpl.QueryResultChangeListener {

	private static final long serialVersionUID = 1L;
	
	private final JPanel queriesList;
	/**
	 * The card that is currently expanded and active, or null when none is; changed only through
	 * activatePanel.
	 */
	private RecentQueryPanel activePanel = null;
	private final QueryResultsModel queryResults;
	
	public HistoryPanel(ViaModel model) {
		queryResults = model.queryResults();

		JPanel infoPanel = new JPanel();
		infoPanel.setOpaque(false);
		
		queriesList = new CollapsiblesList();
		JScrollPane scrollPane = new JScrollPane(queriesList);
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
		);
		
		final JIconButton settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		// A fresh menu is built on each click and shown as a popup anchored just below the gear
		// button at offset (-1, 12).
		settingsButton.addActionListener(e -> {
			final JMenu menu = new JMenu();
			
			JMenuItem item = new JMenuItem("Clear History");
			// Clearing goes through the model; the removal events it sends back are what empty
			// this list.
			item.addActionListener(e1 -> queryResults.clearHistory());
			menu.add(item);
			
			menu.getPopupMenu().show(settingsButton, -1, 12);
		});
		
		GroupLayout gl_infoPanel = new GroupLayout(infoPanel);
		gl_infoPanel.setHorizontalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_infoPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(settingsButton)
					.addContainerGap(75, Short.MAX_VALUE))
		);
		gl_infoPanel.setVerticalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_infoPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(settingsButton)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		infoPanel.setLayout(gl_infoPanel);
		setLayout(groupLayout);
		
		((QueryResultsModelImpl)queryResults).addRecentQueryResultChangeListener(this);
	}
	
	private void addQueryResult(QueryResult result) {
		final RecentQueryPanel panel = new RecentQueryPanel(queryResults, result);
		// The card is inserted collapsed and then expanded by activatePanel below, so that the
		// previously active card is collapsed and deactivated in the same step.
		panel.setCollapsed(true);
		queriesList.add(panel, 0);
		
		// Cards have no expand button of their own; clicking the header is the only way to switch
		// which card is open, and clicking the open card closes it and leaves none active.
		panel.header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (activePanel == panel)
					activatePanel(null);
				else
					activatePanel(panel);
			}
		});
		
		activatePanel(panel);
	}
	
	private void removeQueryResult(QueryResult result) {
		for (Component c : queriesList.getComponents()) {
			// Matches by identity, so only the card built with this exact QueryResult instance is
			// removed, and only the first one found.
			if (c instanceof RecentQueryPanel && ((RecentQueryPanel)c).result == result) {
				queriesList.remove(c);
				
				// The settings panel is either the content pane itself or wrapped inside it
				Container panel = ((RecentQueryPanel)c).cp.getContentPane();
				if (panel instanceof QueryResultSettingsPanel) {
					((QueryResultSettingsPanel)panel).dispose();
				} else {
					// In the resizable layout the settings panel was added before the Resizer,
					// which puts it at index 0 of the wrapper.
					Component panel2 = panel.getComponent(0);
					if (panel2 instanceof QueryResultSettingsPanel) {
						((QueryResultSettingsPanel)panel2).dispose();
					}
				}
				
				break;
			}
		}
		
		validate();
	}
	
	/**
	 * Example: with card A active and a new card B arriving, A is collapsed, A's active flag is
	 * cleared unless A is a favorite, then B is expanded and marked active; passing null stops
	 * after the first half.
	 */
	private void activatePanel(RecentQueryPanel panel) {
		if (activePanel != null) {
			activePanel.setCollapsed(true);
			if (!queryResults.isFavorite(activePanel.result)) {
				queryResults.setActiveStatus(activePanel.result, false);
			}
		}
		activePanel = panel;
		if (activePanel != null) {
			activePanel.setCollapsed(false);
			queryResults.setActiveStatus(activePanel.result, true);
		}
	}
	
	@Override
	public void queryResultChanged(ViaModelImpl.QueryResultChangeEvent event) {
		if (event.resultAdded)
			addQueryResult(event.queryResult);
		else {
			removeQueryResult(event.queryResult);
		}
	}
}
