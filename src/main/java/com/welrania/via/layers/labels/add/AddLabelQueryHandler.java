/*
 * Connects label adding to the query framework. Point and range queries return null; the work
 * happens through a settings panel created on first use. The quick query shows a tooltip with the
 * model coordinates under the cursor.
 */
package com.welrania.via.layers.labels.add;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class AddLabelQueryHandler implements QueryHandler {
    
    private final LabelLayer layer;
    private AddLabelQuerySettingsPanel settingsPanel = null;
    
    public AddLabelQueryHandler(LabelLayer layer) {
        this.layer = layer;
    }

    public String getName() {
        return "Add Label";
    }

    @Override
    public QueryResult doQuery(Position position) {
        return null;
    }

    @Override
    public QueryResult doQuery(Position beginPosition, Position endPosition) {
        return null;
    }

    @Override
    public AddLabelQuerySettingsPanel getSettingsPanel() {
        // Created once and then reused, so the mouse handler and this handler share one panel and
        // its state.
        if (this.settingsPanel == null) {
            this.settingsPanel = new AddLabelQuerySettingsPanel(this.layer);
        }

        return settingsPanel;
    }

    public JComponent quickQuery(Position actualPosition) {
        JToolTip toolTip = new JToolTip();
        // For a position at (2.5, 7) the tooltip shows x=2.5 and y=7.0 on two lines.
        toolTip.setTipText("<html>x=" + actualPosition.modelX + "<br>y=" + actualPosition.modelY +"</html>");
        return toolTip;
    }

}
