/*
 * Settings panel for a multi-point result. Three checkboxes switch point, line and area drawing,
 * and colour and size buttons set their styles. The constructor builds the size buttons from the
 * result's current sizes and lays everything out. setupComponents then copies the result's other
 * values into the controls and attaches listeners that write straight into the result's
 * package-private fields and ask its model to redraw. The panel reads the result only while it is
 * being built, so later changes made to the result elsewhere do not show here.
 */
package com.welrania.via.queries;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.colors.SizeButton;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;

public class MultiCoordinatePanel extends QueryResultSettingsPanel
{
    private final JCheckBox chkPoints = new JCheckBox("Points", true);
    private final JCheckBox chkLine = new JCheckBox("Line", false);
    private final JCheckBox chkArea = new JCheckBox("Area", false);
    /**
     * These starting colours do not last: setupComponents later sets each colour button to the
     * result's own colour.
     */
    private final ColorButton btnPointsColor = new ColorButton("Points", 0xffff0000, true);
    /**
     * The size buttons are final but are assigned in the constructor, because their starting
     * values come from the result.
     */
    private final SizeButton btnPointsSize;
    private final ColorButton btnLineColor = new ColorButton("Line", 0xff008888, true);
    private final SizeButton btnLineWidth;
    private final ColorButton btnAreaColor = new ColorButton("Area", 0x880088ff, true);

    public MultiCoordinatePanel(MultiCoordinateQueryResult result)
    {
        // Assigned before the layout below, which places these fields.
        btnPointsSize = new SizeButton("Point Size", result.pointsSize, true, 20);
        btnLineWidth = new SizeButton("Line Width", result.lineWidth, true, 15);

        GroupLayout groupLayout = new GroupLayout(this);
        // Horizontally there are two columns: the checkboxes, then all the buttons. Each button
        // can be 60 to 120 wide and otherwise takes its default size (-1).
        groupLayout.setHorizontalGroup(
                groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(chkPoints)
                                .addComponent(chkLine)
                                .addComponent(chkArea))
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(btnPointsColor, 60, -1, 120)
                                .addComponent(btnPointsSize, 60, -1, 120)
                                .addComponent(btnLineColor, 60, -1, 120)
                                .addComponent(btnLineWidth, 60, -1, 120)
                                .addComponent(btnAreaColor, 60, -1, 120))
                        .addContainerGap()
        );
        // Vertically there are three rows, each aligning a checkbox with its buttons: points
        // colour and size are stacked in the first row, line colour and width in the second, and
        // area colour alone in the third. The buttons keep their preferred height.
        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(chkPoints)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(btnPointsColor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnPointsSize, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(chkLine)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(btnLineColor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnLineWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(chkArea)
                                .addComponent(btnAreaColor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap()
        );
        setLayout(groupLayout);

        setupComponents(result);
    }

    private void setupComponents(final MultiCoordinateQueryResult result)
    {
        // Each control starts from the result's current value. Its listener writes the new value
        // back and requests a redraw, since display reads these fields on every draw.
        chkPoints.setSelected(result.showPoints);
        chkPoints.addActionListener(e -> {
            result.showPoints = chkPoints.isSelected();
            result.model.requestRedraw();
        });

        chkLine.setSelected(result.showLine);
        chkLine.addActionListener(e -> {
            result.showLine = chkLine.isSelected();
            result.model.requestRedraw();
        });

        chkArea.setSelected(result.showArea);
        chkArea.addActionListener(e -> {
            result.showArea = chkArea.isSelected();
            result.model.requestRedraw();
        });

        btnPointsColor.setColor(result.pointsColor);
        btnPointsColor.addActionListener(e -> {
            result.pointsColor = btnPointsColor.getColor();
            result.model.requestRedraw();
        });

        btnLineColor.setColor(result.lineColor);
        btnLineColor.addActionListener(e -> {
            result.lineColor = btnLineColor.getColor();
            result.model.requestRedraw();
        });

        btnAreaColor.setColor(result.areaColor);
        btnAreaColor.addActionListener(e -> {
            result.areaColor = btnAreaColor.getColor();
            result.model.requestRedraw();
        });

        // The size buttons are not set here; they already received their starting values in the
        // constructor.
        btnPointsSize.addActionListener(e -> {
            result.pointsSize = btnPointsSize.getChosenSize();
            result.model.requestRedraw();
        });

        btnLineWidth.addActionListener(e -> {
            result.lineWidth = btnLineWidth.getChosenSize();
            result.model.requestRedraw();
        });
    }
}
