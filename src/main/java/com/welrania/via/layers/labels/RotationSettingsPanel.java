/*
 * Shows and edits one RotationSettings object as three combo boxes: angle unit, default rotation
 * direction and default zero orientation. The constructor copies the current settings into the
 * selections, and apply() copies the selections back into the same object, so edits stay in the
 * widgets until a caller invokes apply(). The orientation box holds four arrow icons that
 * createIcon draws from one upward arrow symbol turned by quarter turns. Both directions map
 * between enum values and widgets by comparing against the items kept in fields.
 */
package com.welrania.via.layers.labels;

import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.IconCreator.IconPainter;
import com.welrania.utils.symbols.Symbols;
import com.welrania.via.layers.labels.LabelDisplaySettingsData.AngleType;
import com.welrania.via.layers.labels.LabelDisplaySettingsData.ClockDirectionType;
import com.welrania.via.layers.labels.LabelDisplaySettingsData.OrientationType;
import com.welrania.via.layers.labels.LabelDisplaySettingsData.RotationSettings;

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
	 * Pairs a display string with its enum value; the default renderer shows toString(), so the
	 * text is what the user sees. apply() matches selections by identity against the fields below
	 * rather than reading e.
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
			return this.text;
		}
	}
	
	/**
	 * Shared with the caller; the constructor only reads it and apply() is the one place that
	 * writes it.
	 */
	private final RotationSettings rotationSettings;
	
	private final JComboBox<ComboBoxItem<AngleType>> comboBoxAngleType;
	private final JComboBox<ComboBoxItem<ClockDirectionType>> comboBoxRotationDirection;
	private final JComboBox<Icon> comboBoxOrientation;
	
	/**
	 * Kept as fields so the constructor and apply() can match the selection by reference; a new
	 * item with the same text would not match.
	 */
	private final ComboBoxItem<AngleType> radians;
	private final ComboBoxItem<AngleType> degree;
	private final ComboBoxItem<ClockDirectionType> clockwise; 
	private final ComboBoxItem<ClockDirectionType> counterClockwise;
	
	/**
	 * These four icons are the orientation combo's items themselves; their identity maps to
	 * OrientationType TWELVE, THREE, SIX and NINE.
	 */
	private final Icon up;
	private final Icon right;
	private final Icon down;
	private final Icon left;
	
	public RotationSettingsPanel(RotationSettings rotationSettings) {
		this.rotationSettings = rotationSettings;
		
		JLabel lblInputDataFormat = new JLabel("Input data format");
		
		this.comboBoxAngleType = new JComboBox<ComboBoxItem<AngleType>>();
		this.degree = new ComboBoxItem<AngleType>("degree", AngleType.DEGREE);
		this.radians = new ComboBoxItem<AngleType>("radians", AngleType.RADIANS);
		// The first item added becomes the selection by default, so degree stays shown when the
		// settings match neither branch below.
		this.comboBoxAngleType.addItem(this.degree);
		this.comboBoxAngleType.addItem(this.radians);
		
		JLabel lblDefaultRotationDirection = new JLabel("Default rotation direction");
		
		this.comboBoxRotationDirection = new JComboBox<ComboBoxItem<ClockDirectionType>>();
		this.clockwise = new ComboBoxItem<ClockDirectionType>("clockwise", ClockDirectionType.CLOCKWISE);
		this.counterClockwise = new ComboBoxItem<ClockDirectionType>("counterclockwise", ClockDirectionType.COUNTERCLOCKWISE);
		this.comboBoxRotationDirection.addItem(this.clockwise);
		this.comboBoxRotationDirection.addItem(this.counterClockwise);
		
		JLabel lblDefaultAngleOrientation = new JLabel("Default angle orientation");
		
		this.comboBoxOrientation = new JComboBox<Icon>();
		int color = 0xff00aa00;
		// Half the 16-pixel icon minus one gives 8 - 1 = 7, the scale applied to symbol
		// coordinates in createIcon.
		float size = (Math.min(16, 16) / 2f) - 1;
		// The last argument is the number of clockwise quarter turns on screen: 0 up, 1 right, 2
		// down, 3 left.
		this.up = createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 0);
		this.right = createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 1);
		this.down = createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 2);
		this.left = createIcon(Symbols.ARROW_UP, 16, 16, color, size, true, 3);
		this.comboBoxOrientation.addItem(this.up);
		this.comboBoxOrientation.addItem(this.right);
		this.comboBoxOrientation.addItem(this.down);
		this.comboBoxOrientation.addItem(this.left);
		
		// apply values
		if (this.rotationSettings.angleType == AngleType.RADIANS) {
			this.comboBoxAngleType.setSelectedItem(this.radians);
		} else if (this.rotationSettings.angleType == AngleType.DEGREE) {
			this.comboBoxAngleType.setSelectedItem(this.degree);
		}
		if (this.rotationSettings.clockDirectionType == ClockDirectionType.CLOCKWISE) {
			this.comboBoxRotationDirection.setSelectedItem(this.clockwise);
		} else if (this.rotationSettings.clockDirectionType == ClockDirectionType.COUNTERCLOCKWISE) {
			this.comboBoxRotationDirection.setSelectedItem(this.counterClockwise);
		}
		if (this.rotationSettings.orientationType == OrientationType.TWELVE) {
			this.comboBoxOrientation.setSelectedItem(this.up);
		}  else if (this.rotationSettings.orientationType == OrientationType.THREE) {
			this.comboBoxOrientation.setSelectedItem(this.right);
		}  else if (this.rotationSettings.orientationType == OrientationType.SIX) {
			this.comboBoxOrientation.setSelectedItem(this.down);
		}  else if (this.rotationSettings.orientationType == OrientationType.NINE) {
			this.comboBoxOrientation.setSelectedItem(this.left);
		}
		
		// build up gui
		GroupLayout groupLayout = new GroupLayout(this);
		// Labels share a left column and the combos a second one; the non-resizable parallel group
		// makes all three combos as wide as the widest.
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
						.addComponent(this.comboBoxOrientation, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(this.comboBoxRotationDirection, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(this.comboBoxAngleType, Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap(11, Short.MAX_VALUE))
		);
		// One row per setting, each label aligned to the baseline of its combo.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblInputDataFormat)
						.addComponent(this.comboBoxAngleType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDefaultRotationDirection)
						.addComponent(this.comboBoxRotationDirection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDefaultAngleOrientation)
						.addComponent(this.comboBoxOrientation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		));
		setLayout(groupLayout);
	}
	
	// writes the selected values back to the rotation settings
	@SuppressWarnings("unchecked")
	void apply() {
		// The unchecked cast holds because only ComboBoxItem instances are added; a null selection
		// matches no branch and leaves the field unchanged.
		ComboBoxItem<AngleType> angleType = (ComboBoxItem<AngleType>) this.comboBoxAngleType.getSelectedItem();
		if (angleType == this.radians) {
			this.rotationSettings.angleType = AngleType.RADIANS;
		} else if (angleType == this.degree) {
			this.rotationSettings.angleType = AngleType.DEGREE;
		}
		
		ComboBoxItem<ClockDirectionType> clockDirTyp = (ComboBoxItem<ClockDirectionType>) this.comboBoxRotationDirection.getSelectedItem();
		if (clockDirTyp == this.clockwise) {
			this.rotationSettings.clockDirectionType = ClockDirectionType.CLOCKWISE;
		} else if (clockDirTyp == this.counterClockwise) {
			this.rotationSettings.clockDirectionType = ClockDirectionType.COUNTERCLOCKWISE;
		}
		
		Icon orientation = (Icon) this.comboBoxOrientation.getSelectedItem();
		if (orientation == this.up) {
			this.rotationSettings.orientationType = OrientationType.TWELVE;
		} else if (orientation == this.right) {
			this.rotationSettings.orientationType = OrientationType.THREE;
		} else if (orientation == this.down) {
			this.rotationSettings.orientationType = OrientationType.SIX;
		} else if (orientation == this.left) {
			this.rotationSettings.orientationType = OrientationType.NINE;
		}
	}

	/**
	 * Wraps the drawing in an IconPainter for IconCreator; symbol is a list of x, y points with y
	 * pointing up, and fill chooses between filling and outlining the closed polygon.
	 */
	private Icon createIcon(final float[][] symbol, final int width, final int height, final int color, final float size, final boolean fill, final int orientation) {
		return IconCreator.createIcon(width, height, new IconPainter() {
			@Override
			public void paint(Graphics2D g) {
				// Each branch rotates about the origin after a translate that brings the rotated
				// square back onto 0..width by 0..height. For orientation 1 a point (x, y) ends at
				// (width - y, x), so a tip at (8, 1) in a 16 by 16 icon moves to (15, 8), the
				// right center.
				if (orientation == 1) {
					g.translate(width, 0);
					g.rotate(Math.PI / 2.0);
				} else if (orientation == 2) {
					g.translate(width, height);
					g.rotate(Math.PI);
				} else if (orientation == 3) {
					g.translate(0, height);
					g.rotate(Math.PI + Math.PI / 2.0);
				}
				g.setColor(new Color(color));
				float cX = width / 2f;
				float cY = width / 2f;
				GeneralPath polygon = new GeneralPath(0, symbol.length);
				// Symbol y is subtracted because screen y grows downward; with size 7 and center
				// 8, the point (0, 1) lands at pixel (8, 1).
				polygon.moveTo(cX + (symbol[0][0] * size), cY - (symbol[0][1] * size));
				for (int i = 1; i < symbol.length; i++) {
					polygon.lineTo(cX + (symbol[i][0] * size), cY - (symbol[i][1] * size));
				}
				polygon.closePath();
				if (fill) {
					g.fill(polygon);
				} else {
					g.draw(polygon);
				}
			}
		});
	}
}
