/*
 * Serves the edit-label query mode. Both doQuery variants return no result, because editing goes
 * through the mouse handler and the settings panel. The one settings panel is created on first
 * request and reused, so the mouse handler and its callbacks all act on the same panel.
 */
package com.welrania.via.layers.labels.edit;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class EditLabelQueryHandler implements QueryHandler {
    private final LabelLayer layer;
    private EditLabelQuerySettingsPanel settingsPanel = null;

    public EditLabelQueryHandler(LabelLayer layer) {
        this.layer = layer;
    }

    public String getName() {
        return "Edit Label";
    }

    @Override
    public QueryResult doQuery(Position position) {
        return null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2) {
        return null;
    }

    @Override
    public EditLabelQuerySettingsPanel getSettingsPanel() {
        // The panel is built lazily on first request, and later calls return that same instance.
        if (settingsPanel == null)
            settingsPanel = new EditLabelQuerySettingsPanel(layer);
        return settingsPanel;
    }

    public JComponent quickQuery(Position position) {
        final JToolTip tip = new JToolTip();
        // The HTML line break puts x and y on separate lines, for example x=3.5 above y=7.0.
        tip.setTipText("<html>x=" + position.modelX + "<br>y=" + position.modelY + "</html>");
        return tip;
    }

}
