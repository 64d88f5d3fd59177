/*
 * Lets the user pick which transit route analysis a TransitRouteCharts shows, and over which time
 * window. In Single mode the window is one departure of the route, picked from a list sorted by
 * departure time or stepped with the < and > buttons. In Multiple mode it is a free range taken
 * from a slider. Each choice is pushed into the chart through setRange or setSelectedAnalysis, and
 * slider-driven ranges go through a SingleThreadUpdater. The radio buttons decide which of the two
 * sets of controls is enabled, and showAnalysis can only find analyses already registered through
 * addAnalysis.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.TimeRangeSlider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;

public class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final int TIMESTEPS_PER_HOUR = 12;
	/**
	 * With 12 steps per hour this is 3600 / 12 = 300 seconds, passed to the slider as its third
	 * argument.
	 */
	private static final int TIME_RESOLUTION = (60*60) / TIMESTEPS_PER_HOUR;

	private final TransitRouteCharts chart;
	private final JComboBox analysisChooser;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton rdbtnMultiple;
	private JRadioButton rdbtnSingle;
	private  JButton prevDeparture;
	private  JButton nextDeparture;
	private TimeRangeSlider slider;
	private JComboBox departureSelector;
	private final SingleThreadUpdater updater;


	public SettingsPanel(TransitRouteCharts charts) {
		this.chart = charts;


		departureSelector = new JComboBox<>();
		// The listener is registered before the items are added, so adding the first item into the
		// empty box selects it and already sets the chart to that departure's range.
		departureSelector.addActionListener(it -> {
			charts.setRange(((DepartureWrapper) departureSelector.getSelectedItem()).getDeparture());
		});
		List<DepartureWrapper> dws = new ArrayList<>();
		for (Departure d: charts.transitRoute.getRoute().getDepartures()){
			dws.add(new DepartureWrapper(d));
		}
		// Sorting ascending by departure time makes the list order, and so the < and > buttons,
		// follow the timetable.
		dws.sort(new Comparator<DepartureWrapper>() {
			@Override
			public int compare(DepartureWrapper o1, DepartureWrapper o2) {
				return Double.compare(o1.d.getDepartureTime(), o2.d.getDepartureTime());
			}
		});
		for (DepartureWrapper dw : dws){
			departureSelector.addItem(dw);
		}
		prevDeparture = new JButton("<");
		prevDeparture.addActionListener(e -> {
			int i = departureSelector.getSelectedIndex();
			// Stops at the first entry instead of wrapping. Changing the index fires the
			// selector's listener, which moves the chart.
			if (i > 0){
				departureSelector.setSelectedIndex(i-1);
			}
		});
		nextDeparture = new JButton(">");
		nextDeparture.addActionListener(e -> {
			int i = departureSelector.getSelectedIndex();
			// Stops at the last entry, and the same listener updates the chart.
			if (i < departureSelector.getItemCount() - 1){
				departureSelector.setSelectedIndex(i+1);
			}
		});

		rdbtnSingle = new JRadioButton("Single");
		// Single starts selected to match the slider being disabled below while the departure
		// controls keep their default enabled state.
		rdbtnSingle.setSelected(true);
		buttonGroup.add(rdbtnSingle);

		rdbtnMultiple = new JRadioButton("Multiple");
		buttonGroup.add(rdbtnMultiple);

		// the slider covers at least a full day
		double maxDepTime = getLatestRouteDeparture(chart.transitRoute.getRoute());
		// Seconds are converted to whole hours, rounded up. A latest departure of 90000 s gives
		// ceil(25.0) = 25, so the slider ends at 90000. A latest departure of 82800 s gives 23,
		// which is raised to 24 (86400). An empty route yields negative infinity, whose cast
		// becomes Integer.MIN_VALUE, so it also falls back to 24.
		int lastHour = (int) Math.ceil(maxDepTime / (60*60));
		if (lastHour < 24){
			lastHour = 24;
		}
		slider = new TimeRangeSlider(0, lastHour*3600, TIME_RESOLUTION);
		slider.setEnabled(false);

		JLabel lblAnalysis = new JLabel("Analysis:");

		analysisChooser = new JComboBox<>();


		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(lblAnalysis)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(analysisChooser, 0, 375, Short.MAX_VALUE))
										.addGroup(groupLayout.createSequentialGroup()
												.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
														.addComponent(rdbtnMultiple)
														.addComponent(rdbtnSingle)
												)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
														.addGroup(groupLayout.createSequentialGroup()
																.addComponent(prevDeparture)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(departureSelector, 50, 187, Short.MAX_VALUE)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(nextDeparture)
														)
														.addComponent(slider, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)

												)
										)
								)
								.addContainerGap())
		);
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
										.addContainerGap()
										.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(lblAnalysis)
												.addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(rdbtnSingle)
												.addComponent(departureSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(nextDeparture)
												.addComponent(prevDeparture)
										)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(rdbtnMultiple)
												.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										)
										.addContainerGap()));
		this.setLayout(groupLayout);
		// The updater reads the slider's low and high values when it runs, so it always applies
		// the current range. It is created before setupComponents registers the listeners that
		// call it.
		updater = new SingleThreadUpdater(() -> chart.setRange(slider.getLowValue(), slider.getHighValue()));
		setupComponents();
	}

	private void setupComponents() {

		// Switching back to Single re-enables the departure controls and restores the chart to the
		// currently selected departure's range.
		rdbtnSingle.addActionListener(e -> {
			updateComponentsState();
			chart.setRange(((DepartureWrapper) departureSelector.getSelectedItem()).getDeparture());
		});
		rdbtnMultiple.addActionListener(e -> {
			// Switching to Multiple applies whatever range the slider already holds instead of
			// waiting for it to be moved.
			updateComponentsState();
			updater.callRunnable();
		});

		slider.addChangeListener(e -> {
			updater.callRunnable();
		});

		analysisChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object o = analysisChooser.getSelectedItem();
				// The instanceof check also skips a null selection, as when the chooser has no
				// items.
				if (o instanceof AnalysisWrapper) {
					TransitRouteAnalysis analysis = ((AnalysisWrapper) o).analysis;
					chart.setSelectedAnalysis(analysis);
				}
			}
		});
	}

	/**
	 * Matches on the exact runtime class, so a subclass of the requested class is not found. With
	 * no match the selection is left unchanged. Otherwise the chooser's listener hands the
	 * analysis to the chart.
	 */
	void showAnalysis(Class<? extends TransitRouteAnalysis> analysisClass) {
		int cnt = analysisChooser.getItemCount();
		for (int i = 0; i < cnt; i++) {
			TransitRouteAnalysis analysis  = ((AnalysisWrapper) analysisChooser.getItemAt(i)).analysis;
			if (analysis.getClass() == analysisClass) {
				analysisChooser.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Compares by identity, so only the same Departure instance matches. Selecting it also sets
	 * the chart range through the selector's listener.
	 */
	void showDeparture(Departure d) {
		int cnt = departureSelector.getItemCount();
		for (int i = 0; i < cnt; i++) {
			Departure dep  = ((DepartureWrapper) departureSelector.getItemAt(i)).d;
			if (dep == d) {
				departureSelector.setSelectedIndex(i);
				return;
			}
		}
	}


	/**
	 * Keeps the two modes exclusive in the UI: the departure controls are usable only in Single,
	 * the slider only in Multiple.
	 */
	private void updateComponentsState() {
		prevDeparture.setEnabled(rdbtnSingle.isSelected());
		departureSelector.setEnabled(rdbtnSingle.isSelected());
		nextDeparture.setEnabled(rdbtnSingle.isSelected());
		slider.setEnabled(rdbtnMultiple.isSelected());
	}


	/**
	 * Starts from negative infinity, so an empty route returns that value, and the caller falls
	 * back to a 24-hour slider.
	 */
	private double getLatestRouteDeparture(TransitRoute transitRoute){
		double latest = Double.NEGATIVE_INFINITY;
		for (Departure d: transitRoute.getDepartures()){
			double dt = d.getDepartureTime();
			if (dt > latest){
				latest = dt;
			}
		}
		return latest;
	}

	private static class DepartureWrapper {
		private final Departure d;
		DepartureWrapper(Departure d) {
			this.d = d;
		}

		@Override
		public String toString() {
			// This text is what the combo box displays: the departure id, then its time formatted
			// by Time.writeTime.
			return d.getId() + " - " + Time.writeTime(d.getDepartureTime());
		}
		public Departure getDeparture(){
			return d;
		}
	}

	/**
	 * Adding the first analysis into the empty chooser selects it, which fires the chooser's
	 * listener and passes that analysis to the chart.
	 */
	public void addAnalysis(TransitRouteAnalysis analysis) {
		this.analysisChooser.addItem(new AnalysisWrapper(analysis));
	}

	private static class AnalysisWrapper {
		TransitRouteAnalysis analysis;

		public AnalysisWrapper(TransitRouteAnalysis analysis) {
			this.analysis = analysis;
		}

		@Override
		public String toString() {
			return analysis.getName();
		}
	}

}
