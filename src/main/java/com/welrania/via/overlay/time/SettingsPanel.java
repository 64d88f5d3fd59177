/*
 * A Swing panel that edits one ClockOverlay's settings: colors, analog or AM/PM display, size,
 * corner or custom position, position type and rotation. Each control's listener writes its value
 * straight into the overlay given to the constructor, and updateControls copies an overlay's
 * current values back into the controls. The constructor builds the controls and the GroupLayout
 * and then calls setupComponents. That method hides the advanced controls when the feature switch
 * is off, wires the position, type and rotation listeners, and binds a click-to-place query to the
 * "P" button. ClockPositionSetter answers that query by turning the clicked screen point into a
 * custom position, either in pixels or in thousandths of the view.
 */
package com.welrania.via.overlay.time;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.FeatureSwitches;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.overlay.time.ClockOverlay.ClockPosition;
import com.welrania.via.overlay.time.ClockOverlay.ClockPositionType;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The overlay that every listener in this panel writes to, and whose model supplies the view,
	 * the registry and redraws.
	 */
	private final ClockOverlay overlay;
	private final JCheckBox colorAuto;
	private final ColorButton cmFg, cmBg;
	private final JCheckBox amPmCheckBox;
	private final JCheckBox analogCheckBox;
	private final JSlider sizeSlider;
	private JLabel lblPosition;
	private JComboBox positionChooser;
	private JLabel lblCustomPlacement;
	private JComboBox customTypeChooser;
	private JButton btnPlace;

	private JLabel lblRotation;
	private SpinnerNumberModel spinnerModel;
	private JSpinner rotationSpinner;

	public SettingsPanel(final ClockOverlay overlay){
		this.overlay = overlay;
		// The checkbox starts from the overlay's flag, and toggling it changes only that flag, not
		// the stored colors.
		colorAuto = new JCheckBox("Automatic color based on Background",overlay.isUseAutoColor());
		colorAuto.addActionListener(e -> { 
			overlay.setUseAutoColor(colorAuto.isSelected());
		});

		cmFg = new ColorButton("Foreground",overlay.getFgColor(),true);
		cmFg.setColor(overlay.getFgColor());
		cmFg.addActionListener(e -> { 
			// Picking an explicit color turns auto color off in both the checkbox and the overlay,
			// so the two stay in step.
			colorAuto.setSelected(false);
			overlay.setUseAutoColor(false);
			overlay.setFgColor(cmFg.getColor()); });

		cmBg = new ColorButton("Background",overlay.getBgColor(),true);
		cmBg.setColor(overlay.getBgColor());
		cmBg.addActionListener(e -> { 
			colorAuto.setSelected(false);
			overlay.setUseAutoColor(false);
			overlay.setBgColor(cmBg.getColor()); });

		JLabel lblClock = new JLabel("Clock:");

		JLabel lblBackground = new JLabel("Background:");

		analogCheckBox = new JCheckBox("Analog", overlay.isAnalog());
		analogCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				overlay.setAnalog(analogCheckBox.isSelected());
				// Unlike the other listeners in this panel, this one also asks the model to redraw
				// after the change.
				overlay.model.requestRedraw();
			}
		});

		amPmCheckBox = new JCheckBox("AM/PM", overlay.isShowAmPm());
		amPmCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {						
				overlay.setShowAmPm(amPmCheckBox.isSelected());
			}
		});
		setOpaque(false);


		// The size runs from 1 to 101 and starts at the overlay's size. Values above 0 make sure
		// the clock never has size zero.
		sizeSlider = new JSlider(1, 101, (int) overlay.getSize());
		sizeSlider.setMajorTickSpacing(10);
		sizeSlider.setPaintTicks(true);
		sizeSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// The slider fires while it is being dragged, so the size follows the thumb live.
				// It also fires when updateControls sets the value.
				overlay.setSize(sizeSlider.getValue());				
			}
		});
		JLabel lblSize = new JLabel("Size:");

		lblPosition = new JLabel("Position:");

		positionChooser = new JComboBox();
		// The entry order is the index contract used by the switches in setupComponents and
		// updateControls, so reordering the entries means changing all three places.
		positionChooser.setModel(new DefaultComboBoxModel(new String[] {"Top Right", "Top Left", "Bottom Right", "Bottom Left", "Custom"}));

		lblCustomPlacement = new JLabel("Custom Placement:");

		customTypeChooser = new JComboBox();
		// Index 0 means RELATIVE and index 1 means ABSOLUTE, matching the listener in
		// setupComponents and the switch in updateControls.
		customTypeChooser.setModel(new DefaultComboBoxModel(new String[] {"Relative", "Absolute"}));

		btnPlace = new JButton("P");

		
		lblRotation = new JLabel("Rotation:");
		
		// The model is built from int arguments, so the spinner holds Integer values, which the
		// rotation listener casts to directly. It starts at 0, is limited to -360..360 and moves
		// in steps of 1.
		spinnerModel = new SpinnerNumberModel(0, -360, 360, 1);
		rotationSpinner = new JSpinner(spinnerModel);
		// Each row is a sequential group inside one leading-aligned column. Every component also
		// has to appear in the vertical group below, or GroupLayout cannot place it.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(colorAuto)
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(lblSize)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(sizeSlider, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))

								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(lblClock)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(cmFg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
										.addComponent(lblBackground)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(cmBg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(analogCheckBox)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(amPmCheckBox))
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(lblPosition)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(positionChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addComponent(lblCustomPlacement)
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(customTypeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(btnPlace, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createSequentialGroup()
												.addComponent(lblRotation)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(rotationSpinner, GroupLayout.PREFERRED_SIZE,80,GroupLayout.PREFERRED_SIZE)))
						.addContainerGap())
				);
		// This stacks the rows top to bottom in the same order, with related gaps between them.
		// Colors and labels are center-aligned, and most other rows are aligned on the baseline.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(colorAuto)
						.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
								.addComponent(cmBg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(cmFg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblClock)
								.addComponent(lblBackground))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(analogCheckBox)
								.addComponent(amPmCheckBox))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(lblSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(sizeSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblPosition)
								.addComponent(positionChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblCustomPlacement)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(customTypeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnPlace))
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblRotation)
								.addComponent(rotationSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap())
				);
		setLayout(groupLayout);
		// Runs after the layout is set, so components hidden there stay in the layout but take no
		// space, because GroupLayout honors visibility by default.
		setupComponents();
	}

	private void setupComponents() {
		// Hides only the advanced controls. Their listeners are still attached below, so the
		// overlay's position and rotation can still change through updateControls.
		if(!FeatureSwitches.advancedSettings){
			lblPosition.setVisible(false);
			positionChooser.setVisible(false);
			lblCustomPlacement.setVisible(false);
			customTypeChooser.setVisible(false);
			btnPlace.setVisible(false);
			
			lblRotation.setVisible(false);
			rotationSpinner.setVisible(false);
		}
		
		QueryHandler queryHandler = new ClockPositionSetter(overlay);
		// Dragging is turned off for this handler. ClockPositionSetter acts only on the
		// single-position doQuery, and its two-position version returns null.
		DefaultQueryMouseHandler qml =  new DefaultQueryMouseHandler(overlay.model, queryHandler);
		qml.setAllowDrag(false);
		// Registers the handler with the model's registry, tied to btnPlace, so the button starts
		// the placement query.
		overlay.model.registry().register(new QueryMouseButton(qml, btnPlace));

		positionChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Maps the combo index to a position. For example, choosing "Bottom Left" gives
				// index 3, which becomes CORNER_BOTTOMLEFT. An index of -1 (no selection) matches
				// no case and changes nothing.
				switch(positionChooser.getSelectedIndex()){
				case 0:
					overlay.setPosition(ClockPosition.CORNER_TOPRIGHT);
					break;
				case 1:
					overlay.setPosition(ClockPosition.CORNER_TOPLEFT);
					break;
				case 2:
					overlay.setPosition(ClockPosition.CORNER_BOTTOMRIGHT);
					break;
				case 3:
					overlay.setPosition(ClockPosition.CORNER_BOTTOMLEFT);
					break;
				case 4:
					overlay.setPosition(ClockPosition.CUSTOM);
					break;
				}
			}
		});

		customTypeChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Index 0 selects RELATIVE. Any other index, including -1, selects ABSOLUTE.
				overlay.setPositionType(customTypeChooser.getSelectedIndex() == 0 ? ClockPositionType.RELATIVE : ClockPositionType.ABSOLUTE);
			}
		});

		
		rotationSpinner.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				overlay.setRotation((Integer)rotationSpinner.getValue());
			}
		});
		
	}

	/**
	 * The parameter shadows the field, so values are read from the overlay passed in but listeners
	 * write to the field. Setting the slider value, the combo indices and the spinner model fires
	 * their listeners, which write the same values back. JCheckBox.setSelected does not fire
	 * action listeners, so the check boxes only change their display.
	 */
	void updateControls(ClockOverlay overlay) {
		cmBg.setColor(overlay.getBgColor());
		cmFg.setColor(overlay.getFgColor());
		analogCheckBox.setSelected(overlay.isAnalog());
		amPmCheckBox.setSelected(overlay.isShowAmPm());
		sizeSlider.setValue((int) overlay.getSize());

		// The default arm maps any position without a listed case to the Custom entry, just like
		// CUSTOM itself.
		switch(overlay.getPosition()){
		case CORNER_BOTTOMLEFT:
			positionChooser.setSelectedIndex(3);
			break;
		case CORNER_BOTTOMRIGHT:
			positionChooser.setSelectedIndex(2);
			break;
		case CORNER_TOPLEFT:
			positionChooser.setSelectedIndex(1);
			break;
		case CORNER_TOPRIGHT:
			positionChooser.setSelectedIndex(0);
			break;
		case CUSTOM:
			positionChooser.setSelectedIndex(4);
			break;
		default:
			positionChooser.setSelectedIndex(4);
			break;
		}

		// There is no default arm, so any other position type leaves the current selection as it
		// is.
		switch(overlay.getPositionType()){
		case ABSOLUTE:
			customTypeChooser.setSelectedIndex(1);
			break;
		case RELATIVE:
			customTypeChooser.setSelectedIndex(0);
			break;
		}
		
		// Going through the spinner model fires the rotation listener, which calls setRotation
		// with this value.
		spinnerModel.setValue((overlay.getRotation()));
	}

	/**
	 * The query handler behind the "P" button. It stores the clicked point as the overlay's custom
	 * position and switches the overlay to CUSTOM.
	 */
	private static class ClockPositionSetter implements QueryHandler{
		private final ClockOverlay overlay;

		public ClockPositionSetter(final ClockOverlay overlay) {
			this.overlay = overlay;
		}

		@Override
		public String getName() {
			return "Set Custom Clock Position";
		}

		@Override
		public QueryResult doQuery(Position position) {
			// Screen coordinates are truncated toward zero to whole pixels.
			final int x = (int) position.screenX;
			final int y = (int) position.screenY;
			// In absolute mode, the pixel coordinates are stored unchanged.
			if(overlay.getPositionType() == ClockPositionType.ABSOLUTE){
				overlay.setCustomPosition( x, y);
			}
			else{
				// relative positions are stored in thousandths of the view size
				float width = overlay.model.getView().getWidth();
				float height = overlay.model.getView().getHeight();
				// Example: x = 400 on a view 800 wide gives 1000 * 400 / 800 = 500. The product is
				// an int and the division is done in float. If the width is 0, the result is
				// infinity, which the cast turns into Integer.MAX_VALUE, or into 0 when x is also
				// 0.
				overlay.setCustomPosition((int)(1000 * x / width),(int)(1000 * y / height));
			}
			// Setting the position switches to CUSTOM even if a corner was selected. The panel's
			// position combo is not updated here.
			overlay.setPosition(ClockPosition.CUSTOM);
			// The placement is the only effect, so no result is returned to the caller.
			return null;
		}

		@Override
		public QueryResult doQuery(Position begin, Position end) {
			return null;
		}

		@Override
		public JComponent quickQuery(Position position) {
			return null;
		}

		@Override
		public JPanel getSettingsPanel() {
			return null;
		}

	}
}
