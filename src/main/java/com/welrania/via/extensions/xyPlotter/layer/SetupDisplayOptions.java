/*
 * A Swing setup page titled "Display" that lets the user plot XY data either in the spatial
 * coordinate system or at a fixed place relative to the viewing area, and edit the origin, X/Y
 * offset and X/Y scale used in the second mode. The constructor builds and lays out every control.
 * setupComponents then groups the two radio buttons and wires them to updateControlStates, which
 * enables the origin, offset and scale controls only while the screen-position button is selected.
 * Callers move values in and out through the getters and setters, and the Swing components are the
 * only store of those values.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.ScreenDisplayOrigin;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

class SetupDisplayOptions extends VariantPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The two buttons are kept mutually exclusive by the ButtonGroup built in setupComponents, and
	 * isUseScreenPosition reads only the screen button.
	 */
	private final JRadioButton btnUseSpatialPosition;
	private final JRadioButton btnUseScreenPosition;

	/**
	 * Item positions 0 to 8 are the mapping used both by setScreenDisplayOrigin, through the enum
	 * ordinal, and by getScreenDisplayOrigin, through its switch. Reordering the labels therefore
	 * means changing both.
	 */
	private JComboBox<String> originChooser;

	private DecimalField txtXoffset;	
	private DecimalField txtYoffset;	
	

	private DecimalField txtXscale;
	private DecimalField txtYscale;

	/**
	 * Every control whose enabled state follows the screen-position button. A new screen-position
	 * control must be added here, or it stays enabled in spatial mode. The radio buttons and their
	 * two description labels are not in the list, so they stay enabled and both modes remain
	 * selectable.
	 */
	private List<JComponent> screenPositionComponents = new ArrayList<JComponent>();

	SetupDisplayOptions()
	{
		this.btnUseSpatialPosition = new JRadioButton("XY data uses spatial coordinate system");

		final JLabel lblDataCanBe = new JLabel("Data can be zoomed in or out and panned around");
		lblDataCanBe.setFont(UIManager.getFont("ToolTip.font"));


		this.btnUseScreenPosition = new JRadioButton("XY data is shown relative to viewing area");
		final JLabel lblDataIsAlways = new JLabel("Data is always shown at the same place, e.g. in the top-right corner");
		lblDataIsAlways.setFont(UIManager.getFont("ToolTip.font"));
		final JLabel lblPointOfOrigin = new JLabel("Point of origin:");

		this.originChooser = new JComboBox<>(new String[] {"Top Left", "Top Center", "Top Right", "Center Left",
					"Center", "Center Right", "Bottom Left", "Bottom Center", "Bottom Right"});

		final JLabel lblAddOffset = new JLabel("Add offset:");
		final JLabel lblX = new JLabel("X:");
		final JLabel lblY = new JLabel("Y:");

		final JLabel lblScaleValues = new JLabel("Scale values:");
		final JLabel lblScaleX = new JLabel("X:");
		final JLabel lblScaleY = new JLabel("Y:");

		screenPositionComponents.add(lblAddOffset);
		screenPositionComponents.add(lblX);
		screenPositionComponents.add(lblY);
		screenPositionComponents.add(lblScaleValues);
		screenPositionComponents.add(lblScaleX);
		screenPositionComponents.add(lblScaleY);
				
		this.txtXoffset = new DecimalField(0.0, 5);
		this.txtYoffset = new DecimalField(0.0, 5);

		this.txtXscale = new DecimalField(1.0,5); 
		this.txtYscale = new DecimalField(1.0,5); 

		this.screenPositionComponents.add(lblPointOfOrigin);
		this.screenPositionComponents.add(originChooser);

		this.screenPositionComponents.add(txtXoffset);
		this.screenPositionComponents.add(txtYoffset);

		this.screenPositionComponents.add(txtXscale);
		this.screenPositionComponents.add(txtYscale);

		// Horizontally, both radio buttons sit at the container gap, while their descriptions and
		// all screen-position controls are indented 29 pixels. The three row captions share one
		// leading column, so the origin, offset and scale inputs start at the same x.
		final GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
										.addGap(29)
										.addComponent(lblDataCanBe))
										.addComponent(btnUseSpatialPosition)
										.addComponent(btnUseScreenPosition)
										.addGroup(groupLayout.createSequentialGroup()
												.addGap(29)
												.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
														.addComponent(lblDataIsAlways)
														.addGroup(groupLayout.createSequentialGroup()
																.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																		.addComponent(lblPointOfOrigin)
																		.addComponent(lblAddOffset)
																		.addComponent(lblScaleValues))
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																				.addGroup(groupLayout.createSequentialGroup()
																						.addComponent(lblX)
																						.addPreferredGap(ComponentPlacement.RELATED)
																						.addComponent(txtXoffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																						.addPreferredGap(ComponentPlacement.RELATED)
																						.addComponent(lblY)
																						.addPreferredGap(ComponentPlacement.RELATED)
																						.addComponent(txtYoffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																						.addComponent(originChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																						.addGroup(groupLayout.createSequentialGroup()
																								.addComponent(lblScaleX)
																								.addPreferredGap(ComponentPlacement.RELATED)
																								.addComponent(txtXscale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																								.addPreferredGap(ComponentPlacement.RELATED)
																								.addComponent(lblScaleY)
																								.addPreferredGap(ComponentPlacement.RELATED)
																								.addComponent(txtYscale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))))
																								.addContainerGap())
				);
		// Vertically, the rows stack as spatial option, its description, screen option, its
		// description, then the origin, offset and scale rows. Each row is baseline-aligned so its
		// captions, X/Y labels and fields line up.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(btnUseSpatialPosition)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblDataCanBe)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnUseScreenPosition)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblDataIsAlways)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblPointOfOrigin)
								.addComponent(originChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblAddOffset)
										.addComponent(lblX)
										.addComponent(txtXoffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(lblY)
										.addComponent(txtYoffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(lblScaleX)
												.addComponent(lblScaleValues)
												.addComponent(txtXscale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(lblScaleY)
												.addComponent(txtYscale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addContainerGap())
		);
		setLayout(groupLayout);

		// Must run after screenPositionComponents is filled, because updateControlStates only
		// touches components already in that list.
		setupComponents();
	}

	private void setupComponents()
	{
		final ButtonGroup radioButtons = new ButtonGroup();
		radioButtons.add(btnUseSpatialPosition);
		radioButtons.add(btnUseScreenPosition);

		// Spatial mode is the default, so a fresh panel starts with all screen-position controls
		// disabled.
		this.btnUseSpatialPosition.setSelected(true);

		// Either button can change the mode, so both need a listener. The handler re-reads which
		// button is selected rather than which one was clicked.
		btnUseSpatialPosition.addActionListener((e) -> updateControlStates());
		btnUseScreenPosition.addActionListener((e) -> updateControlStates());
		
		// Applies the default selection at once, since no action event has fired yet.
		updateControlStates();
	}

	private void updateControlStates()
	{
		// Disabling keeps the values in the fields, so the getters still return them while spatial
		// mode is selected.
		final boolean enable = btnUseScreenPosition.isSelected();
		for(final JComponent component : screenPositionComponents) {
			component.setEnabled(enable);
		}
	}	

	@Override
	public String getTitle()
	{
		return "Display";
	}

	/**
	 * Offsets and scales pass straight to and from the DecimalField with no range checks here.
	 */
	void setOffsetX(double offsetX)
	{
		this.txtXoffset.setValue(offsetX);
	}
	
	double getOffsetX()
	{
		return this.txtXoffset.getValue();
	}

	void setOffsetY(double offsetY)
	{
		this.txtYoffset.setValue(offsetY);
	}
	
	double getOffsetY()
	{
		return this.txtYoffset.getValue();
	}

	public void setScaleX(double scaleX)
	{
		this.txtXscale.setValue(scaleX);
	}

	public double getScaleX()
	{
		return this.txtXscale.getValue();
	}

	public void setScaleY(double scaleY)
	{
		this.txtYscale.setValue(scaleY);
	}

	public double getScaleY()
	{
		return this.txtYscale.getValue();
	}

	/**
	 * setSelected fires no ActionListener, so updateControlStates is called explicitly to keep the
	 * enabled state in step with a programmatic change.
	 */
	void setUseScreenPosition(boolean useScreenPosition)
	{
		if(useScreenPosition) {
			this.btnUseScreenPosition.setSelected(true);
		} else {
			this.btnUseSpatialPosition.setSelected(true);
		}

		updateControlStates();
	}

	boolean isUseScreenPosition()
	{
		return btnUseScreenPosition.isSelected();
	}

	void setScreenDisplayOrigin(ScreenDisplayOrigin origin)
	{
		// Selects the combo entry at the enum ordinal, so the constants must be declared in the
		// same order as the combo labels. A null origin throws NullPointerException.
		this.originChooser.setSelectedIndex(origin.ordinal());
	}

	ScreenDisplayOrigin getScreenDisplayOrigin()
	{
		// getSelectedIndex returns -1 when nothing is selected. That value and any other index
		// outside 0 to 8 fall back to TOP_LEFT; for example index 4 gives CENTER and -1 gives
		// TOP_LEFT.
		switch(originChooser.getSelectedIndex())
		{
			case 0: return ScreenDisplayOrigin.TOP_LEFT;
			case 1: return ScreenDisplayOrigin.TOP_CENTER;
			case 2: return ScreenDisplayOrigin.TOP_RIGHT;
			case 3: return ScreenDisplayOrigin.LEFT_CENTER;
			case 4: return ScreenDisplayOrigin.CENTER;
			case 5: return ScreenDisplayOrigin.RIGHT_CENTER;
			case 6: return ScreenDisplayOrigin.BOTTOM_LEFT;
			case 7: return ScreenDisplayOrigin.BOTTOM_CENTER;
			case 8: return ScreenDisplayOrigin.BOTTOM_RIGHT;
			default: return ScreenDisplayOrigin.TOP_LEFT;
		}
	}
}
