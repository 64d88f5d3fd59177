/*
 * Keeps a running ruler measurement and shows it in a small panel. Each call to addDistance stores
 * one measured segment as the last distance, adds it to the total and writes both, formatted, into
 * read-only text fields. The panel's colour button changes the colour that getColor returns, and
 * the Clear action sets both distances back to zero.
 */
package com.welrania.via.queries;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.ViaModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RulerQueryHandler implements QueryHandler
{
    private final JPanel settingsPanel;
    private int color = 0xffff8800;
    /**
     * Both distances start at 0 and change only through addDistance or the Clear action.
     */
    private double lastDistance = 0;
    private double totalDistance = 0;
    /**
     * Kept as fields so updateSettingsPanel can refresh them after the panel is built. Field
     * initialisers run before the constructor body, so the fields already exist when
     * createSettingsPanel adds them.
     */
    private final JTextField lastDistanceField = new JTextField(8);
    private final JTextField totalDistanceField = new JTextField(8);

    public RulerQueryHandler(ViaModel model)
    {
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

    private QueryResult doQuery(String x, String y)
    {
        return null;
    }

    private QueryResult doQuery(double x, double y)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "Ruler";
    }

    @Override
    public JPanel getSettingsPanel()
    {
        return settingsPanel;
    }

    /**
     * The last distance is replaced and the total accumulates: calling with 100 and then 50 gives
     * last 50 and total 150.
     */
    public void addDistance(double lastDistance)
    {
        this.lastDistance = lastDistance;
        this.totalDistance += lastDistance;
        updateSettingsPanel();
    }

    public int getColor()
    {
        return color;
    }

    private void updateSettingsPanel()
    {
        lastDistanceField.setText(DoubleUtils.format(lastDistance));
        totalDistanceField.setText(DoubleUtils.format(totalDistance));
    }

    private JPanel createSettingsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        lastDistanceField.setEditable(false);
        // Row 0 holds the last-distance label, its field and the colour button; row 1 holds the
        // total label, its field and the Clear button.
        GridBagConstraints c = new GridBagConstraints();
        panel.add(new JLabel("Last distance:"), c);
        c = new GridBagConstraints();
        c.weightx = 1;
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(lastDistanceField, c);

        ColorButton cBtn = new ColorButton("Color", color, true);
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 0;
        panel.add(cBtn, c);
        // Only the stored colour changes and no redraw is requested, so callers of getColor see
        // the new value the next time they read it.
        cBtn.addActionListener(e -> color = cBtn.getColor());

        c = new GridBagConstraints();
        c.gridy = 1;
        panel.add(new JLabel("Total distance:"), c);
        totalDistanceField.setEditable(false);
        c = new GridBagConstraints();
        c.weightx = 1;
        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(totalDistanceField, c);

        JButton btn = new JButton("Clear");
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 1;
        panel.add(btn, c);

        // Zeroes both values and rewrites the fields so they show the formatted zero.
        final ActionListener queryAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                lastDistance = 0;
                totalDistance = 0;
                updateSettingsPanel();
            }
        };
        btn.addActionListener(queryAction);
        // The same listener is attached to both distance fields, so action events from them also
        // clear the measurement.
        lastDistanceField.addActionListener(queryAction);
        totalDistanceField.addActionListener(queryAction);

        return panel;
    }
}
