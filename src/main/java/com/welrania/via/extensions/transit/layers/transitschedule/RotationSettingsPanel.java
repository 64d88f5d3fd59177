/*
 * Edits a RotationSettings object: how input angles are read, the default rotation direction, and
 * the default angle orientation stored as the clock positions TWELVE, THREE, SIX and NINE. The
 * constructor builds three combo boxes, preselects entries from the settings' current enum values
 * and arranges them in a two-column GroupLayout. apply() reads the selections back and assigns the
 * matching enum constants; both directions rely on reference equality with items held in fields.
 * The orientation choices are four painted copies of one arrow symbol, turned by quarter turns.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.IconCreator.IconPainter;
import com.welrania.utils.symbols.Symbols;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.AngleType;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.ClockDirectionType;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.OrientationType;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.RotationSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class RotationSettingsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared with the caller; read by the constructor and updated in place only by apply().
     */
    private final RotationSettings rotationSettings;
    private final JComboBox<ComboBoxItem<AngleType>> comboBoxAngleType;
    private final JComboBox<ComboBoxItem<ClockDirectionType>> comboBoxRotationDirection;
    private final JComboBox<Icon> comboBoxOrientation;
    /**
     * Kept as fields so apply() can match the selection by reference; toString supplies the
     * visible text.
     */
    private final ComboBoxItem<AngleType> radians;
    private final ComboBoxItem<AngleType> degree;
    private final ComboBoxItem<ClockDirectionType> clockwise;
    private final ComboBoxItem<ClockDirectionType> counterClockwise;
    
    /**
     * One icon per orientation, compared by reference in apply() to choose the OrientationType.
     */
    private final Icon up,right,down,left;
    
    public RotationSettingsPanel(final RotationSettings rotationSettings)
    {
        this.rotationSettings = rotationSettings;
        
        JLabel lblInputDataFormat = new JLabel("Input data format");
        comboBoxAngleType = new JComboBox<>();
        // Degree is added first, so an empty JComboBox selects it and it stays the default when
        // the stored angle type matches neither branch below; clockwise and the up icon play the
        // same role in their boxes.
        degree = new ComboBoxItem<>("degree", AngleType.DEGREE);
        radians = new ComboBoxItem<>("radians", AngleType.RADIANS);
        comboBoxAngleType.addItem(degree);
        comboBoxAngleType.addItem(radians);
        
        JLabel lblDefaultRotationDirection = new JLabel("Default rotation direction");
        comboBoxRotationDirection = new JComboBox<>();
        
        clockwise = new ComboBoxItem<>("clockwise", ClockDirectionType.CLOCKWISE);
        counterClockwise = new ComboBoxItem<>("counterclockwise", ClockDirectionType.COUNTERCLOCKWISE);
        comboBoxRotationDirection.addItem(clockwise);
        comboBoxRotationDirection.addItem(counterClockwise);
        
        JLabel lblDefaultAngleOrientation = new JLabel("Default angle orientation");
        comboBoxOrientation = new JComboBox<>();
        
        int color = 0xff00aa00;
        // The symbol scale is half the 16-pixel icon minus one pixel, 16 / 2 - 1 = 7, so a symbol
        // point at (1, 0) lands at x 8 + 7 = 15, one pixel inside the right edge.
        float size = Math.min(16, 16) / 2.0f - 1f;
        
        // All four icons use the same symbol; the last argument is the number of clockwise quarter
        // turns applied in createIcon.
        up = this.createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 0);
        right = this.createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 1);
        down = this.createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 2);
        left = this.createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 3);
        
        comboBoxOrientation.addItem(up);
        comboBoxOrientation.addItem(right);
        comboBoxOrientation.addItem(down);
        comboBoxOrientation.addItem(left);
        
        if (this.rotationSettings.angleType == AngleType.RADIANS)
            comboBoxAngleType.setSelectedItem(radians);
        else if (this.rotationSettings.angleType == AngleType.DEGREE)
            comboBoxAngleType.setSelectedItem(degree);
        
        if (this.rotationSettings.clockDirectionType == ClockDirectionType.CLOCKWISE)
            comboBoxRotationDirection.setSelectedItem(clockwise);
        else if (this.rotationSettings.clockDirectionType == ClockDirectionType.COUNTERCLOCKWISE)
            comboBoxRotationDirection.setSelectedItem(counterClockwise);
        
        // Orientation maps in clock order: up is TWELVE, right THREE, down SIX, left NINE; apply()
        // uses the inverse mapping.
        if (this.rotationSettings.orientationType == OrientationType.TWELVE)
            comboBoxOrientation.setSelectedItem(up);
        else if (this.rotationSettings.orientationType == OrientationType.THREE)
            comboBoxOrientation.setSelectedItem(right);
        else if (this.rotationSettings.orientationType == OrientationType.SIX)
            comboBoxOrientation.setSelectedItem(down);
        else if (this.rotationSettings.orientationType == OrientationType.NINE)
            comboBoxOrientation.setSelectedItem(left);
        
        
        GroupLayout groupLayout = new GroupLayout(this);
        // The inputs column is a non-resizable parallel group, so the three combo boxes share one
        // width while the trailing container gap, preferring 11 pixels, absorbs extra space.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblInputDataFormat)
                        .addComponent(lblDefaultRotationDirection)
                        .addComponent(lblDefaultAngleOrientation))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(comboBoxOrientation, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(comboBoxRotationDirection, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(comboBoxAngleType, Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap(11, Short.MAX_VALUE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblInputDataFormat)
                        .addComponent(comboBoxAngleType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblDefaultRotationDirection)
                        .addComponent(comboBoxRotationDirection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblDefaultAngleOrientation)
                        .addComponent(comboBoxOrientation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        
        setLayout(groupLayout);
    }

    /**
     * Package-private; each setting is overwritten only when its selection matches one of the
     * stored items, so a null selection leaves that setting unchanged.
     */
    void apply()
    {
        // The cast is unchecked because getSelectedItem returns Object; it holds because this box
        // only contains ComboBoxItem<AngleType> instances.
        ComboBoxItem<AngleType> comboBoxItem = (ComboBoxItem<AngleType>) comboBoxAngleType.getSelectedItem();
        if (comboBoxItem == this.radians)
            this.rotationSettings.angleType = AngleType.RADIANS;
        else if (comboBoxItem == this.degree)
            this.rotationSettings.angleType = AngleType.DEGREE;
        
        ComboBoxItem<ClockDirectionType> comboBoxItem1 = (ComboBoxItem<ClockDirectionType>) comboBoxRotationDirection.getSelectedItem();
        if (comboBoxItem1 == this.clockwise)
            this.rotationSettings.clockDirectionType = ClockDirectionType.CLOCKWISE;
        else if (comboBoxItem1 == this.counterClockwise)
            this.rotationSettings.clockDirectionType = ClockDirectionType.COUNTERCLOCKWISE;
        
        Icon icon = (Icon) comboBoxOrientation.getSelectedItem();
        if (icon == this.up)
            this.rotationSettings.orientationType = OrientationType.TWELVE;
        else if (icon == this.right)
            this.rotationSettings.orientationType = OrientationType.THREE;
        else if (icon == this.down)
            this.rotationSettings.orientationType = OrientationType.SIX;
        else if (icon == this.left)
            this.rotationSettings.orientationType = OrientationType.NINE;
    }
    
    /**
     * Returns an icon that paints the closed polygon through the symbol's points, scaled by size
     * about the icon centre with y flipped so positive symbol y points up. Orientation 1, 2 and 3
     * turn the drawing 90, 180 and 270 degrees clockwise on screen; any other value leaves it
     * unturned. symbol must hold at least one point, since symbol[0] is read unconditionally.
     */
    private Icon createIcon(
            final float[][] symbol,
            final int width,
            final int height,
            final int color,
            final float size,
            final boolean fill,
            final int orientation)
    {
        return IconCreator.createIcon(width, height, new IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                // Each translate-then-rotate pair keeps the turned square on the canvas: for
                // orientation 1 a point (x, y) ends at (width - y, x), so the centre (8, 8) of a
                // 16-pixel icon stays at (8, 8).
                if (orientation == 1)
                {
                    g.translate(width, 0);
                    g.rotate((Math.PI / 2.0));
                }
                else if (orientation == 2)
                {
                    g.translate(width, height);
                    g.rotate(Math.PI);
                }
                else if (orientation == 3)
                {
                    // Here a point (x, y) ends at (y, height - x), the inverse of orientation 1.
                    g.translate(0, height);
                    g.rotate(3.0 * Math.PI / 2.0);
                }
                // new Color(int) ignores the alpha bits of the value and always paints opaque.
                g.setColor(new Color(color));
                float cX = (width)/2.0f;//origin x
                float cY = (width)/2.0f;//origin y
                // Even-odd winding decides which regions of a self-intersecting symbol are filled;
                // the capacity hint is the point count.
                final GeneralPath polygon = new GeneralPath(PathIterator.WIND_EVEN_ODD, symbol.length);
                // Screen y grows downward, so the symbol's y is subtracted: a point (0, 1) with
                // size 7 lands at (8, 1).
                polygon.moveTo(cX + symbol[0][0] * size, cY - symbol[0][1] * size);

                for (int i=1; i < symbol.length; i++) {
                    polygon.lineTo(cX + symbol[i][0] * size, cY - symbol[i][1] * size);
                }
                polygon.closePath();

                if (fill)
                {
                    g.fill(polygon);
                }
                else
                {
                    g.draw(polygon);
                }
            }
        });
    }
    
    /**
     * Pairs a display label with the enum value it stands for; JComboBox renders items through
     * toString, so the text is what the user sees.
     */
    private static class ComboBoxItem<E>
    {
        String text;
        final E e;
        public ComboBoxItem(final String text, final E e)
        {
            this.text = text;
            this.e = e;
        }
        @Override
        public String toString()
        {
            return this.text;
        }
    }
}
