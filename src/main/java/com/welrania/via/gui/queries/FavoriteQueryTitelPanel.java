/*
 * Draws the title row of a favorite query card: an expand/collapse button, a checkbox with the
 * result's name, and a delete button. The checkbox and delete button forward user actions to the
 * results model for this result, while the expand button only collapses or expands the card's body
 * pane. None of the controls read state back from the model, so what they show reflects only the
 * clicks made on this row.
 */
package com.welrania.via.gui.queries;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXCollapsiblePane;

public class FavoriteQueryTitelPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tooltips describe what the next click does, so the expanded state shows "Minimize" and the
	 * collapsed state shows "Show details".
	 */
	private static final String TOOLTIP_MINIMIZE = "Minimize";
	private static final String TOOLTIP_REMINIMIZE = "Show details";
	
	private static final Icon removeIcon = DefaultViaIcons.X_16;
	
	private static final Icon openedIcon = DefaultViaIcons.TRIANGLE_DOWN_16;
	private static final Icon closedIcon = DefaultViaIcons.TRIANGLE_RIGHT_16;
	
	public final JCheckBox lblTitle;
	private final JXCollapsiblePane cp;



	/**
	 * The collapsible pane passed in is owned by the enclosing FavoriteQueryPanel; this row only
	 * toggles it.
	 */
	public FavoriteQueryTitelPanel(final QueryResultsModel model, final QueryResult result, JXCollapsiblePane cp) {
		this.cp = cp;
		JButton openCloseButton = new JIconButton(closedIcon);
		openCloseButton.setBorder(new EmptyBorder(2, 2, 2, 2));
		// The button starts with the collapsed icon and tooltip, matching the initial flag in
		// OpenCloseListener.
		openCloseButton.setToolTipText(TOOLTIP_REMINIMIZE);
		openCloseButton.addActionListener(new OpenCloseListener());
		
		lblTitle = new JCheckBox(result.getName());
		// The checkbox starts ticked, and the model is told nothing here; setActiveStatus is
		// called only when the user toggles it.
		lblTitle.setSelected(true);
		
		lblTitle.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				model.setActiveStatus(result, lblTitle.isSelected());
			}
		});
		
		JIconButton deleteBtn = new JIconButton(removeIcon);
		deleteBtn.setBorder(new EmptyBorder(2, 2, 2, 2));
		// Removal goes through the model, which reports it back to FavoritesPanel as a change
		// event; that is where this card is taken out of the list.
		deleteBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				model.removeQueryResult(result);
			}
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The title takes any spare width (preferred 150, no upper limit), while the delete button
		// is fixed at its preferred size and stays at the right edge.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
				.addContainerGap().addComponent(openCloseButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
				.addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(deleteBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER).addComponent(openCloseButton).addComponent(lblTitle)
						.addComponent(deleteBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
		setLayout(groupLayout);
		
	}

	/**
	 * Keeps its own collapsed flag instead of asking the pane, so the icon stays correct only
	 * while this button is the sole thing expanding or collapsing the pane.
	 */
	private class OpenCloseListener implements ActionListener {

		private boolean isCollapsed = true;
		
		public void actionPerformed(ActionEvent e) {
			// Flips the flag first, then applies it; starting from true, the first click expands
			// the pane and shows the down triangle with "Minimize".
			isCollapsed = ! isCollapsed;
			cp.setCollapsed(isCollapsed);
			
			if (isCollapsed) {
				((JButton)e.getSource()).setIcon(closedIcon);
				((JButton)e.getSource()).setToolTipText(TOOLTIP_REMINIMIZE);
			} else {
				((JButton)e.getSource()).setIcon(openedIcon);
				((JButton)e.getSource()).setToolTipText(TOOLTIP_MINIMIZE);
			}
		}
	
	}
}
