/*
 * Panel with one search field where the user types an id; the field is labelled for links when the
 * query is a SelectLinkAnalysisQuery and for facilities otherwise. Each action from the field
 * passes the text to the query's doQuery(String) and adds any non-null result to the model's query
 * results, so an id that matches nothing adds nothing.
 */
package com.welrania.via.queries.spider;

import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXSearchField;

class SpiderQuerySettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

    private final ViaModel model;
    private final AnalysisQuery query;
    private final JXSearchField textField;


	/**
	 * Create the panel.
	 */
	public SpiderQuerySettingsPanel(AnalysisQuery query, ViaModel model) {
	    this.model = model;
	    this.query = query;
	    
	    
	    textField = new JXSearchField(
	        query instanceof SelectLinkAnalysisQuery  ? "Link Id"
	                : "Facility Id");
	    textField.setColumns(10);
	    // Delay in milliseconds that the search field waits after typing before it fires its
	    // action.
	    textField.setInstantSearchDelay(750);
	    
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(textField, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );
        setLayout(groupLayout);
        
        
        ActionListener queryAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Perform query and drop results into the result collection
                QueryResult res = SpiderQuerySettingsPanel.this.query.doQuery(textField.getText());
                if (res != null) {
                    SpiderQuerySettingsPanel.this.model.queryResults().addQueryResult(res);
                }
            }
        };
        
        textField.addActionListener(queryAction);

	}
}
