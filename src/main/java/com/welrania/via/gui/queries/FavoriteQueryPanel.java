/*
 * Builds one card in the favorites list, with a title row on top and a collapsible pane below it
 * that holds the query result's own settings panel. The collapsible pane is created first and
 * handed to the title row, whose expand button toggles it, while the owning list can also collapse
 * it through setCollapsed.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.ParentWidthPanel;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.QueryResultsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.border.DropShadowBorder;

public class FavoriteQueryPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	final FavoriteQueryTitelPanel header;
	final JXCollapsiblePane cp;
	final QueryResult result;

	public FavoriteQueryPanel(QueryResultsModel model, QueryResult result)
	{
		this.result = result;
		cp = new JXCollapsiblePane();
		
		// The title panel needs the collapsible pane to exist already, because its open/close
		// button calls setCollapsed on it directly.
		header = new FavoriteQueryTitelPanel(model, result, cp);
		setLayout(new BorderLayout(0, 0));
		setBorder(new CompoundBorder(new DropShadowBorder(Color.BLACK, 3, .5f, 3, false, false, true, true),
				new LineBorder(Color.GRAY, 1, true)));

		add(header, BorderLayout.NORTH);

		// Collapsible body
		
		QueryResultSettingsPanel settings = result.createSettingsPanel();
		// When the result supplies no settings panel, the collapsible pane keeps its default
		// content and the card is reduced to its title row.
		if (settings!= null) {
			if (settings.isResizable())
			{
				// Resizable settings are wrapped with a Resizer strip along the bottom, which gets
				// the collapsible pane so it can change the body's height; other settings become
				// the content pane directly.
				JPanel contentPanel = new ParentWidthPanel();
				contentPanel.setLayout(new BorderLayout());
				contentPanel.setMinimumSize(new Dimension(10,10));
				contentPanel.add(settings, BorderLayout.CENTER);
				Resizer resizer = new Resizer(cp);
				contentPanel.add(resizer, BorderLayout.SOUTH);	
				cp.setContentPane(contentPanel);
			}
			else 
			{
				cp.setContentPane(settings);
			}
		}
		
		
		
		// This replaces the compound border set above, so the card keeps just a one-pixel gray
		// line along its top edge.
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		add(cp, BorderLayout.CENTER);
		setMinimumSize(new Dimension(190, 50));
	}
	
	/**
	 * FavoritesPanel collapses each new card, which matches the title button's own starting state
	 * of collapsed.
	 */
	void setCollapsed(boolean isCollapsed) {
		cp.setCollapsed(isCollapsed);
	}
}
