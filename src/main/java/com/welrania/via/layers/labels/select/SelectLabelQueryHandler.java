/*
 * Answers point queries on a label layer by returning the label nearest the queried position,
 * wrapped as a query result. Range queries and settings are not supported and return null, and the
 * quick query shows the position's model coordinates in a tooltip.
 */
package com.welrania.via.layers.labels.select;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.common.LabelQueryResult;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class SelectLabelQueryHandler implements QueryHandler
{
    private final LabelLayer layer; 
    
    public SelectLabelQueryHandler(LabelLayer layer)
    {
        this.layer = layer;
    }
    
    public String getName()
    {
        return "Select Label";
    }

    @Override
    public QueryResult doQuery(Position position)
    {
        // A handler built without a layer yields no result instead of failing on the lookup.
        if (layer == null)
        {
            return null;
        }
        
        Label closestLabel = layer.findClosestLabel(position);
        // Null when the layer reports no label near the position.
        return closestLabel != null ? new LabelQueryResult(layer, closestLabel) : null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2)
    {
        return null;
    }

    @Override
    public JPanel getSettingsPanel()
    {
        return null;
    }

    public JComponent quickQuery(Position position)
    {
        JToolTip tip = new JToolTip();
        // HTML text lets the tooltip put x and y on two lines.
        tip.setTipText("<html>x="+position.modelX+"<br>y="+position.modelY+"</html>");
        return tip;
    }

}
