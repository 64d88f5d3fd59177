/*
 * Builds one card in the recent-queries list, with a title row on top and a collapsible pane below
 * holding the result's settings panel. Unlike the favorites card, the title row gets no handle on
 * the pane, so expanding and collapsing happen only through setCollapsed, which HistoryPanel calls
 * when the user clicks a header.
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

public class RecentQueryPanel extends ParentWidthPanel
{
	private static final long serialVersionUID = 1L;
	
	final RecentQueryTitelPanel header;
	final JXCollapsiblePane cp;
	final QueryResult result;

	public RecentQueryPanel(QueryResultsModel model, QueryResult result)
	{
		this.result = result;
		// The header here does not need the collapsible pane, so it can be built before it.
		header = new RecentQueryTitelPanel(model, result);
		cp = new JXCollapsiblePane();
		setLayout(new BorderLayout(0, 0));
		setBorder(new CompoundBorder(new DropShadowBorder(Color.BLACK, 3, .5f, 3, false, false, true, true),
				new LineBorder(Color.GRAY, 1, true)));

		add(header, BorderLayout.NORTH);

		// Collapsible body
		
		QueryResultSettingsPanel settings = result.createSettingsPanel();
		// With no settings panel the collapsible pane keeps its default content and only the title
		// row shows.
		if (settings!= null) {
			if (settings.isResizable())
			{
				// Resizable settings are wrapped with a Resizer strip at the bottom that adjusts
				// the collapsible pane's height.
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
		
		
		// This replaces the compound border set above, leaving a one-pixel gray line along the top
		// edge.
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
		add(cp, BorderLayout.CENTER);
		setMinimumSize(new Dimension(190, 50));
	}
	
	void setCollapsed(boolean isCollapsed) {
		cp.setCollapsed(isCollapsed);
	}
}
