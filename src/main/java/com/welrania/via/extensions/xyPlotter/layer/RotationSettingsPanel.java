/*
 * Edits a RotationSettings object through three combo boxes: angle unit, default rotation
 * direction, and default angle orientation. The orientation box shows four green arrows pointing
 * up, right, down and left. The constructor preselects the items that match the current settings.
 * Nothing is written back until apply runs. apply maps each selection back by comparing it with
 * ==, so the item and icon fields must stay the very objects added to the boxes.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.IconCreator.IconPainter;
import com.welrania.utils.symbols.Symbols;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.AngleType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.ClockDirectionType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.OrientationType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class RotationSettingsPanel extends JPanel {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the caller and changed in place by apply.
	 */
	private final RotationSettings rotationSettings;
	
	private final JComboBox<ComboBoxItem<AngleType>> comboBoxAngleType;
	private final JComboBox<ComboBoxItem<ClockDirectionType>> comboBoxRotationDirection;
	private final JComboBox<Icon> comboBoxOrientation;
	
	/**
	 * Kept as fields so apply can recognise the selection by identity; ComboBoxItem does not
	 * override equals.
	 */
	private final ComboBoxItem<AngleType> radians;
	private final ComboBoxItem<AngleType> degree;
	
	private final ComboBoxItem<ClockDirectionType> clockwise;
	private final ComboBoxItem<ClockDirectionType> counterClockwise;
	
	
	/**
	 * One ARROW_UP shape drawn at 0 to 3 clockwise quarter turns; apply maps these objects back to
	 * an OrientationType.
	 */
	private final Icon up;
  private final Icon right;
  private final Icon down;
  private final Icon left;
  
	public RotationSettingsPanel(RotationSettings rotationSettings) {
		this.rotationSettings = rotationSettings;
		JLabel lblInputDataFormat = new JLabel("Input data format");
		
		comboBoxAngleType = new JComboBox<>();
		
		degree = new ComboBoxItem<AngleType>("degree", AngleType.DEGREE);
		radians = new ComboBoxItem<AngleType>("radians", AngleType.RADIANS);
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
		
		// ARGB value with full alpha; the painter passes it to Color(int), which uses the RGB
		// bits, giving green.
		int iconColor = 0xff00aa00;
		// Pixels per symbol unit: min(16,16)/2 - 1 = 7, so a coordinate of 1.0 lands 7 pixels from
		// the center at 8, one pixel inside the icon edge.
		float size = Math.min(16, 16) / 2f - 1;
    boolean fill = true;
    // The last argument counts clockwise quarter turns: 0 up, 1 right, 2 down, 3 left.
    up = createIcon(Symbols.ARROW_UP, 
    		16, 16, iconColor, size, fill, 0);
    right = createIcon(Symbols.ARROW_UP, 
    		16, 16, iconColor, size, fill, 1);
    down = createIcon(Symbols.ARROW_UP, 
    		16, 16, iconColor, size, fill, 2);
    left = createIcon(Symbols.ARROW_UP, 
    		16, 16, iconColor, size, fill, 3);
    
    comboBoxOrientation.addItem(up);
    comboBoxOrientation.addItem(right);
    comboBoxOrientation.addItem(down);
    comboBoxOrientation.addItem(left);
    
    // If no branch matches, for example when angleType is null, the box keeps the first item
    // added, degree. The same fallback gives clockwise and up in the two boxes below.
    if(this.rotationSettings.angleType == AngleType.RADIANS) {
    	comboBoxAngleType.setSelectedItem(radians);
    } else if (this.rotationSettings.angleType == AngleType.DEGREE) {
    	comboBoxAngleType.setSelectedItem(degree);
    }
    
    if(this.rotationSettings.clockDirectionType == ClockDirectionType.CLOCKWISE) {
    	comboBoxRotationDirection.setSelectedItem(clockwise);
    } else if (this.rotationSettings.clockDirectionType == ClockDirectionType.COUNTERCLOCKWISE) {
    	comboBoxRotationDirection.setSelectedItem(counterClockwise);
    }
    
    // Clock positions map to arrows: TWELVE up, THREE right, SIX down, NINE left.
    if(this.rotationSettings.orientationType == OrientationType.TWELVE) {
    	comboBoxOrientation.setSelectedItem(up);
    } else if (this.rotationSettings.orientationType == OrientationType.THREE) {
    	comboBoxOrientation.setSelectedItem(right);
    } else if (this.rotationSettings.orientationType == OrientationType.SIX) {
  		comboBoxOrientation.setSelectedItem(down);
    } else if (this.rotationSettings.orientationType == OrientationType.NINE) {
    	comboBoxOrientation.setSelectedItem(left);
    }
   
		GroupLayout groupLayout = new GroupLayout(this);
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
	 * Writes the three selections into the shared settings. A selection that matches none of the
	 * stored items leaves that field unchanged.
	 */
	void apply() {
		// The cast holds because the constructor adds only ComboBoxItem<AngleType> entries to this
		// box.
		ComboBoxItem<AngleType> comboBoxItem = (ComboBoxItem<AngleType>) comboBoxAngleType.getSelectedItem();
		
		if(comboBoxItem == radians) {
			rotationSettings.angleType = AngleType.RADIANS;
		} else if (comboBoxItem == degree) {
			rotationSettings.angleType = AngleType.DEGREE;
		}
		
		ComboBoxItem<ClockDirectionType> comboBoxItem1 = (ComboBoxItem<ClockDirectionType>) comboBoxRotationDirection.getSelectedItem();
		
		if(comboBoxItem1 == clockwise) {
			rotationSettings.clockDirectionType = ClockDirectionType.CLOCKWISE;
		} else if (comboBoxItem1 == counterClockwise) {
			rotationSettings.clockDirectionType = ClockDirectionType.COUNTERCLOCKWISE;
		}
		
		// The orientation box holds only the four icons, so the cast holds.
		Icon icon = (Icon) comboBoxOrientation.getSelectedItem();

    if(icon == up) {
    	rotationSettings.orientationType = OrientationType.TWELVE;
    } else if (icon == right) {
    	rotationSettings.orientationType = OrientationType.THREE;
    } else if (icon == down) {
  		rotationSettings.orientationType = OrientationType.SIX;
    } else if (icon == left) {
    	rotationSettings.orientationType = OrientationType.NINE;
    }
	}
	private Icon createIcon(final float[][] symbol, final int width, final int height, final int color, 
			float size, final boolean fill, final int orientation) {
		return IconCreator.createIcon(width, height, new IconPainter() {
			
			@Override
			public void paint(Graphics2D g) {
	
				// Each rotation is paired with a translate that brings the square back onto the
				// icon. For one quarter turn, a point (x, y) maps to (width - y, x), so (0,0) ends
				// at (16,0) and the area stays within 0..16.
				if(orientation == 1) {
					g.translate(width, 0);
					g.rotate(Math.PI / 2);
				} else if(orientation == 2) {
					g.translate(width, height);
					g.rotate(Math.PI);
				} else if(orientation == 3) {
					// With three quarter turns, (x, y) maps to (y, height - x), keeping the area
					// within 0..16.
					g.translate(0, height );
					// 3π/2 radians, three quarter turns.
					g.rotate(4.71238898038469);
				}
				
				g.setColor(new Color(color));
				float cX = width / 2f;
				float cY = width / 2f;
				// The point count is passed as the path's initial capacity.
				GeneralPath polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, symbol.length);
				// Symbol y is negated because symbol coordinates grow upward and screen y grows
				// downward. For example, a point (0, 1) maps to (8, 8 - 7) = (8, 1), near the top
				// edge.
				polygon.moveTo(cX + symbol[0][0] * size, cY - symbol[0][1] * size);
				for (int i = 1; i < symbol.length; i++)
					polygon.lineTo(cX + symbol[i][0] * size, cY - symbol[i][1] * size);
				polygon.closePath();
				// The icons here are created with fill true, so the arrow is filled, not outlined.
				if (fill)
					g.fill(polygon);
				else
					g.draw(polygon);
			}
		});
	}
	
	/**
	 * Pairs a label with an enum value; toString supplies the text the combo box shows.
	 */
	private static class ComboBoxItem<E> {
		String text;
		final E e;
		
		
		
		public ComboBoxItem(String text, E e) {
			this.text = text;
			this.e = e;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
