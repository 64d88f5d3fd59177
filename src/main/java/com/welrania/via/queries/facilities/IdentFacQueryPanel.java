package com.welrania.via.queries.facilities;

import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXSearchField;

/**
 * IdentFacQueryPanel contains the IdentifyFacilityQuery settings panel
 */
class IdentFacQueryPanel extends JPanel {
	/**
	 * serial ID
	 */
	private static final long serialVersionUID = 1L;

	/** the query for the panel **/
	private final IdentifyFacilityQuery query;

	/** search field for the facility ID **/
	private final JXSearchField idField;

	/**
	 * create IdentFacQueryPanel
	 * 
	 * @param query
	 *            the query belonging to the panel
	 */
	public IdentFacQueryPanel(IdentifyFacilityQuery query) {
		// The query is kept so the listener can reach both doQuery and its model.
		this.query = query;

		idField = new JXSearchField("Facility ID");
		GroupLayout groupLayout = new GroupLayout(this);
		// The field stretches horizontally from a preferred width of 100 and keeps its preferred
		// height.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(idField,
										GroupLayout.DEFAULT_SIZE, 100,
										Short.MAX_VALUE)
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						groupLayout.createSequentialGroup().addContainerGap()
								.addComponent(idField,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		setLayout(groupLayout);

		// Called after the layout is set so that the listener is attached to the field that is
		// already laid out.
		setupComponents();
	}

	/**
	 * set action to perform when click on search button
	 */
	private void setupComponents() {
		idField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The typed text goes to the query unchanged; a null result means no match and
				// nothing is added.
				QueryResult res = query.doQuery(idField.getText());

				if (res != null)
					query.model.queryResults().addQueryResult(res);

			}
		});

	}
}
