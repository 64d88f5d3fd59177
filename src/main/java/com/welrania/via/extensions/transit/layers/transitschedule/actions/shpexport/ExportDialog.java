/*
 * Collects the user's shape-file export choices: a pair of radio buttons picks stop facilities or
 * transit routes, each with sub-options, and a checkbox table picks which transit lines to
 * include. A caller invokes show, which finds the lines that stop inside the view's visible
 * rectangle, fills the table and makes the dialog visible. It then reads getExportSettings, which
 * holds the object built in handleOk, or null if nothing was confirmed or the dialog was
 * cancelled. The static set of line ids carries the ticked lines over to later dialog instances,
 * which pre-tick them.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.NamedObject;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.gui.WindowPosition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This dialog lets the user select which features to export as a shape file
 */
class ExportDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;
	
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private CustomTableModel tableModel;
	private JTable linesTable;
	private JRadioButton exportStops;
	private JCheckBox exportStopsPerRoute;
	private JCheckBox stopsExportCounts;
	private JRadioButton exportRoutes;
	private JCheckBox useNetworkRoutes;
	private JCheckBox splitRoutes;
	private JCheckBox routesExportCounts;
	private JCheckBox onlyVisibleLines;
	
	/**
	 * Stays null until OK is pressed and is reset to null on cancel, so callers can tell a
	 * confirmed export from an aborted one.
	 */
	private ExportSettings settings = null;
	
	/**
	 * Every line of the schedule; show fills it and reloadLinesTable reads it when the
	 * visible-area filter is off.
	 */
	private final List<TransitLine> allLines = new ArrayList<>();
	/**
	 * The lines with at least one route stop inside the visible rectangle, a subset of allLines,
	 * listed while the filter is on.
	 */
	private final List<TransitLine> visibleLines = new ArrayList<>();
	
	/**
	 * Shared by all dialog instances; handleOk only adds ids to it, so it accumulates every line
	 * ticked in any confirmed export. While it is empty, reloadLinesTable ticks every row.
	 */
	private static final Set<Id> lastUsedLineIds = new HashSet<>();

	/**
	 * Create the dialog.
	 */
	public ExportDialog() {
		setTitle("Export as Shape File");
		
		JButton btnExport = new JButton("Export…");
		JButton btnCancel = new JButton("Cancel");
		
		exportStops = new JRadioButton("Export Stop Facilities");
		exportStops.setSelected(true);
		buttonGroup.add(exportStops);
		
		exportStopsPerRoute = new JCheckBox("Export Stops for each Transit Route");
		exportStopsPerRoute.setSelected(true);
		
		stopsExportCounts = new JCheckBox("Export Passenger Counts");
		stopsExportCounts.setSelected(true);
		
		exportRoutes = new JRadioButton("Export Transit Routes");
		buttonGroup.add(exportRoutes);
		
		useNetworkRoutes = new JCheckBox("Use Network Routes if available");
		useNetworkRoutes.setSelected(true);
		
		splitRoutes = new JCheckBox("Split Routes at Stops");
		splitRoutes.setSelected(true);
		
		routesExportCounts = new JCheckBox("Export Passenger Counts");
		routesExportCounts.setSelected(true);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "Lines to Export", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JLabel lblInfo = new JLabel("<html>Please note: In the exported files, multiple features can be on top of each other.</html>");
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnExport))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(exportStops)
								.addGroup(groupLayout.createSequentialGroup()
									.addGap(29)
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(exportStopsPerRoute)
										.addComponent(stopsExportCounts)))
								.addComponent(exportRoutes)
								.addGroup(groupLayout.createSequentialGroup()
									.addGap(29)
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(splitRoutes)
										.addComponent(useNetworkRoutes)
										.addComponent(routesExportCounts)))
								.addComponent(lblInfo, GroupLayout.PREFERRED_SIZE, 284, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(panel, GroupLayout.DEFAULT_SIZE, 411, Short.MAX_VALUE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(exportStops)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(exportStopsPerRoute)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(stopsExportCounts)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(exportRoutes)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(useNetworkRoutes)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(splitRoutes)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(routesExportCounts)
							.addPreferredGap(ComponentPlacement.RELATED, 91, Short.MAX_VALUE)
							.addComponent(lblInfo, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE))
						.addComponent(panel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnExport)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		
		onlyVisibleLines = new JCheckBox("Only show lines in visible area");
		onlyVisibleLines.setSelected(true);
		
		JScrollPane scrollPane = new JScrollPane();
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 387, Short.MAX_VALUE)
						.addComponent(onlyVisibleLines))
					.addContainerGap())
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_panel.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(onlyVisibleLines)
					.addContainerGap())
		);
		
		// Column 0 holds an editable Boolean tick; column 1 holds a read-only NamedObject wrapping
		// the TransitLine, which handleOk casts back to reach the line itself.
		tableModel = new CustomTableModel(0, 2)
				.columnNames("", "Line")
				.editableColumns(true, false)
				.columnClasses(Boolean.class, String.class)
				;
		
		linesTable = new JTable(tableModel);
		linesTable.setFillsViewportHeight(true);
		scrollPane.setViewportView(linesTable);
		panel.setLayout(gl_panel);
		getContentPane().setLayout(groupLayout);
		
		// Must run after linesTable and the checkboxes exist, because it attaches listeners and
		// column widths to them.
		setupComponents();
		
		setCancelButton(btnCancel);
		setOkButton(btnExport);
		
		pack();
		
		SwingUtils.centerFrameOnScreen(this);
		// Runs after centring, so any window state it restores overrides the centred placement;
		// the key matches the one saved in handleOk.
		WindowPosition.loadWindowState("transitStats:shpExport", this);
	}

	@Override
	public void handleOk() {
		super.handleOk();

		WindowPosition.saveWindowState("transitStats:shpExport", this);
		
		// A fresh settings object on each confirmation, so lines from an earlier confirmation are
		// never carried over in selectedLines.
		settings = new ExportSettings();
		settings.exportStops = exportStops.isSelected();
		settings.exportStopsPerRoute = exportStopsPerRoute.isSelected();
		settings.exportStopCounts = stopsExportCounts.isSelected();
		settings.exportRoutes = exportRoutes.isSelected();
		settings.exportRoutesOnNetwork = useNetworkRoutes.isSelected();
		settings.exportRoutesSplitted = splitRoutes.isSelected();
		settings.exportRoutesCounts = routesExportCounts.isSelected();
		
		int rowCount = tableModel.getRowCount();
		// Rows are visited in table order, so selectedLines keeps that order; for example, ticks
		// true, false, true on three rows add the first and third lines and remember both of their
		// ids.
		for (int row=0; row<rowCount; row++) {
			// only lines whose checkbox is ticked are exported
			if (!Boolean.TRUE.equals(tableModel.getValueAt(row, 0))) {
				continue;
			}
			@SuppressWarnings("unchecked")
			NamedObject<TransitLine> namedLine = (NamedObject<TransitLine>) tableModel.getValueAt(row, 1);
			settings.selectedLines.add(namedLine.get());
			// Ids are only added, so a line ticked in an earlier export but unticked now stays
			// remembered and is pre-ticked again next time.
			lastUsedLineIds.add(namedLine.get().getId());
		}
			
		this.setVisible(false);
	}
	
	@Override
	public void handleCancel() {
		super.handleCancel();
		// Clears any settings from an earlier OK, so a later cancel makes getExportSettings return
		// null.
		settings = null;
		this.setVisible(false);
	}
	
	private void setupComponents() {
		onlyVisibleLines.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadLinesTable();
			}
		});
		
		// Keeps the checkbox column narrow: 50 pixels initially and never wider than 70, leaving
		// the rest of the width to the line column.
		linesTable.getColumnModel().getColumn(0).setWidth(50);
		linesTable.getColumnModel().getColumn(0).setMaxWidth(70);
		
		// Passenger counts for routes are offered only together with splitting at stops; unticking
		// split disables and clears the counts box, while re-ticking re-enables it but leaves it
		// unticked.
		splitRoutes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (splitRoutes.isSelected()) {
					routesExportCounts.setEnabled(true);
				} else {
					routesExportCounts.setEnabled(false);
					routesExportCounts.setSelected(false);
				}
			}
		});
			
		SwingUtils.hideSelectionCellBorder(linesTable);
		SwingUtils.hideTableGrid(linesTable);
		
		// The popup's Select and Deselect items set the column 0 checkboxes of the table rows
		// through SwingUtils.RowCheckboxSelector.
		final JPopupMenu popupMenu = new JPopupMenu();
		SwingUtils.addPopup(linesTable, popupMenu);

		JMenuItem mntmSelect = new JMenuItem("Select");
		popupMenu.add(mntmSelect);
		mntmSelect.addActionListener(new SwingUtils.RowCheckboxSelector(linesTable, 0, true));

		JMenuItem mntmDeselect = new JMenuItem("Deselect");
		popupMenu.add(mntmDeselect);
		mntmDeselect.addActionListener(new SwingUtils.RowCheckboxSelector(linesTable, 0, false));	
	}
	
	private void reloadLinesTable() {
		// Evaluated once per reload: with no remembered ids every row starts ticked, otherwise
		// only remembered lines do; for example, if A and C were exported before, a table of A, B
		// and C shows A and C ticked.
		final boolean selectAll = lastUsedLineIds.isEmpty();
		// Rebuilding from scratch discards ticks the user changed since the last reload, because
		// ticks are stored only on OK; toggling the filter therefore resets the rows to the
		// remembered selection.
		tableModel.setRowCount(0);
		if (onlyVisibleLines.isSelected()) {
			for (TransitLine line : visibleLines) {
				// The line id's text is used as the row label.
				tableModel.addRow(new Object[] {selectAll || lastUsedLineIds.contains(line.getId()), new NamedObject<>(line, line.getId().toString())});
			}
		} else {
			for (TransitLine line : allLines) {
				tableModel.addRow(new Object[] {selectAll || lastUsedLineIds.contains(line.getId()), new NamedObject<>(line, line.getId().toString())});
			}
		}
	}
	
	void show(ViaModel model, TransitScheduleLayer layer) {
		// Stop coordinates are tested against this rectangle directly, so a stop counts as visible
		// when its x/y lies inside the current view area.
		Rectangle2D visibleRect = model.getView().getVisibleRect();
		List<TransitStopFacility> visibleStops = new ArrayList<>();
		
		TransitSchedule schedule = layer.getSchedule();
		for (TransitStopFacility stop : schedule.getFacilities()) {
			if (visibleRect.contains(stop.getCoord().getX(), stop.getCoord().getY())) {
				visibleStops.add(stop);
			}
		}
		
		// Every line goes into allLines; a line also goes into visibleLines as soon as any stop of
		// any of its routes is one of the visible facilities, and the two breaks end the scan at
		// that first match.
		for (TransitLine line : schedule.getTransitLines()) {
			allLines.add(line);
			boolean hasVisibleStop = false;
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop stop : route.getStops()) {
					if (visibleStops.contains(stop.getStopFacility())) {
						hasVisibleStop = true;
						break;
					}
				}
				if (hasVisibleStop) {
					break;
				}
			}
			if (hasVisibleStop) {
				visibleLines.add(line);
			}
		}
		
		// Called only after both lists are complete; since the visible-area filter starts ticked,
		// the table first shows just the visible lines.
		reloadLinesTable();
		
		this.setVisible(true);
	}
	
	/**
	 * Returns null before OK has been pressed or after a cancel; otherwise the object built by the
	 * most recent handleOk.
	 */
	ExportSettings getExportSettings() {
		return settings;
	}
	
}
