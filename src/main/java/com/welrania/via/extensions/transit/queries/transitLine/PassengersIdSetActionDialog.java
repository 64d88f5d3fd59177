/*
 * Dialog that turns the passengers of a transit line, or of one selected route, in a chosen time
 * range into a registered agent group. setup must run before the dialog is shown: it stores the
 * route object, fills the two labels, rebuilds the time slider to cover the line's latest arrival,
 * then sizes and places the window. On Create, handleOk asks for a group name, obtains the ids
 * from the owning PassengersIdSetAction and registers them in the model; both Create and Cancel
 * clear the stored route object.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idsets.AbstractIdSet;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.utils.TimeRangeSlider;

import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

public class PassengersIdSetActionDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;
	
	private static final int TIMESTEPS_PER_HOUR = 12;
	/**
	 * Slider step in seconds, used for the initial slider and for every replacement.
	 */
	private static final int TIME_RESOLUTION = 300;
	
	private final ViaModel model;
	private final PassengersIdSetAction action;
	
	/**
	 * Set by setup and read by handleOk; null while the dialog is not in use.
	 */
	private TransitRouteObject queryObject = null;
	private final ButtonGroup routeLineBtnGroup = new ButtonGroup();
	
	private TimeRangeSlider slider;
	private JRadioButton rdbtnUsingRoute;
	private JLabel lblLinename;
	private JLabel lblRoutename;

	public PassengersIdSetActionDialog(ViaModel model, PassengersIdSetAction action) {
		this.model = model;
		this.action = action;
		
		setTitle("Create Agent Group from Passengers");
		
		JRadioButton rdbtnUsingLine = new JRadioButton("Passengers of any route of line");
		// Line mode is the default; the button group keeps the two choices exclusive, and handleOk
		// only checks whether the route button is selected.
		rdbtnUsingLine.setSelected(true);
		routeLineBtnGroup.add(rdbtnUsingLine);
		
		rdbtnUsingRoute = new JRadioButton("Only Passengers of route");
		routeLineBtnGroup.add(rdbtnUsingRoute);
		
		JLabel lblTime = new JLabel("Time");
		
		// The slider spans a single day, 0 to 86400 seconds, in 5-minute steps, until setup fits it
		// to the line.
		slider = new TimeRangeSlider(0, 3600 * 24, TIME_RESOLUTION);

		JButton btnCreate = new JButton("Create");
		JButton btnCancel = new JButton("Cancel");
		
		lblLinename = new JLabel("Linename");
		
		lblRoutename = new JLabel("Routename");
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(rdbtnUsingLine)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(lblLinename))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(rdbtnUsingRoute)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(lblRoutename, 10, GroupLayout.PREFERRED_SIZE, 600))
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
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(rdbtnUsingLine)
						.addComponent(lblLinename))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(rdbtnUsingRoute)
						.addComponent(lblRoutename))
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
		
		setCancelButton(btnCancel);
		setOkButton(btnCreate);
	}

	
	private void updateRangeSlider(TransitLine transitLine) {
		double maxDepTime = getLatestArrival(transitLine);
		// Rounds up to a whole hour, with 90000 s (25:00) giving 25.
		int lastHour = (int) Math.ceil(maxDepTime / 3600);
		// The range never ends before a full day: a latest arrival of 70000 s gives 20, raised
		// here to 24. A line with no departures yields negative infinity, whose int cast is the
		// smallest int, so it also ends up at 24.
		if (lastHour < 24)
			lastHour = 24;

		// A slider's range is fixed at construction, so a new one spanning 0 to lastHour replaces
		// the current one.
		TimeRangeSlider slider = new TimeRangeSlider(0, lastHour * 3600, TIME_RESOLUTION);
		((GroupLayout) getContentPane().getLayout()).replace(this.slider, slider);
		// The field must follow the replacement, since handleOk reads this.slider and the next
		// replace call looks for it in the layout.
		this.slider = slider;

		// Preselects the whole range, so an untouched slider covers every trip of the line.
		slider.setLowValue(slider.getMinValue());
		slider.setHighValue(slider.getMaxValue());
	}

	private double getLatestArrival(TransitLine transitLine) {
		double latest = Double.NEGATIVE_INFINITY;

		for (TransitRoute transitRoute : transitLine.getRoutes()) {

			// Each trip ends at the route's last stop, so that stop's arrival offset added to a
			// departure gives the trip's arrival, e.g. departure 28800 with offset 1800 arrives at
			// 30600.
			double arrivalOffset = transitRoute.getStops().get(transitRoute.getStops().size() - 1).getArrivalOffset();

			for (Departure d : transitRoute.getDepartures()) {
				double at = d.getDepartureTime() + arrivalOffset;
				if (at > latest)
					latest = at;
			}
		}

		return latest;
	}
	
	@Override
	public void handleCancel() {
		setVisible(false);
		queryObject = null;
	}
	
	@Override
	public void handleOk() {
		setVisible(false);
		// Saved before the name prompt, under the same key that setup loads from.
		WindowPosition.saveWindowState("transit:passengersIdSet", this);

		final String proposedName;
		if (rdbtnUsingRoute.isSelected()) {
			proposedName = "Agents on Transit Route " + lblRoutename.getText();
		} else {
			proposedName = "Agents on Transit Line " + lblLinename.getText();
		}
		// The input dialog returns null when cancelled, in which case no group is registered.
		String newName = JOptionPane.showInputDialog("Create Agent Group", proposedName);
		if (newName != null) {
			// Slider values are truncated to whole seconds; the same ints feed both the id query
			// and the description.
			final int fromTime = (int) slider.getLowValue(); 
			final int toTime = (int) slider.getHighValue(); 
			Set<Id> ids;
			if (rdbtnUsingRoute.isSelected()) {
				ids = action.calcIdSet(queryObject.getLine(), queryObject.getRoute(), fromTime, toTime);
			} else {
				ids = action.calcIdSet(queryObject.getLine(), fromTime, toTime);
			}
			
			
			// The anonymous subclass captures proposedName and the two times, so the description
			// reads as the proposed name followed by the range in HH:MM, e.g. (08:00–09:00).
			model.registry().register(new AbstractIdSet(ids, newName) {
				
				@Override
				public String getDescription() {
					return proposedName + " ("+Time.writeTime(fromTime, Time.TimeFormat.HH_MM)+"\u2013"+Time.writeTime(toTime, Time.TimeFormat.HH_MM)+")";
				}
			});
		}

		// Cleared whether or not a group was created.
		queryObject = null;		
	}

	public void setup(TransitRouteObject ro) {
		this.queryObject = ro;
		
		this.lblLinename.setText(ro.getLine().getId().toString());
		String desc = ro.getRoute().getDescription();
		// A non-empty route description is shown with the route id in parentheses; otherwise only
		// the id.
		if (desc != null && !desc.isEmpty()) {
			lblRoutename.setText(desc + " (" + ro.getRoute().getId().toString() + ")");
		} else {
			lblRoutename.setText(ro.getRoute().getId().toString());
		}
		
		// Refitted before pack so the window is sized around the new slider.
		this.updateRangeSlider(ro.getLine());
		
		this.pack();
		SwingUtils.centerFrameOnScreen(this);
		
		// Loaded after centering, so any saved placement applied here overrides the centered one.
		WindowPosition.loadWindowState("transit:passengersIdSet", this);
	}
}
