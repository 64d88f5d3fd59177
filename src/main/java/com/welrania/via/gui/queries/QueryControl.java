/*
 * Lays out the query sidebar: the active query handler's name, its settings panel, and a tab pane
 * holding the Recent and Favorites lists. It registers itself with the model's registry when
 * constructed, and from then on each active-handler change event replaces the name, the settings
 * shown, and the handler that the mouse interaction uses. Both lists are built from the same model
 * and follow the results model on their own.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.ParentWidthPanel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.ActiveQueryHandlerChangeEvent;
import com.welrania.via.data.ActiveQueryHandlerChangeListener;
import com.welrania.via.interaction.QueryMouseHandler;
import com.welrania.via.queries.QueryHandler;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class QueryControl extends ParentWidthPanel implements ActiveQueryHandlerChangeListener {

	private static final long serialVersionUID = 1L;

	private final ViaModelImpl viaModel;

	private final HistoryPanel historyPanel;
	private final FavoritesPanel favoritesPanel;
	private final JLabel queryName;

	/**
	 * Receives each newly active handler so that mouse interaction works with whichever query is
	 * selected.
	 */
	private final QueryMouseHandler queryMouseHandler;
	/**
	 * Holds the current handler's settings panel; its contents are replaced on each handler
	 * change.
	 */
	private final JPanel settingsPanel;

	public QueryControl(QueryMouseHandler mouseHandler, ViaModelImpl viaModel) {
		this.viaModel = viaModel;
		this.queryMouseHandler = mouseHandler;
        // Registration happens before the other fields are set, so an event delivered during
        // register would reach this object before its label and settings holder exist.
        this.viaModel.registry().register(this, ActiveQueryHandlerChangeListener.class);

        settingsPanel = new JPanel(new BorderLayout(0,0) );
		
		JTabbedPane contentPanel = new JTabbedPane();
		
		queryName = new JLabel("No Query");
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The tab pane spans the full width with no margins, while the label and settings holder
		// are indented by container gaps.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(contentPanel)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(settingsPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
							.addContainerGap())
						.addComponent(queryName, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE))
				)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(queryName)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE))
		);
		

		historyPanel = new HistoryPanel(viaModel);
		historyPanel.setOpaque(false);
		contentPanel.addTab("Recent", historyPanel);
		
		favoritesPanel = new FavoritesPanel(viaModel);
		favoritesPanel.setOpaque(false);
		contentPanel.addTab("Favorites", favoritesPanel);
		
		
		setLayout(groupLayout);
	}
	
	private void setActiveQueryHandler(QueryHandler handler) {
		queryName.setText(handler.getName());
		queryMouseHandler.setQueryHandler(handler);
		// The old settings are removed first, so a handler without a settings panel leaves the
		// area empty instead of showing the previous one.
		settingsPanel.removeAll();
		JPanel settings = handler.getSettingsPanel();
		if (settings != null) {
			settingsPanel.add(settings, BorderLayout.CENTER);
		}
		// Swing does not re-lay out after removeAll and add by itself, so validate and repaint are
		// needed for the new settings to appear.
		validate();
		repaint();
	}

	public void activeQueryHandlerChanged(ActiveQueryHandlerChangeEvent event) {
		setActiveQueryHandler(event.getActiveHandler());
	}
	
	
}
