/*
 * Edits the circle and arrow drawing options held in an AnalyzedTransitRoutesDisplaySettingsData
 * object through a Swing form. The constructor copies the object's current values into a check
 * box, two color buttons, a decimal field and a combo box of four painted arrow icons, then
 * arranges them with a GroupLayout. Nothing is written back while the user edits; apply() copies
 * the widget states into the same object, so the caller decides when changes take effect. Arrow
 * styles are mapped to and from the combo box by comparing icon references, so each style needs
 * exactly one icon instance.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.IconCreator.IconPainter;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.data.relations.painters.RelationPainter.ArrowStyle;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class RelationOptionsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared with the caller; the constructor only reads it, and apply() updates it in place.
     */
    private final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;
    private final JCheckBox checkBoxDrawCircles;
    private final ColorButton colorButtonLineColor;
    private final ColorButton colorButtonFillColor;
    private final DecimalField textFieldCircleSize;
    /**
     * Holds the four arrow icons themselves rather than labelled items, so apply() turns the
     * selection back into an ArrowStyle by reference comparison.
     */
    private final JComboBox<Icon> comboBoxArrowStyle;
    
    /**
     * Each icon is created once per panel and kept in a field because both the constructor and
     * apply() identify styles by these exact references; all four are 16 by 16 pixels and use the
     * same color value.
     */
    private final Icon singleIcon = getSingleIcon(16, 16, 0xff00aa00);
    private final Icon singleFilledIcon = getSingleFilledIcon(16, 16, 0xff00aa00);
    private final Icon doubleIcon = getDoubleIcon(16, 16, 0xff00aa00);
    private final Icon doubleFilledIcon = getDoubleFilledIcon(16, 16, 0xff00aa00);
    
    public RelationOptionsPanel(final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData)
    {
        this.displaySettingsData = displaySettingsData;
        
        JLabel lblInputCircleSize = new JLabel("Circle size");
        JLabel lblInputCircleLineColor = new JLabel("Circle line color");
        JLabel lblInputCircleFillColor = new JLabel("Circle fill color");
        JLabel lblInputArrowStyle = new JLabel("Arrow style");
        
        checkBoxDrawCircles = new JCheckBox("Draw circles");
        // Both color buttons start with the same value only until the constructor sets them from
        // the settings object below.
        colorButtonLineColor = new ColorButton("line color", 0xffffffff, true);
        colorButtonFillColor = new ColorButton("fill color", 0xffffffff, true);
        // Starts at 0.0; the stored radius replaces it as text a few lines below.
        textFieldCircleSize = new DecimalField(0.0, 10);
        comboBoxArrowStyle= new JComboBox<>();
        // Adding to an empty JComboBox selects the first item, so the single-line icon stays
        // selected if the stored arrow style matches none of the four branches below, and apply()
        // would then save SINGLE.
        comboBoxArrowStyle.addItem(singleIcon);
        comboBoxArrowStyle.addItem(singleFilledIcon);
        comboBoxArrowStyle.addItem(doubleIcon);
        comboBoxArrowStyle.addItem(doubleFilledIcon);
        
        // Widgets are filled from the settings only after all of them exist, and before the layout
        // is built.
        checkBoxDrawCircles.setSelected(this.displaySettingsData.drawCircle);
        colorButtonLineColor.setColor(this.displaySettingsData.circleLineColor);
        colorButtonFillColor.setColor(this.displaySettingsData.circleFillColor);
        // The radius is shown with Double.toString, so a stored 2.5 appears as "2.5"; apply()
        // narrows the field's value back to float.
        textFieldCircleSize.setText(Double.toString(this.displaySettingsData.circleRadius));
        if (this.displaySettingsData.arrowStyle == ArrowStyle.SINGLE)
            comboBoxArrowStyle.setSelectedItem(singleIcon);
        else if (this.displaySettingsData.arrowStyle == ArrowStyle.SINGLE_FILLED)
            comboBoxArrowStyle.setSelectedItem(singleFilledIcon);
        else if (this.displaySettingsData.arrowStyle == ArrowStyle.DOUBLE)
            comboBoxArrowStyle.setSelectedItem(doubleIcon);
        else if (this.displaySettingsData.arrowStyle == ArrowStyle.DOUBLE_FILLED)
            comboBoxArrowStyle.setSelectedItem(doubleFilledIcon);
     
        
        // Horizontally the check box spans both columns, while the labels form a left column and
        // the inputs a right column; each input prefers 100 pixels and may grow without limit.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(checkBoxDrawCircles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
                                .addComponent(lblInputCircleLineColor, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(lblInputCircleFillColor, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(lblInputCircleSize, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(lblInputArrowStyle, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(colorButtonLineColor, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addComponent(colorButtonFillColor, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addComponent(textFieldCircleSize, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                .addComponent(comboBoxArrowStyle, Alignment.LEADING, 0, 100, Short.MAX_VALUE)))))
        );
        // Vertically, each label shares a baseline-aligned row with its input, below the check
        // box, in the order size, line color, fill color, arrow style.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(checkBoxDrawCircles)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(textFieldCircleSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblInputCircleSize))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(colorButtonLineColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblInputCircleLineColor))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(colorButtonFillColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblInputCircleFillColor))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblInputArrowStyle)
                        .addComponent(comboBoxArrowStyle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        
        setLayout(groupLayout);
    }
    
    /**
     * Package-private; writes every widget value back into the shared settings object in one pass,
     * with no validation or repaint of its own.
     */
    void apply()
    {
        displaySettingsData.drawCircle = checkBoxDrawCircles.isSelected();
        // The field's value is cast to float, so any precision beyond float is lost when stored.
        displaySettingsData.circleRadius = (float) textFieldCircleSize.getValue();
        displaySettingsData.circleLineColor = colorButtonLineColor.getColor();
        displaySettingsData.circleFillColor = colorButtonFillColor.getColor();
        
        Icon comboBoxItem = (Icon)comboBoxArrowStyle.getSelectedItem();
        // Reference comparison works because the combo box only ever contains the four icon
        // fields; a null selection matches no branch and leaves the stored style unchanged.
        if (comboBoxItem == this.singleIcon)
            displaySettingsData.arrowStyle = ArrowStyle.SINGLE;
        else if (comboBoxItem == this.singleFilledIcon)
            displaySettingsData.arrowStyle = ArrowStyle.SINGLE_FILLED;
        else if (comboBoxItem == this.doubleIcon)
            displaySettingsData.arrowStyle = ArrowStyle.DOUBLE;
        else if (comboBoxItem == this.doubleFilledIcon)
            displaySettingsData.arrowStyle = ArrowStyle.DOUBLE_FILLED;
    }
    
    /**
     * Paints a horizontal shaft with one open barb, a second stroke from the left end up to the
     * middle. For 16 by 16 the shaft runs from x 0.8 to 15.2 at y 8 with a 1.6-pixel stroke, and
     * the barb ends at (8.8, 3.2).
     */
    private static Icon getSingleIcon(final int width, final int height, final int color)
    {
        return IconCreator.createIcon(width, height, new IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                double left = width * 0.05;
                double right = width * 0.95;

                // The stroke width is 10 percent of the icon height, so larger icons keep the same
                // proportions.
                g.setStroke(new BasicStroke(height * 0.10f));
                
                g.setColor(ColorUtils.int2color(color));
                g.draw(new Line2D.Double(left, height * 0.5, right, height * 0.5));

                // Arrow
                g.draw(new Line2D.Double(left, height * 0.5, left + 0.50 * width, height * 0.5 - 0.30 * height));
            }
        });
    }
    
    /**
     * Same shaft as getSingleIcon, with the barb filled as a triangle; corners are truncated to
     * int, so for 16 by 16 the points are (0,8), (8,8), (8,3) and (0,8) again, the repeated last
     * point closing the shape.
     */
    private static Icon getSingleFilledIcon(final int width, final int height, final int color)
    {
        return IconCreator.createIcon(width, height, new IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                double left = width * 0.05;
                double right = width * 0.95;

                g.setStroke(new BasicStroke(height * 0.10f));
                g.setColor(ColorUtils.int2color(color));
                g.draw(new Line2D.Double(left, height * 0.5, right, height * 0.5));
                g.fillPolygon(
                        new int[]{(int)left, (int)(left + 0.50 * width), (int)(left + 0.50 * width), (int)left},
                        new int[]{ (int)(height * 0.5), (int)(height * 0.5), (int)(height * 0.5 - 0.30 * height), (int)(height * 0.5)},
                        4);
            }
        });
    }
    
    /**
     * Draws the shaft with two open barbs from the left end, mirrored about the shaft: for 16 by
     * 16 they end at (8.8, 3.2) and (8.8, 12.8).
     */
    private static Icon getDoubleIcon(final int width, final int height, final int color)
    {
        return IconCreator.createIcon(width, height, new IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                double left = width * 0.05;
                double right = width * 0.95;
                // Line
                g.setStroke(new BasicStroke(height * 0.10f));
                g.setColor(ColorUtils.int2color(color));
                g.draw(new Line2D.Double(left, height * 0.5, right, height * 0.5));
                
                // Arrow1
                g.draw(new Line2D.Double(left, height * 0.5, left + 0.50 * width, height * 0.5 - 0.30 * height));
                // Arrow2
                g.draw(new Line2D.Double(left, height * 0.5, left + 0.50 * width, height * 0.5 + 0.30 * height));
            }
        });
    }
    
    /**
     * Fills one triangle spanning both barbs; for 16 by 16 the truncated corners are (0,8), (8,3),
     * (8,12) and (0,8) again.
     */
    private static Icon getDoubleFilledIcon(final int width, final int height, final int color)
    {
        return IconCreator.createIcon(width, height, new IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                double left = width * 0.05;
                double right = width * 0.95;

                g.setStroke(new BasicStroke(height * 0.10f));
                g.setColor(ColorUtils.int2color(color));
                g.draw(new Line2D.Double(left, height * 0.5, right, height * 0.5));
                g.fillPolygon(
                        new int[]{(int)left, (int)(left + 0.50 * width), (int)(left + 0.50 * width), (int)left},
                        new int[]{(int)(height * 0.5), (int)(height * 0.5 - 0.30 * height), (int)(height * 0.5 + 0.30 * height), (int)(height * 0.5)},
                        4);
            }
        });
    }
}
