/*
 * Builds a Swing panel that shows query results for one or more transit stops, or for stop areas
 * when the stop list is null, around a card area with six views picked from a combo box. The
 * constructor lays out the widgets and then calls setupComponents, setFixValues and updateValues
 * in that order: the first wires listeners, renderers and sorters and fills the list of several
 * stops or areas, the second fills the attribute and served-line tables once, and the third
 * refreshes the time-dependent tables. All data is read from the shared TransitDetail, and the
 * color buttons, check boxes and time slider write their settings back to it. updatePanel goes the
 * other way and copies the TransitDetail settings into the controls, while updateValues can be
 * called again to refresh arrivals, departures, waiting passengers and statistics.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.queries.TransitAreaObject;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.transitQuery.TransitDetail.DepartureInfo;
import com.welrania.via.extensions.transit.queries.transitQuery.TransitDetail.StopInfo;
import com.welrania.via.extensions.transit.queries.waitingPassengers.ListWaitingPassengersObject;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.TimeRangeSlider;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/** shows stop information, including to which routes it is served */
class ResultsPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Step handed to the TimeRangeSlider, 15 * 60 = 900, so the selectable range moves in bins of
	 * that size between 0 and transitDetail.maxTime.
	 */
	private static final int TIME_BIN_SIZE = 15 * 60;
	
	/**
	 * These strings are both the combo box items and the CardLayout keys, so the listener can show
	 * a card by the selected item. Their order also fixes the combo indices: 1 is Transit Lines
	 * and 5 is Statistics, which the listener checks to decide when the slider is visible.
	 */
	private static final String ATTRIBUTES = "Attributes";
	private static final String TRANSIT_LINES = "Transit Lines";
	private static final String ARRIVALS = "Arrivals";
	private static final String DEPARTURES = "Departures";
	private static final String PASSENGERS = "Waiting Passengers";
	private static final String STATISTICS = "Statistics";
	
	/**
	 * Passed to every QueryButton created here, so a click on a table button runs a sub-query
	 * through it.
	 */
	private final QueryObjectActionManager manager;
	
	/**
	 * Shared with the rest of the query: it supplies all displayed data and receives colors, show
	 * flags and the time range from the controls.
	 */
	private final TransitDetail transitDetail;
	/**
	 * When null the panel works on the areas list instead; whichever list is used must hold at
	 * least one element, since the constructor reads element 0 without a check.
	 */
	private final List<TransitStopFacility> stops;
	private final List<StopArea> areas;
	
	private final CardLayout analysisLayout;
	private final JPanel analysisPanel;
	private final JComboBox<String> comboBox;
	private final DefaultTableModel linesTableModel;
	private final JTable linesTable;
	private final ColorButton btnLinesColor;
	private final ColorButton btnStopsColor;
	private final JCheckBox chckbxShowTransitLines;
	private final JCheckBox chckbxShowReachableStops;
	private final ColorButton btnColor;
	private final DefaultTableModel departuresTableModel;
	private final JTable departuresTable;
	private final JButton btnShowFullDepTable;
	private final DefaultTableModel arrivalsTableModel;
	private final JTable arrivalsTable;
	private final JButton btnShowFullArrTable;
	private final JLabel lblPassengersInfo;
	private final DefaultTableModel passengersTableModel;
	private final JTable passengersTable;
	private final DefaultTableModel attsTableModel;
	private final JTable attsTable;
	private final DefaultTableModel statsTableModel;
	private final JTable statsTable;
	private final TimeRangeSlider slider;
	private final JScrollPane stopsListPane;
	private final DefaultTableModel stopsTableModel;
	private final JTable stopsTable;
	
	/**
	 * Creates the panel for the given stops or, if no stops are given, stop areas.
	 * 
	 * @param manager the GUI manager for executing sub-queries
	 * @param transitDetail the query info
	 */
	ResultsPanel(
			QueryObjectActionManager manager, TransitDetail transitDetail,
			List<TransitStopFacility> stops, List<StopArea> areas) {
		this.manager = manager;
		this.transitDetail = transitDetail;
		this.stops = stops;
		this.areas = areas;
		
		JLabel lblName;
		// Only a null stops list selects the area branch; an empty stops list still takes this
		// branch and fails on get(0).
		boolean hasStops = this.stops != null;
		if (hasStops) {
			// With several stops the label shows a count such as "3 Stops"; with exactly one it
			// shows that stop's name.
			lblName = new JLabel(this.stops.size() > 1 ? this.stops.size() + " Stops"
					: this.stops.get(0).getName());
			// A single stop without a name hides the label. The name of element 0 is checked
			// first, but with more than one stop the size test keeps the count label visible.
			if (stops.get(0).getName() == null && stops.size() == 1)
				lblName.setVisible(false);
			btnColor = new ColorButton("Stop Color", this.transitDetail.getStopColor(), false);
		} else {
			// Same rule as for stops: several areas give, for example, "2 Stop Areas", and a
			// single area gives its name.
			lblName = new JLabel(this.areas.size() > 1 ? this.areas.size() + " Stop Areas"
					: this.areas.get(0).getName());
			if (this.areas.get(0).getName() == null && this.areas.size() == 1)
				lblName.setVisible(false);
			btnColor = new ColorButton("Stop Area Color", this.transitDetail.getStopColor(), false);
		}
		
		
		// The tooltip repeats the label text, which the narrow layout may truncate, wrapped in
		// HTML for Swing's HTML rendering.
		lblName.setToolTipText("<html><body>" + lblName.getText() + "</body></html>");
		
		comboBox = new JComboBox<String>();
		comboBox.setFont(UIManager.getFont("ToolTip.font"));
		comboBox.setModel(new DefaultComboBoxModel<String>(new String[] {ATTRIBUTES, TRANSIT_LINES,
				ARRIVALS, DEPARTURES, PASSENGERS, STATISTICS}));
		
		analysisPanel = new JPanel();
		analysisPanel.setOpaque(false);
		
		// The slider covers 0 to transitDetail.maxTime; its low and high values are set from
		// TransitDetail later, in setupComponents.
		slider = new TimeRangeSlider(0, transitDetail.maxTime, TIME_BIN_SIZE);
		
		stopsListPane = new JScrollPane();
		
		// Top to bottom the main layout stacks the name and color row, the list of several stops
		// or areas, the time slider, the combo box and the card panel, which has a fixed height of
		// 180.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(stopsListPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
							.addContainerGap())
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(analysisPanel, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(lblName, 20, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
									.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
								.addComponent(comboBox, Alignment.TRAILING, 0, 100, Short.MAX_VALUE))
							.addContainerGap())
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(slider, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
							.addGap(5))))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(stopsListPane, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(analysisPanel, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);

		
		// Stops list with id, name and a button column; only column 2 is editable, so the button
		// cell editor installed in setupComponents can receive clicks.
		stopsTableModel = new CustomTableModel(0, 3) //
				.editableColumns(new boolean[] {false, false, true}) //
				.columnNames(new String[] {"id", "Name", ""});
		stopsTable = new JTable(stopsTableModel);
		stopsTable.setFillsViewportHeight(true);
		stopsListPane.setViewportView(stopsTable);
		
		
		// One card per combo item, each added under its matching constant, so show(analysisPanel,
		// item) finds it.
		analysisLayout = new CardLayout(0, 0);
		analysisPanel.setLayout(analysisLayout);
		
		JPanel attsPanel = new JPanel();
		attsPanel.setOpaque(false);
		analysisPanel.add(attsPanel, ATTRIBUTES);
		
		JScrollPane attsScrollPane = new JScrollPane();
		GroupLayout gl_attsPanel = new GroupLayout(attsPanel);
		gl_attsPanel.setHorizontalGroup(
			gl_attsPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(attsScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);
		gl_attsPanel.setVerticalGroup(
			gl_attsPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(attsScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
		);

		
		// Two-column name/value table filled once by setFixValues from the first stop or area.
		attsTableModel = new CustomTableModel(0, 2) //
				.makeReadOnly() //
				.columnNames(new String[] {"Name", "Value"});
		attsTable = new JTable(attsTableModel);
		attsTable.setFillsViewportHeight(true);
		attsScrollPane.setViewportView(attsTable);
		attsPanel.setLayout(gl_attsPanel);
		
		JPanel linesPanel = new JPanel();
		linesPanel.setOpaque(false);
		analysisPanel.add(linesPanel, TRANSIT_LINES);
		
		chckbxShowReachableStops = new JCheckBox("Show Reachable Stops");
		chckbxShowReachableStops.setFont(UIManager.getFont("ToolTip.font"));
		
		chckbxShowTransitLines = new JCheckBox("Show Transit Lines");
		chckbxShowTransitLines.setFont(UIManager.getFont("ToolTip.font"));
		
		JScrollPane scrollPane = new JScrollPane();
		
		btnLinesColor = new ColorButton("Transit Lines", this.transitDetail.getLinesColor(), false);
		
		btnStopsColor = new ColorButton("Transit Stops", this.transitDetail.getStopsColor(), false);
		GroupLayout gl_linesPanel = new GroupLayout(linesPanel);
		gl_linesPanel.setHorizontalGroup(
			gl_linesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_linesPanel.createSequentialGroup()
					.addGroup(gl_linesPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
						.addGroup(gl_linesPanel.createSequentialGroup()
							.addComponent(chckbxShowReachableStops)
							.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
							.addComponent(btnStopsColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_linesPanel.createSequentialGroup()
							.addComponent(chckbxShowTransitLines)
							.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
							.addComponent(btnLinesColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))))
		);
		gl_linesPanel.setVerticalGroup(
			gl_linesPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_linesPanel.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
					.addGroup(gl_linesPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxShowTransitLines)
						.addComponent(btnLinesColor, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
					.addGroup(gl_linesPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxShowReachableStops)
						.addComponent(btnStopsColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		// Lines table with the line id, the route id and a QueryButton column; the last column is
		// editable so the button can be clicked.
		linesTableModel = new CustomTableModel(0, 3) //
				.editableColumns(new boolean[] {false, false, true}) //
				.columnNames(new String[] {"Line", "Route", ""});
		linesTable = new JTable(linesTableModel);
		linesTable.setFillsViewportHeight(true);
		scrollPane.setViewportView(linesTable);
		linesPanel.setLayout(gl_linesPanel);
		
		// The comparator casts both cells to String for any column, which fits the id text in
		// columns 0 and 1. Column 2 holds QueryButton objects, which is why sorting is turned off
		// for it below; a sort there would fail on the cast.
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(linesTableModel) {
			@Override
			public Comparator<?> getComparator(int column) {
				return (o1,o2) -> ((String) o1).compareTo((String) o2);
			}
		};
		sorter.setSortable(0, true);
		sorter.setSortable(1, true);
		sorter.setSortable(2, false);
		linesTable.setRowSorter(sorter);
		
		JPanel arrivalsPanel = new JPanel();
		arrivalsPanel.setOpaque(false);
		analysisPanel.add(arrivalsPanel, ARRIVALS);
		JScrollPane arrivalsScrollPane = new JScrollPane();
		
		// Opens a window with the full arrival table; its listener is attached in setupComponents.
		btnShowFullArrTable = new JButton("Show full table\u2026");
		btnShowFullArrTable.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout gl_arrivalsPanel = new GroupLayout(arrivalsPanel);
		gl_arrivalsPanel.setHorizontalGroup(
			gl_arrivalsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_arrivalsPanel.createSequentialGroup()
					.addComponent(btnShowFullArrTable)
					.addContainerGap(10, Short.MAX_VALUE))
				.addComponent(arrivalsScrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);
		gl_arrivalsPanel.setVerticalGroup(
			gl_arrivalsPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_arrivalsPanel.createSequentialGroup()
					.addComponent(arrivalsScrollPane, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
					.addComponent(btnShowFullArrTable))
		);
		
		// Arrivals are read-only; rows are rewritten on each updateValues call from
		// transitDetail.currentArrivals.
		arrivalsTableModel = new CustomTableModel(0, 3) //
				.editableColumns(new boolean[] {false, false, false}) //
				.columnNames(new String[] {"Time", "Line", "Origin"});
		arrivalsTable = new JTable(arrivalsTableModel);
		arrivalsTable.setFillsViewportHeight(true);
		arrivalsScrollPane.setViewportView(arrivalsTable);
		arrivalsPanel.setLayout(gl_arrivalsPanel);
		
		JPanel departuresPanel = new JPanel();
		departuresPanel.setOpaque(false);
		analysisPanel.add(departuresPanel, DEPARTURES);
		JScrollPane departuresScrollPane = new JScrollPane();
		
		btnShowFullDepTable = new JButton("Show full table\u2026");
		btnShowFullDepTable.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout gl_departuresPanel = new GroupLayout(departuresPanel);
		gl_departuresPanel.setHorizontalGroup(
			gl_departuresPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_departuresPanel.createSequentialGroup()
					.addComponent(btnShowFullDepTable)
					.addContainerGap(10, Short.MAX_VALUE))
				.addComponent(departuresScrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);
		gl_departuresPanel.setVerticalGroup(
			gl_departuresPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_departuresPanel.createSequentialGroup()
					.addComponent(departuresScrollPane, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
					.addComponent(btnShowFullDepTable))
		);
		
		// Departures table mirroring the arrivals one, rewritten from
		// transitDetail.currentDepartures.
		departuresTableModel = new CustomTableModel(0, 3) //
				.editableColumns(new boolean[] {false, false, false}) //
				.columnNames(new String[] {"Time", "Line", "Destination"});
		departuresTable = new JTable(departuresTableModel);
		departuresTable.setFillsViewportHeight(true);
		departuresScrollPane.setViewportView(departuresTable);
		departuresPanel.setLayout(gl_departuresPanel);
		
		JPanel passengersPanel = new JPanel();
		passengersPanel.setOpaque(false);
		analysisPanel.add(passengersPanel, PASSENGERS);
		
		// Placeholder text; updateValues replaces it with the passenger total or a missing-layer
		// message.
		lblPassengersInfo = new JLabel("Info");
		lblPassengersInfo.setFont(UIManager.getFont("ToolTip.font"));
		JScrollPane passengersScrollPane = new JScrollPane();
		GroupLayout gl_passengersPanel = new GroupLayout(passengersPanel);
		gl_passengersPanel.setHorizontalGroup(
			gl_passengersPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_passengersPanel.createSequentialGroup()
					.addGroup(gl_passengersPanel.createParallelGroup(Alignment.TRAILING)
						.addComponent(passengersScrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
						.addComponent(lblPassengersInfo, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
				)
		);
		gl_passengersPanel.setVerticalGroup(
			gl_passengersPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_passengersPanel.createSequentialGroup()
					.addComponent(passengersScrollPane, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
					.addComponent(lblPassengersInfo))
		);
		
		// One row per line and route with waiting passengers; only the button column is editable,
		// for its cell editor.
		passengersTableModel = new CustomTableModel(0, 4) //
				.editableColumns(new boolean[] {false, false, false, true}) //
				.columnNames(new String[] {"Line", "Route", "# Waiting", ""});
		passengersTable = new JTable(passengersTableModel);
		
		passengersTable.setFillsViewportHeight(true);
		
		passengersScrollPane.setViewportView(passengersTable);
		passengersPanel.setLayout(gl_passengersPanel);
		
		JPanel statsPanel = new JPanel();
		statsPanel.setOpaque(false);
		analysisPanel.add(statsPanel, STATISTICS);
		
		JScrollPane statsScrollPane = new JScrollPane();
		GroupLayout gl_statsPanel = new GroupLayout(statsPanel);
		gl_statsPanel.setHorizontalGroup(
			gl_statsPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(statsScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);
		gl_statsPanel.setVerticalGroup(
			gl_statsPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(statsScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
		);
		
		// The six rows and their order are added in setupComponents; updateStatistics writes to
		// rows 0 to 5 by position.
		statsTableModel = new CustomTableModel(0, 2) //
				.makeReadOnly() //
				.columnNames(new String[] {"Traveler Group", "Count"});
		statsTable = new JTable(statsTableModel);
		statsTable.setFillsViewportHeight(true);
		statsScrollPane.setViewportView(statsTable);
		statsPanel.setLayout(gl_statsPanel);
		setLayout(groupLayout);
		
		// setupComponents must come first: it adds the six statistics rows that updateStatistics,
		// reached through updateValues, writes into, and it installs the renderers and editors for
		// the button columns before they are filled.
		setupComponents();
		setFixValues();
		updateValues();
		
		// Fires the combo listener, which shows the Transit Lines card and makes the slider
		// visible; it replaces the index selected from transitDetail.getShownInfo() at the end of
		// setupComponents.
		comboBox.setSelectedItem(TRANSIT_LINES);
	}
	
	/**
	 * Attaches renderers, editors, sorters and listeners to the widgets built in the constructor,
	 * fills the list of several stops or areas, and seeds the statistics rows and slider values.
	 */
	private void setupComponents() {
		ViaModel model = transitDetail.model;
		
		// A single renderer is shared as both renderer and editor by every button column in this
		// panel.
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		
		CopyPasteEnabler.enable(attsTable, true, false);
		
		// The list of stops or areas is filled only when there is more than one; with a single
		// stop or area the list is hidden, since the attributes card already covers it.
		if (stops != null && stops.size() > 1) {
			CopyPasteEnabler.enable(stopsTable, true, false);
			stopsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
			stopsTable.getColumnModel().getColumn(1).setPreferredWidth(100);
			stopsTable.getColumnModel().getColumn(2).setPreferredWidth(16);
			// Capping the width at 16 keeps the button column to icon size while the id and name
			// columns take the remaining width.
			stopsTable.getColumnModel().getColumn(2).setMaxWidth(16);
			stopsTable.getColumnModel().getColumn(2).setCellRenderer(bcr);
			stopsTable.getColumnModel().getColumn(2).setCellEditor(bcr);
			
			for (TransitStopFacility f : stops) {
				String id = f.getId().toString();
				String name = f.getName();
				QueryButton qbutton = new QueryButton(manager,
						new TransitStopObject(transitDetail.layer, f));
				// A missing name becomes an empty string, so the cell shows nothing instead of
				// "null".
				stopsTableModel.addRow(new Object[]{ id, name == null ? "" : name, qbutton});
			}	
		} else if (areas != null && areas.size() > 1) {
			CopyPasteEnabler.enable(stopsTable, true, false);
			stopsTable.getColumnModel().getColumn(0).setPreferredWidth(50);
			stopsTable.getColumnModel().getColumn(1).setPreferredWidth(100);
			stopsTable.getColumnModel().getColumn(2).setPreferredWidth(16);
			stopsTable.getColumnModel().getColumn(2).setMaxWidth(16);
			stopsTable.getColumnModel().getColumn(2).setCellRenderer(bcr);
			stopsTable.getColumnModel().getColumn(2).setCellEditor(bcr);
			
			for (StopArea area : areas) {
				String id = area.getId().toString();
				String name = area.getName();
				QueryButton qbutton = new QueryButton(manager,
						new TransitAreaObject(transitDetail.layer, area));
				stopsTableModel.addRow(new Object[]{ id, name == null ? "" : name, qbutton});
			}
		} else {
			stopsListPane.setVisible(false);
		}
		
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows the card whose key equals the selected item text.
				analysisLayout.show(analysisPanel, (String) comboBox.getSelectedItem());
				
				int idx = comboBox.getSelectedIndex();
				// The slider is visible only for Transit Lines (index 1) and Statistics (index 5);
				// the other cards do not use the time range.
				boolean enabled = idx == 1 || idx == 5;
				slider.setVisible(enabled);
			}
		});
		
		// Each control writes its new value straight into TransitDetail on every action;
		// updatePanel copies these values back the other way.
		btnColor.addActionListener(e -> transitDetail.setStopColor(btnColor.getColor()));
		btnLinesColor.addActionListener(e -> transitDetail.setLinesColor(btnLinesColor.getColor()));
		btnStopsColor.addActionListener(e -> transitDetail.setStopsColor(btnStopsColor.getColor()));
		chckbxShowTransitLines
				.addActionListener(e -> transitDetail.setShowLines(chckbxShowTransitLines.isSelected()));
		chckbxShowReachableStops
				.addActionListener(e -> transitDetail.setShowStops(chckbxShowReachableStops.isSelected()));
			
		CopyPasteEnabler.enable(linesTable, true, false);
		
		linesTable.setShowGrid(false);
		linesTable.setShowVerticalLines(false);
		// Row selection is off, so clicks in the lines table go to the button column rather than
		// selecting whole rows.
		linesTable.setRowSelectionAllowed(false);
		linesTable.setFillsViewportHeight(true);
		linesTable.getColumnModel().getColumn(2).setPreferredWidth(16);
		linesTable.getColumnModel().getColumn(2).setMaxWidth(16);
		linesTable.getColumnModel().getColumn(2).setCellRenderer(bcr);
		linesTable.getColumnModel().getColumn(2).setCellEditor(bcr);
			
		CopyPasteEnabler.enable(arrivalsTable, true, false);
		
		// Arrivals are sorted ascending by the formatted HH_MM text in column 0; line and origin
		// columns cannot be sorted.
		TableRowSorter<DefaultTableModel> arrSorter = new TableRowSorter<>(arrivalsTableModel);
		arrivalsTable.setRowSorter(arrSorter);
		
		arrivalsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		arrivalsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		arrivalsTable.getColumnModel().getColumn(2).setPreferredWidth(300);
		
		arrSorter.setSortable(1, false);
		arrSorter.setSortable(2, false);
		List<SortKey> arrSortKeys = new ArrayList<>();
		arrSortKeys.add(new SortKey(0, SortOrder.ASCENDING));
		arrSorter.setSortKeys(arrSortKeys);
		
		// Each click builds a fresh ArrivalTable from the full stop or area lists and the schedule
		// and opens it in a new window owned by this panel's frame.
		btnShowFullArrTable.addActionListener(e -> {
			ChartInfoWindow iw = new ChartInfoWindow(SwingUtils.getOwningFrame(this), "Arrival Table",
					new ArrivalTable(stops, areas, transitDetail.schedule, transitDetail.layer.getScenario()),
					model);
			iw.setVisible(true);
		});

		CopyPasteEnabler.enable(departuresTable, true, false);
		
		// Same ascending sort on the time text as for arrivals, with the line and destination
		// columns fixed.
		TableRowSorter<DefaultTableModel> depSorter = new TableRowSorter<>(departuresTableModel);
		departuresTable.setRowSorter(depSorter);
		
		departuresTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		departuresTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		departuresTable.getColumnModel().getColumn(2).setPreferredWidth(300);
		
		depSorter.setSortable(1, false);
		depSorter.setSortable(2, false);
		List<SortKey> depSortKeys = new ArrayList<>();
		depSortKeys.add(new SortKey(0, SortOrder.ASCENDING));
		depSorter.setSortKeys(depSortKeys);
		
		// Each click opens a new window with a DepartureTable built from the same inputs as the
		// arrival table.
		btnShowFullDepTable.addActionListener(e -> {
			ChartInfoWindow iw = new ChartInfoWindow(SwingUtils.getOwningFrame(this), "Departure Table",
					new DepartureTable(stops, areas, transitDetail.schedule, transitDetail.layer.getScenario()),
					model);
			iw.setVisible(true);
		});
		
		passengersTable.getColumnModel().getColumn(3).setPreferredWidth(16);
		passengersTable.getColumnModel().getColumn(3).setMaxWidth(16);
		passengersTable.getColumnModel().getColumn(3).setCellRenderer(bcr);
		passengersTable.getColumnModel().getColumn(3).setCellEditor(bcr);
		
		// Placeholder counts of -1 until updateStatistics runs. The row order here must match the
		// row indices used in updateStatistics, from trip start at 0 to other-stop alighting at 5.
		statsTableModel.addRow(new Object[] {"Boarding, trip start", -1});
		statsTableModel.addRow(new Object[] {"Boarding, same stop transfer", -1});
		statsTableModel.addRow(new Object[] {"Boarding, other stop transfer", -1});
		statsTableModel.addRow(new Object[] {"Alighting, trip end", -1});
		statsTableModel.addRow(new Object[] {"Alighting, same stop transfer", -1});
		statsTableModel.addRow(new Object[] {"Alighting, other stop transfer", -1});
		statsTable.getColumnModel().getColumn(0).setWidth(150);
		statsTable.getColumnModel().getColumn(1).setWidth(50);
		CopyPasteEnabler.enable(statsTable, true, false);
		
		// Set after the six rows exist, so the scroll pane asks for the table's full preferred
		// size.
		statsTable.setPreferredScrollableViewportSize(statsTable.getPreferredSize());
		
		// The listener is added after the initial values are set, so these two setters do not call
		// timeSliderChanged; the explicit call below then writes the slider's range back to
		// TransitDetail once.
		slider.setLowValue(transitDetail.getFromTime());
		slider.setHighValue(transitDetail.getToTime());
		slider.addChangeListener((e) -> timeSliderChanged());
		timeSliderChanged();
		
		// Restores the card chosen in TransitDetail; with the listener installed this also
		// switches the card and slider visibility.
		comboBox.setSelectedIndex(transitDetail.getShownInfo());
	}
	
	/**
	 * Copies the slider's current low and high values into TransitDetail as a time range.
	 */
	private void timeSliderChanged() {
		double fromTime = slider.getLowValue();
		double toTime = slider.getHighValue();
		transitDetail.setTimeRange(fromTime, toTime);
	}
	
	/**
	 * Fills the tables that do not depend on time. Attributes come from element 0 only, even when
	 * several stops or areas are given: six rows for a stop and four for an area.
	 */
	private void setFixValues() {
		if (stops != null && !stops.isEmpty()) {
			TransitStopFacility stop = stops.get(0);
			attsTableModel.setRowCount(6);
			attsTableModel.setValueAt("Id", 0, 0);
			attsTableModel.setValueAt(stop.getId().toString(), 0, 1);
			attsTableModel.setValueAt("Name", 1, 0);
			attsTableModel.setValueAt(stop.getName(), 1, 1);
			attsTableModel.setValueAt("X", 2, 0);
			attsTableModel.setValueAt(stop.getCoord().getX(), 2, 1);
			attsTableModel.setValueAt("Y", 3, 0);
			attsTableModel.setValueAt(stop.getCoord().getY(), 3, 1);
			attsTableModel.setValueAt("Link", 4, 0);
			// A stop without a link shows an empty cell rather than failing on toString.
			attsTableModel.setValueAt(stop.getLinkId() == null ? "" : stop.getLinkId().toString(), 4, 1);
			attsTableModel.setValueAt("is blocking?", 5, 0);
			// Stored as the text "true" or "false" so the value column holds strings like its
			// neighbors.
			attsTableModel.setValueAt(Boolean.toString(stop.getIsBlockingLane()), 5, 1);
		} else if (areas != null && !areas.isEmpty()) {
			StopArea area = areas.get(0);
			attsTableModel.setRowCount(4);
			attsTableModel.setValueAt("Id", 0, 0);
			attsTableModel.setValueAt(area.getId().toString(), 0, 1);
			attsTableModel.setValueAt("Name", 1, 0);
			attsTableModel.setValueAt(area.getName(), 1, 1);
			attsTableModel.setValueAt("X", 2, 0);
			attsTableModel.setValueAt(area.getX(), 2, 1);
			attsTableModel.setValueAt("Y", 3, 0);
			attsTableModel.setValueAt(area.getY(), 3, 1);
		}
		
		List<StopInfo> servingLines = transitDetail.servedLines;
		// With no served-line list the table is emptied and the method ends.
		if (servingLines == null) {
			linesTableModel.setRowCount(0);
			return;
		}
		
		// Row n of the model matches element n of servedLines; the sorter may show them in another
		// order.
		linesTableModel.setRowCount(servingLines.size());
		int row = 0;
		for (int n = servingLines.size(); row < n; row++) {
			StopInfo s = servingLines.get(row);
			linesTableModel.setValueAt(s.line.getId().toString(), row, 0);
			linesTableModel.setValueAt(s.route.getId().toString(), row, 1);
			// Each row gets a button that opens a query on that line and route in the StopInfo's
			// layer.
			linesTableModel.setValueAt(new QueryButton(manager,
					new TransitRouteObject(s.layer, s.line, s.route)), row, 2);
		}
	}
	
	/**
	 * Refreshes the time-dependent cards from the arrays and map held by TransitDetail; each table
	 * is resized to the new count and then overwritten row by row.
	 */
	void updateValues() {
		// Used only for the passenger summary label.
		float time = transitDetail.model.timeModel().getCurrentTime();
		TransitSchedule schedule = transitDetail.schedule;
		
		/* update arrivals/departures */
		arrivalsTableModel.setRowCount(transitDetail.currentArrivals.length);
		int row = 0;
		for (DepartureInfo d : transitDetail.currentArrivals) {
			// Times are shown as hours and minutes, so two trips in the same minute show the same
			// text.
			arrivalsTableModel.setValueAt(Time.writeTime(d.depTime, Time.TimeFormat.HH_MM), row, 0);
			arrivalsTableModel.setValueAt(d.line.getId().toString(), row, 1);
			arrivalsTableModel.setValueAt(d.destination, row, 2);
			row++;
		}
		
		departuresTableModel.setRowCount(transitDetail.currentDepartures.length);
		row = 0;
		for (DepartureInfo d : transitDetail.currentDepartures) {
			departuresTableModel.setValueAt(Time.writeTime(d.depTime, Time.TimeFormat.HH_MM), row, 0);
			departuresTableModel.setValueAt(d.line.getId().toString(), row, 1);
			departuresTableModel.setValueAt(d.destination, row, 2);
			row++;
		}
		
		/* update waiting passengers */
		Map<TransitRouteObject, Integer> passengers = transitDetail.waitingPassengers;
		// Without waiting-passenger data the table is emptied, the label explains why, and the
		// method returns before updateStatistics, so the statistics rows keep their last values
		// (the -1 placeholders if none were ever written).
		if (passengers == null) {
			passengersTableModel.setRowCount(0);
			lblPassengersInfo.setText("TransitStats layer missing.");
			return;
		}
		
		passengersTableModel.setRowCount(passengers.size());
		row = 0;
		int sum = 0;
		for (Map.Entry<TransitRouteObject, Integer> e : passengers.entrySet()) {
			// Looks up the stop facility for the route key; if the schedule has no such facility,
			// the row gets a null button cell and shows no button.
			Id stopId = transitDetail.actualRouteStopFacilityIds.get(e.getKey().getRoute());
			TransitStopFacility stop = schedule.getFacility(stopId);
			TransitStopObject stopObject = stop == null ? null : new TransitStopObject(transitDetail.layer, stop);
			QueryButton qbutton = stopObject == null ? null : new QueryButton(manager,
					e.getKey(), new ListWaitingPassengersObject(stopObject, e.getKey()));
			passengersTableModel.setValueAt(e.getKey().getLine().getId().toString(), row, 0);
			passengersTableModel.setValueAt(e.getKey().getRoute().getId().toString(), row, 1);
			passengersTableModel.setValueAt(e.getValue(), row, 2);
			passengersTableModel.setValueAt(qbutton, row, 3);
			row++;
			// The total is the sum of all per-route counts; with routes waiting 2 and 3 it is 5.
			sum += e.getValue();
		}
		
		// Pluralizes on any count other than one: 1 gives "1 passenger at", while 0 or 5 give
		// "passengers at", followed by the current model time.
		lblPassengersInfo.setText("" + sum + " passenger" + (sum != 1 ? "s" : "") + " at "
				+ Time.writeTime(time));
		
		updateStatistics();
	}
	
	/**
	 * Pushes the current TransitDetail settings into the controls. setSelected on the check boxes
	 * fires no ActionEvent, so their listeners do not write the values straight back.
	 */
	void updatePanel() {
		btnColor.setColor(transitDetail.getStopColor());
		btnLinesColor.setColor(transitDetail.getLinesColor());
		btnStopsColor.setColor(transitDetail.getStopsColor());
		chckbxShowReachableStops.setSelected(transitDetail.isShowStops());
		chckbxShowTransitLines.setSelected(transitDetail.isShowLines());
		slider.setLowValue(transitDetail.getFromTime());
		slider.setHighValue(transitDetail.getToTime());
	}
	
	/**
	 * Copies the six counters from transitDetail.statsValues into the fixed rows created in
	 * setupComponents, using TransitDetail's index constants to select each value; the array must
	 * hold at least as many entries as those indices need.
	 */
	private void updateStatistics() {
		int[] values = transitDetail.statsValues;
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_START], 0, 1);
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_BOARD_SAMESTOP], 1, 1);
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_BOARD_OTHERSTOP], 2, 1);
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_END], 3, 1);
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_LEAVE_SAMESTOP], 4, 1);
		statsTableModel.setValueAt(values[TransitDetail.STATS_IDX_LEAVE_OTHERSTOP], 5, 1);
	}
}
