/*
 * Shows one transit line's details as a Swing panel: a combo box of its routes, a table of the
 * selected route's stops, a departure summary, and controls for link display, route colour, route
 * analysis and passenger agent groups. The constructor builds and lays out the components, then
 * setupComponents wires the listeners and fills the combo box. Choosing a route calls selectRoute,
 * which stores the route in the shared TransitLineDetail, refills the stop table and updates the
 * departures label through getDeparturesInfo. Every control writes back into that same detail
 * object, which also supplies the layer, line and model that the buttons' actions run against.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.utils.TransitRouteListCellRenderer;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

/**
 * Settings panel for a TransitLineDetail query result; apart from its components it keeps no state
 * and reads and writes everything through detail.
 */
public class TransitLineDetailPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared with the query result: the panel reads the line, layer and model from it and pushes
	 * the selected route, link flag and colour back into it.
	 */
	private final TransitLineDetail detail;
	private final JTable routeStopsTable;
	private final JComboBox<TransitRoute> routeSelector;
	private final JButton btnTransitRouteAnalysis;
	private final JButton btnAgents;
	private final JCheckBox useLinksChckbx;
	private final JButton btnColor;
	/**
	 * Holds placeholder text until selectRoute sets the real departure summary; it uses the
	 * smaller tooltip font.
	 */
	private final JLabel lblXDepartures;

	public TransitLineDetailPanel(TransitLineDetail detail) {
		
		this.detail = detail;
		
		this.btnTransitRouteAnalysis = new JIconButton(ViaResource.getIcon("images/charts_24.png"));
		this.btnAgents = new JIconButton(ViaResource.getIcon(TransitLineDetail.class, "images/agents.png"));

		routeSelector = new JComboBox<>();
		routeSelector.setRenderer(new TransitRouteListCellRenderer());
		JScrollPane scrollPane = new JScrollPane();

		// Appearance

		this.useLinksChckbx = new JCheckBox("Use links for route", detail.showLinks);
		this.btnColor = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		lblXDepartures = new JLabel("X departures");
		lblXDepartures.setFont(UIManager.getFont("ToolTip.font"));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
						.addComponent(routeSelector, 0, 430, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnTransitRouteAnalysis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(13)
							.addComponent(btnAgents, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(lblXDepartures)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(useLinksChckbx)
							.addPreferredGap(ComponentPlacement.RELATED, 292, Short.MAX_VALUE)
							.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		// Top to bottom: the two action buttons, the route selector, the stop table at a fixed
		// height of 140, the departures label, then the checkbox and colour button on one row.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnTransitRouteAnalysis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAgents, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(routeSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblXDepartures)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(useLinksChckbx)
						.addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

		// Starts empty with three columns (id, name, query button); selectRoute sizes it to the
		// route's stop count.
		StopTableModel tableModel = new StopTableModel(0, 3);
		this.routeStopsTable = new JTable(tableModel);

		CopyPasteEnabler.enable(routeStopsTable, true, false);

		routeStopsTable.setShowHorizontalLines(false);
		routeStopsTable.setShowVerticalLines(false);
		routeStopsTable.setShowGrid(false);
		routeStopsTable.setFillsViewportHeight(true);

		routeStopsTable.getColumnModel().getColumn(0).setHeaderValue("Id");
		routeStopsTable.getColumnModel().getColumn(0).setPreferredWidth(50);	
		routeStopsTable.getColumnModel().getColumn(1).setHeaderValue("Name");
		routeStopsTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		// The button column is capped at 16 pixels so it holds only the small query button.
		routeStopsTable.getColumnModel().getColumn(2).setHeaderValue("");
		routeStopsTable.getColumnModel().getColumn(2).setPreferredWidth(16);
		routeStopsTable.getColumnModel().getColumn(2).setMaxWidth(16);

		// One instance is both renderer and editor, so the QueryButton in column 2 is drawn and
		// also takes clicks; this works only because StopTableModel marks that column editable.
		ButtonCellRenderer bcr = new ButtonCellRenderer();
		routeStopsTable.getColumnModel().getColumn(2).setCellRenderer(bcr);
		routeStopsTable.getColumnModel().getColumn(2).setCellEditor(bcr);

		scrollPane.setViewportView(routeStopsTable);
		setLayout(groupLayout);
		// Must run after the table is created, because filling the combo box already triggers
		// selectRoute, which writes into routeStopsTable.
		setupComponents();
	}
	
	private void setupComponents() {
		
		// Appearance
		
		useLinksChckbx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				detail.setShowLinks(useLinksChckbx.isSelected());
			}
		});
		
		// Read before the combo box is filled: adding the first item to an empty JComboBox selects
		// it and fires the listener below, which stores that first route in detail and would
		// overwrite the route chosen earlier.
		TransitRoute selectedRoute = detail.getSelectedRoute();
		
		// Every selection change goes through selectRoute, including the programmatic ones made
		// while filling; items that are not routes are ignored.
		routeSelector.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object o = routeSelector.getSelectedItem();
				if (o instanceof TransitRoute) {
					selectRoute((TransitRoute) o);
				}
			}
		});

		// Ids are sorted as strings, so the order is lexicographic, e.g. "10" comes before "2".
		List<String> routeNames = new ArrayList<>();
		for (TransitRoute route : detail.line.getRoutes()) {
			routeNames.add(route.getId().toString());
		}
		Collections.sort(routeNames);

		for (String routeName : routeNames) {
			// Each route is looked up again by an Id created from the sorted string, so each combo
			// entry is the line's own TransitRoute object.
			Id routeId = Id.create(routeName);
			TransitRoute route = detail.line.getRoute(routeId);
			routeSelector.addItem(route);
			// Compares by identity with the route saved above; selecting it fires selectRoute
			// again, so that route ends up in detail and in the table.
			if (route == selectedRoute) {
				routeSelector.setSelectedItem(route);
			}
		}
		
		// Color
		
		ColorChooserMenu cm = new ColorChooserMenu("Transit Route Color", ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColorChooserMenu m = (ColorChooserMenu) e.getSource();
				detail.setColor(ColorUtils.color2int(m.getColor()));
			}
		});
		btnColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Opens the popup one pixel to the left of the button's left edge and 30 pixels
				// below its top.
				cm.getPopupMenu().show(btnColor, -1, 30);
			}
		});
		
		// Transit Route Analysis
		
		this.btnTransitRouteAnalysis.setToolTipText("Transit Route Analysis…");	
		this.btnTransitRouteAnalysis.setBorder(null);
		// Runs the analysis on whatever route detail holds at click time, with the panel's owning
		// frame as parent; a non-null result is registered with the query manager of the layer's
		// model.
		this.btnTransitRouteAnalysis.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				QueryResult queryResult = new TransitRouteAnalysisAction(SwingUtils.getOwningFrame(TransitLineDetailPanel.this), detail.model)
						.doAction(new TransitRouteObject(detail.layer, detail.line, detail.getSelectedRoute()));
				if (queryResult != null) {
					detail.layer.getModel().getQueryManager().addResult(queryResult);
				}
			}
		});
		
		// Agent Actions
		
		this.btnAgents.setToolTipText("Create Agent Group from Passengers");
		this.btnAgents.setBorder(null);
		this.btnAgents.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds the same kind of route object as the analysis button, but the action's
				// return value is discarded.
				new PassengersIdSetAction(detail.model, detail.layer.getScenario())
				.doAction(new TransitRouteObject(detail.layer, detail.line, detail.getSelectedRoute()));
			}
		});
	}
	
	/**
	 * Makes route the current one by storing it in detail, then rewrites the stop table and the
	 * departures label. The route must not be null, because its stop list is read without a check.
	 */
	private void selectRoute(TransitRoute route) {
		detail.setSelectedRoute(route);
		
		useLinksChckbx.setEnabled(route != null);

		DefaultTableModel model = (DefaultTableModel) routeStopsTable.getModel(); 
		// Resizing to the stop count drops rows left over from a longer previous route or adds
		// empty rows; every row's id and button are then overwritten in stop order.
		model.setRowCount(route.getStops().size());
		
		int i = 0;
		for (TransitRouteStop stop : route.getStops()) {
			TransitStopFacility f = stop.getStopFacility();
			routeStopsTable.setValueAt(f.getId(), i, 0);
			String name = f.getName();
			// The name column is written only when the facility has a name.
			if (name != null) {
			  routeStopsTable.setValueAt(f.getName(), i, 1);
			}
			// Column 2 gets a QueryButton bound to the model's query manager and to a single
			// TransitStopObject for this stop's facility.
			routeStopsTable.setValueAt(new QueryButton(detail.model.getQueryManager(), new QueryObject[]{new TransitStopObject(detail.layer, f)}), i, 2);
			i++;
		}
		
		lblXDepartures.setText(getDeparturesInfo(route));
	}

	/**
	 * Scans all departures once for the count and the earliest and latest times. With none it
	 * returns "0 departures" and never formats the infinite bounds. With one, it writes that time
	 * in Time's default format. With more, e.g. three, it gives "3 departures between " followed
	 * by the earliest and latest times in HH_MM format.
	 */
	private String getDeparturesInfo(TransitRoute route) {
		int cnt = 0;
		double first = Double.POSITIVE_INFINITY;
		double last = Double.NEGATIVE_INFINITY;
		for (Departure d : route.getDepartures()) {
			cnt++;
			if (d.getDepartureTime() < first) {
				first = d.getDepartureTime();
			}
			if (d.getDepartureTime() > last) {
				last = d.getDepartureTime();
			}
		}
		
		StringBuilder info = new StringBuilder(40);
		if (cnt == 1) {
			info.append("1 departure at ");
			info.append(Time.writeTime(first));
		} else {
			info.append(cnt);
			info.append(" departures");
			if (cnt > 0) {
				info.append(" between ");
				info.append(Time.writeTime(first, Time.TimeFormat.HH_MM));
				info.append(" and ");
				info.append(Time.writeTime(last, Time.TimeFormat.HH_MM));
			}
		}
		return info.toString();
	}

	/**
	 * Only column 2, the button column, is editable so its cell editor can take clicks; the id and
	 * name cells stay read-only. Every column reports String as its class.
	 */
	private static class StopTableModel extends DefaultTableModel {
		
		private static final long serialVersionUID = 1L;

		public StopTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 2; 
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			default:
				return String.class;
			}
		}
	}
	
}
