/*
 * Draws the title row of a recent query card, with the result's name and a star toggle that marks
 * the result as a favorite. A single star click sets both the favorite and the active status in
 * the model to the toggle's new state, so starring also activates the result and unstarring also
 * deactivates it. Clicks on the row itself are handled by HistoryPanel, which uses them to choose
 * the active card.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.via.ViaResource;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class RecentQueryTitelPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both star icons are loaded once for the class and shared by every title row.
	 */
	private static final Icon starOnIcon = ViaResource.getIcon("images/starred_on.png");
	private static final Icon starOffIcon = ViaResource.getIcon("images/starred_off.png");

	public final JLabel lblTitle;

	public RecentQueryTitelPanel(final QueryResultsModel model, final QueryResult result) {	
		lblTitle = new JLabel(result.getName());
		
		// The toggle always starts off, whatever the result's favorite status in the model is at
		// that moment.
		final JIconToggleButton star = new JIconToggleButton(starOffIcon, starOnIcon);
		star.setToolTipText("Mark this query as a favorite one");
		star.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				// The favorite status is set before the active status; a starred result then stays
				// active when another card is picked, because HistoryPanel only deactivates
				// non-favorites.
				model.setFavoriteStatus(result, star.isSelected());
				model.setActiveStatus(result, star.isSelected());
			}
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The name takes the spare width (preferred 150, no upper limit), and the star is fixed at
		// its preferred size at the right.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(star, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblTitle)
						.addComponent(star, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		));
		setLayout(groupLayout);
		
	}

}
