/*
 * Dialog that turns a StopTransfers query into a named agent group. setup must run before the
 * dialog is shown. It stores the transfers, fills the line combo from the grouping map, takes the
 * stop name from the first stop and resets the time slider to the whole day. On Create, handleOk
 * asks for a group name. It then passes the slider range, the optional line and the three include
 * flags to the action's calcIdSet, and registers the resulting ids in the model registry. Both
 * Create and Cancel clear the stored transfers.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.utils.TimeRangeSlider;

import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

public class TransferringPassengersIdSetDialog extends EscapeDialog {
	
	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private static final int TIMESTEPS_PER_HOUR = 12;
	/**
	 * 3600 / 12 = 300 seconds, so the slider moves in five-minute steps.
	 */
	private static final int TIME_RESOLUTION = (int) (3600D / TIMESTEPS_PER_HOUR);

	private final TransferringPassengersIdSetAction action;
	/**
	 * Read by handleOk for calcIdSet, so setup must have set it before Create is pressed.
	 */
	private StopTransfers queryObject = null;
	private String stopName = "";

	private final ButtonGroup routeLineBtnGroup = new ButtonGroup();
	private TimeRangeSlider slider;
	private JRadioButton rdbtnOneLine;
	private JComboBox<String> lblLinename;
	private JCheckBox ckbxStarting;
	private JCheckBox ckbxEnding;
	private JCheckBox ckbxTransferring;

	public TransferringPassengersIdSetDialog(final ViaModel model, TransferringPassengersIdSetAction action) {
		this.model = model;
		this.action = action;

		setTitle("Create Agent Group from Transferring Passengers");
		ckbxStarting = new JCheckBox("Include Passengers that start their trip here", true);
		ckbxEnding = new JCheckBox("Include Passengers that end their trip here", true);
		ckbxTransferring = new JCheckBox("Include Passengers that transfer here", true);
		JRadioButton rdbtnAllLines = new JRadioButton("Passengers of any line");
		rdbtnAllLines.setSelected(true);
		routeLineBtnGroup.add(rdbtnAllLines);
		rdbtnOneLine = new JRadioButton("Only Passengers of line");
		routeLineBtnGroup.add(rdbtnOneLine);
		
		JLabel lblTime = new JLabel("Time");
		
		// Spans one day in seconds, 0 to 86400, in 300-second steps.
		slider = new TimeRangeSlider(0D, 86400D, TIME_RESOLUTION);
		
		JButton btnCreate = new JButton("Create");
		JButton btnCancel = new JButton("Cancel");
		lblLinename = new JComboBox<String>();
		
		// Rows from top to bottom are the three include checkboxes, the two line radio buttons
		// with the combo beside the second, the time label with the slider, and then Cancel and
		// Create aligned right. The slider has no maximum width, so it takes up any extra width.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createParallelGroup()
							.addComponent(ckbxStarting)
							.addComponent(ckbxEnding)
							.addComponent(ckbxTransferring))
						.addComponent(rdbtnAllLines)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(rdbtnOneLine)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(lblLinename))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblTime)
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(slider, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnCreate)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createSequentialGroup()
						.addComponent(ckbxStarting)
						.addComponent(ckbxEnding)
						.addComponent(ckbxTransferring))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(rdbtnAllLines))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(rdbtnOneLine)
						.addComponent(lblLinename))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(lblTime)
						.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnCreate)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);

		// Registers the buttons with EscapeDialog as its cancel and OK buttons; their handlers are
		// overridden below.
		setCancelButton(btnCancel);
		setOkButton(btnCreate);
	}

	/**
	 * Selects the slider's full range, so each setup starts from the whole day instead of the
	 * previous choice.
	 */
	private void updateRangeSlider() {
		slider.setLowValue(slider.getMinValue());
		slider.setHighValue(slider.getMaxValue());
	}

	/**
	 * Adds the arrival offset of each route's last stop to every departure time and keeps the
	 * maximum. For example, a departure at 25200 s with an offset of 1800 s gives 27000 s. The
	 * result stays negative infinity when there are no departures, and each route needs at least
	 * one stop because the last stop is read by index.
	 */
	private double getLatestArrival(TransitLine transitLine) {
		double latest = Double.NEGATIVE_INFINITY;

		for (TransitRoute transitRoute : transitLine.getRoutes()) {
			double arrivalOffset = transitRoute.getStops().get(transitRoute.getStops().size()-1).getArrivalOffset();
			
			for (Departure d : transitRoute.getDepartures()) {
				double at = d.getDepartureTime() + arrivalOffset;

				if (at > latest) {
					latest = at;
				}
			}
		}

		return latest;
	}

	@Override
	public void handleCancel() {
		// Clears the stored transfers so a later Create cannot reuse a cancelled query.
		setVisible(false);
		queryObject = null;
	}

	@Override
	public void handleOk() {
		setVisible(false);
		// Saved under the same key that setup loads, before the name prompt opens.
		WindowPosition.saveWindowState("transit:transferPassengersIdSet", this);

		final String proposedName;
		if (rdbtnOneLine.isSelected()) {
			proposedName = "Transferring Agents at " + stopName + " / "+lblLinename.getSelectedItem();
		}
		else {
			proposedName = "Transferring Agents at " + stopName;
		}

		// showInputDialog returns null when the prompt is cancelled, and no group is created then.
		final String newName = JOptionPane.showInputDialog("Create Agent Group", proposedName);
		if (newName != null) {
			// Slider values are cut to whole seconds, and the same ints go to calcIdSet and into
			// the description.
			final int fromTime = (int) slider.getLowValue();
			final int toTime = (int) slider.getHighValue();

			// null tells the calculator to accept passengers of any line.
			final String singleLine = rdbtnOneLine.isSelected() ? lblLinename.getSelectedItem().toString() : null;

			final Set<Id> ids = action.calcIdSet(queryObject, fromTime, toTime,
					singleLine, ckbxStarting.isSelected(), ckbxEnding.isSelected(), ckbxTransferring.isSelected());
			// The description is built from the captured name and times; for example, 28800 and
			// 32400 give 08:00–09:00.
			model.registry().register(new AbstractIdSet(ids, newName) {
				@Override
				public String getDescription() {
					return proposedName + " ("+Time.writeTime(fromTime, Time.TimeFormat.HH_MM)+"–"+Time.writeTime(toTime, Time.TimeFormat.HH_MM)+")";
				}
			});
		}

		// Cleared on every path through handleOk, including a cancelled name prompt.
		queryObject = null;
	}

	public void setup(StopTransfers transfers) {
		this.queryObject = transfers;
		// The combo lists the grouping map's keys in that map's iteration order.
		for (String lineName : transfers.getGroupingMap().keySet()) {
			lblLinename.addItem(lineName);
		}
		// Needs at least one stop, since the name comes from the first one.
		stopName = TransitUtils.getStopName(transfers.getStops().get(0));
		updateRangeSlider();
		
		pack();
		SwingUtils.centerFrameOnScreen(this);
		// Loaded after packing and centering, so any saved position and size are applied last.
		WindowPosition.loadWindowState("transit:transferPassengersIdSet", this);
	}
}
