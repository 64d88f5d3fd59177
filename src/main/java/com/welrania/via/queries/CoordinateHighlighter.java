/*
 * Turns typed coordinate text into highlight results on the map. The settings panel holds a text
 * field and an OK button that share one listener. That listener passes the text to the private
 * string doQuery, which gets a float array from NetworkLayerImpl.parseLinkDetails and builds a
 * single-point or multi-point result depending on the array's length. A non-null result is added
 * to the model's query results.
 */
package com.welrania.via.queries;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CoordinateHighlighter implements QueryHandler
{
    private final ViaModel model;
    private final JPanel settingsPanel;

    public CoordinateHighlighter(ViaModel model)
    {
        this.model = model;
        // Built once here and returned unchanged by getSettingsPanel, so every caller shares the
        // same text field and button.
        settingsPanel = createSettingsPanel();
    }

    @Override
    public QueryResult doQuery(Position position)
    {
        return null;
    }

    @Override
    public JComponent quickQuery(Position position)
    {
        return null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2)
    {
        return null;
    }

    /**
     * The array length picks the result: 2 values give one point, more than 2 give a multi-point
     * result, and 0 or 1 values give null, so nothing is added. An odd count such as 5 still goes
     * to the multi-point result.
     */
    private QueryResult doQuery(String details)
    {
        float[] xys = NetworkLayerImpl.parseLinkDetails(details);
        if (xys.length == 2) {
            return new CoordinateQueryResult(model, xys[0], xys[1]);
        }
        if (xys.length > 2) {
            return new MultiCoordinateQueryResult(model, xys);
        }
        return null;
    }

    private QueryResult doQuery(double x, double y)
    {
        return new CoordinateQueryResult(model, (float) x, (float) y);
    }

    @Override
    public String getName()
    {
        return "Show Coordinate";
    }

    @Override
    public JPanel getSettingsPanel()
    {
        return settingsPanel;
    }

    private JPanel createSettingsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        final JTextField xyField = new JTextField(10);
        //noinspection SpellCheckingInspection
        xyField.putClientProperty("JTextField.placeholderText", "x,y; ...");
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(xyField, c);

        JButton btn = new JButton("OK");
        c = new GridBagConstraints();
        c.gridx = 1;
        panel.add(btn, c);

        // One listener serves both the button and the field, so clicking OK and pressing Enter in
        // the field run the same query.
        final ActionListener queryAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                QueryResult res = doQuery(xyField.getText());
                if (res != null) {
                    model.queryResults().addQueryResult(res);
                }
            }
        };
        btn.addActionListener(queryAction);
        xyField.addActionListener(queryAction);

        return panel;
    }
}
