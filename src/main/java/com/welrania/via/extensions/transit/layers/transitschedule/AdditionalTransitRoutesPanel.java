/*
 * Lists every route of the layer's transit schedule that is not yet in the shared analysis data,
 * with a count of stops it shares with the analyzed stops, and lets the user add a route with a
 * plus button or a double-click. The constructor builds the table once, through model, columns,
 * filter header, sorter and mouse listener, and then calls update(). update() runs fillTable,
 * which rebuilds all rows from the layer's schedule and the analysis data. A plus button appends
 * an entry to the shared data and runs the update callback given by the caller, so this panel and
 * its caller both depend on that one mutable data object.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.utils.TransitRouteTableCellRenderer;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.coderazzi.filters.gui.TableFilterHeader;

public class AdditionalTransitRoutesPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The layer supplies the transit schedule that fillTable scans for candidate routes.
	 */
	private final TransitScheduleLayer layer;
	/**
	 * Decides whether shared stops are matched by stop area or by single stop facility.
	 */
	private final AbstractDisplaySettingsData displaySettingsData;
	/**
	 * Shared with the caller: fillTable reads its analyzed routes and stops, and each plus button
	 * appends to its analyzed routes.
	 */
	private final TransitRouteAnalysisData data;
	/**
	 * Caller-supplied callback run after a route has been added.
	 */
	private final Runnable update;
	/**
	 * Created once in the constructor; fillTable reads its model, sorter and cell editor, so it
	 * must exist before the first update().
	 */
	private JTable table;

	public AdditionalTransitRoutesPanel(TransitScheduleLayer layer, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data, Runnable update) {
		this.layer = layer;
		this.displaySettingsData = displaySettingsData;
		this.data = data;
		this.update = update;

        JScrollPane scrollPane = new JScrollPane();
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 1128, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addComponent(scrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 751, Short.MAX_VALUE)
		);
        
        // Must come before update(), because fillTable dereferences this field.
        table = createTable();
        update();
        scrollPane.setViewportView(table);
        setLayout(groupLayout);
	}

	private JTable createTable() {
		JTablePlus table = new JTablePlus().setSelectAllForEdit(true);
        SwingUtils.enableOutsideClickDeselection(table);
        
		DefaultTableModel tableModel = createTableModel(table);
        
        table.setModel(tableModel);
        
        configureTableColumns(table);

        TableFilterHeader filterHeader = new TableFilterHeader(table);
        // Column 4 holds buttons, so user filtering is switched off for it.
        filterHeader.getFilterEditor(4).setUserInteractionEnabled(false);
        // The Details column holds TransitRoute objects; the filter header orders them by route
        // id.
        filterHeader.getParserModel().setComparator(TransitRoute.class, new Comparator<TransitRoute>() {
			@Override public int compare(TransitRoute o1, TransitRoute o2) { return o1.getId().compareTo(o2.getId()); } });
        // Turns a route into the text the filter header matches against, the first and last stop
        // names followed by a departure summary; the parser side is not supported.
        filterHeader.getParserModel().setFormat(TransitRoute.class, new Format() { private static final long serialVersionUID = 1L;
			private TransitRoute route;
			// A null value leaves the buffer unchanged; otherwise the route is cached and both
			// text parts are recomputed before they are appended.
			@Override public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) { if(obj != null) { route = (TransitRoute) obj; precalcValues(); toAppendTo.append(firstLastStop); toAppendTo.append(departures); } return toAppendTo; }
			private String firstLastStop = "";
			private String departures = "";
			private void precalcValues() {
				if(route == null) { firstLastStop = ""; departures = ""; return; }
				// Assumes the route has at least one stop, since get(0) on an empty stop list
				// throws.
				TransitStopFacility fromStop = route.getStops().get(0).getStopFacility();
				TransitStopFacility toStop = route.getStops().get(route.getStops().size() - 1).getStopFacility();
				// A stop without a name is shown by its id instead.
				firstLastStop =  " " 
						+ (fromStop.getName() == null ? fromStop.getId().toString() : fromStop.getName())
						+ " — " 
						+ (toStop.getName() == null ? toStop.getId().toString() : toStop.getName());
				
				int cnt = 0;
				double first = Double.POSITIVE_INFINITY;
				double last = Double.NEGATIVE_INFINITY;
				// A single pass counts the departures and tracks the earliest and latest departure
				// times.
				for(Departure d : route.getDepartures()) { cnt++; if(d.getDepartureTime() < first) { first = d.getDepartureTime(); } if(d.getDepartureTime() > last) { last = d.getDepartureTime(); } }
				StringBuilder info = new StringBuilder(40);
				info.append(" ");
				// One departure gives " 1 Departure at <time>"; three give " 3 Departures between
				// <earliest> and <latest>"; zero give " 0 Departures between " with no times,
				// because first and last are still infinite.
				if(cnt == 1) {
					info.append("1 Departure at ");
					info.append(Time.writeTime(first));
				} else {
					info.append(cnt);
					info.append(" Departures between ");
					if(cnt > 0) {
						info.append(Time.writeTime(first, Time.TimeFormat.HH_MM));
						info.append(" and ");
						info.append(Time.writeTime(last, Time.TimeFormat.HH_MM));
					}
				}
				departures = info.toString();
			}
			// Parsing text back into a route is not supported and always yields null.
			@Override public Object parseObject(String source, ParsePosition pos) { return null; }
        });

        table.setRowSorter(createTableRowSorter(tableModel));
        table.addMouseListener(new MouseAdapter() {
       	    @Override public void mousePressed(MouseEvent mouseEvent) { 
       	        JTable table = (JTable) mouseEvent.getSource();
       	        Point point = mouseEvent.getPoint();
       	        int row = table.rowAtPoint(point);
       	        // A double-click on a row, while some row is selected, acts exactly like pressing
       	        // that row's plus button.
       	        if (mouseEvent.getClickCount() == 2 && table.getSelectedRow() != -1) { 
       	        	JButton addButton = (JButton) table.getValueAt(row, 4);
       	        	addButton.doClick();
       	        } } });
        // Keeps the headers, widths, renderers and editor set up in configureTableColumns when
        // fillTable replaces the data vector, which would otherwise rebuild the columns.
        table.setAutoCreateColumnsFromModel(false);
		return table;
	}

	private DefaultTableModel createTableModel(JTable table) {
		// Five columns: line name, route name, the route object, the common-stop count, and the
		// add button. Only the button column is editable, so clicks reach it through its cell
		// editor.
		DefaultTableModel tableModel = new DefaultTableModel(0, 5) { private static final long serialVersionUID = 1L;
            @Override public boolean isCellEditable(int row, int column) { return column == 4; }
    		// The class returned for column 2 is how the filter header finds the TransitRoute
    		// comparator and format registered in createTable.
    		@Override public Class<?> getColumnClass(int column) { if(column == 2) { return TransitRoute.class; } else if(column == 4) { return JButton.class; } else { return super.getColumnClass(column); } }
    	};
		return tableModel;
	}
	
	private void configureTableColumns(JTable table) {
		table.setRowHeight(37);
        table.getColumnModel().getColumn(0).setHeaderValue("Transit Line");
        table.getColumnModel().getColumn(0).setPreferredWidth(125);
        table.getColumnModel().getColumn(1).setHeaderValue("Transit Route");
        table.getColumnModel().getColumn(1).setPreferredWidth(125);
        table.getColumnModel().getColumn(2).setHeaderValue("Details");
        table.getColumnModel().getColumn(2).setPreferredWidth(200);
        table.getColumnModel().getColumn(3).setHeaderValue("Common");
        table.getColumnModel().getColumn(3).setPreferredWidth(60);
        table.getColumnModel().getColumn(3).setMaxWidth(60);
        table.getColumnModel().getColumn(4).setHeaderValue("");
        table.getColumnModel().getColumn(4).setPreferredWidth(35);
        table.getColumnModel().getColumn(4).setMaxWidth(35);
        TransitRouteTableCellRenderer routeCellRenderer = new TransitRouteTableCellRenderer();
        table.getColumnModel().getColumn(2).setCellRenderer(routeCellRenderer);
        ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
        // The same ButtonCellRenderer serves as both renderer and editor, so the button drawn in a
        // cell is also clickable.
        table.getColumnModel().getColumn(4).setCellEditor(btnRenderer);
        table.getColumnModel().getColumn(4).setCellRenderer(btnRenderer);
	}

	private TableRowSorter<DefaultTableModel> createTableRowSorter(DefaultTableModel tableModel) {
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(tableModel) { @Override public Comparator<?> getComparator(int column) { switch(column) { 
				// Compares the counts as numbers, so 12 sorts above 3, which a text comparison
				// would reverse.
				case 3: return (Comparator<Object>) (o1, o2) -> Long.compare(toCount(o1), toCount(o2));
                default: return super.getComparator(column); } }
            // common counts are stored as numbers; blank text counts as zero
            private long toCount(Object value) {
                // fillTable stores counts as Long, which takes this branch; any other value is
                // parsed from its text, with blank text counting as 0.
                if (value instanceof Number) { return ((Number) value).longValue(); }
                String text = value.toString();
                return Long.parseLong(text.isBlank() ? "0" : text);
            }
            // cycles a column through ascending, descending and unsorted; a newly sorted column takes priority
            @Override public void toggleSortOrder(int column) {
                if(! isSortable(column)) { return; }
                // Tells whether the clicked column already has a sort key.
                boolean isAlreadyFiltered = getSortKeys().stream().filter(sk -> sk.getColumn() == column).count() > 0;
                if(isAlreadyFiltered) { 
                    // Moves that key to its next order in place and drops it once it becomes
                    // UNSORTED, so the other keys keep their positions.
                    setSortKeys(getSortKeys().stream()
                    		.map(sk -> sk.getColumn() == column ? new RowSorter.SortKey(column, getNextSortOrder(sk.getSortOrder())) : sk)
                    		.filter(sk -> sk.getSortOrder() != SortOrder.UNSORTED)
                    		.collect(Collectors.toList())
                    		); 
                }
                else { 
                    // A newly sorted column is put first, ascending, so it becomes the primary
                    // key. For example, keys [Common descending] plus a click on Transit Line give
                    // [Transit Line ascending, Common descending]; the last key is dropped if the
                    // list grows past getMaxSortKeys().
                    List<RowSorter.SortKey> list = new ArrayList<>();
                    list.add(new RowSorter.SortKey(column, SortOrder.ASCENDING));
                    list.addAll(getSortKeys());
                    if (list.size() > getMaxSortKeys()) { list.remove(list.get(list.size() - 1)); }
                    setSortKeys(list);
                }
            }
            // Cycles ascending, then descending, then unsorted, then back to ascending.
            private SortOrder getNextSortOrder(SortOrder sortOrder) { switch(sortOrder) {
                case ASCENDING: return SortOrder.DESCENDING;
                case DESCENDING: return SortOrder.UNSORTED;
                case UNSORTED: return SortOrder.ASCENDING;
                default: return SortOrder.UNSORTED; } }
        };
        // The button column cannot be sorted.
        sorter.setSortable(4, false);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Initial order puts routes with the most common stops first.
        sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));
        sorter.setSortKeys(sortKeys);
		return sorter;
	}
	
    private void fillTable() {
        // The user's sort keys are saved here and applied again after the data vector is replaced,
        // so a refresh keeps the current order.
        final List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();
        DefaultTableModel tm = (DefaultTableModel) table.getModel();
        // Ends any active button edit before the rows it belongs to are discarded.
        if (table.getCellEditor() != null) { table.getCellEditor().stopCellEditing(); }
        tm.setRowCount(0);
        
        // Maps each line id to the set of its analyzed route ids; merge joins the sets when one
        // line has several analyzed routes.
        Map<Id, Set<Id>> analyzedTransitRoutes = new HashMap<>();
        data.analyzedTransitRoutes.stream()
        .forEach(analyzedTransitRoute -> {
        	Set<Id> routes = new HashSet<>();
        	routes.add(analyzedTransitRoute.transitRoute.getId());
			analyzedTransitRoutes.merge(analyzedTransitRoute.transitLine.getId(), routes, (m1, m2) -> { m1.addAll(m2); return m1; } );
        });
        
        Predicate<TransitStopFacility> isAnalyzed;
        // With stop areas, a stop counts as analyzed when its stop area matches the area of any
        // analyzed stop, so two facilities in the same area both count; without them only the
        // facility id is compared.
        final boolean useStopAreas = displaySettingsData.useStopAreas();
        if(useStopAreas) {
        	final StopAreaProvider stopAreaProvider = displaySettingsData.getStopAreaProvider();
        	final Set<Id> analyzedTransitStopAreas = data.analyzedTransitStops.stream()
        	.map(s -> s.transitStopFacility)
        	.map(f -> stopAreaProvider.getStopArea(f))
        	.map(a -> a.getId())
        	.collect(Collectors.toSet());
        	isAnalyzed = s -> analyzedTransitStopAreas.contains(stopAreaProvider.getStopArea(s).getId());
        	
        }
        else {
        	final Set<Id> analyzedTransitStopFacilities = data.analyzedTransitStops.stream()
        	.map(s -> s.transitStopFacility.getId())
        	.collect(Collectors.toSet());
        	isAnalyzed = s -> analyzedTransitStopFacilities.contains(s.getId());
        }

        Vector<Vector<Object>> tableData = new Vector<>();
        // Adds one row for each route of each line, except routes already analyzed.
        layer.getTransitSchedule().getTransitLines().forEach(line -> line.getRoutes().forEach(route -> {
			Set<Id> set = analyzedTransitRoutes.get(line.getId());
        	if(set != null && set.contains(route.getId())) { return; }
				
        	String lineName = line.getId().toString();
			String routeName = route.getId().toString();
			if(route.getDescription() != null) { routeName = routeName + " (" + route.getDescription() + ")"; }
        	
        	// Counts the route's stop entries whose facility passes isAnalyzed, so a facility the
        	// route serves twice is counted twice.
        	long common = route.getStops().stream()
        			.map(s -> s.getStopFacility())
        			.filter(isAnalyzed)
        			.count();
        	
            // Each row gets its own button, bound to that row's line and route.
            JButton addButton = buildAddButton(line, route);
			
            Vector<Object> row = new Vector<>(5);
            row.add(lineName);
            row.add(routeName);
            row.add(route);
            row.add(common);
            row.add(addButton);
            tableData.add(row);
        }));
        tm.setRowCount(tableData.size());

        Vector<Object> columnNames = new Vector<>();
        columnNames.add("Transit Line");
        columnNames.add("Transit Route");
        columnNames.add("Details");
        columnNames.add("Common");
        columnNames.add("");
		// The column names repeat the headers set in configureTableColumns.
		tm.setDataVector(tableData, columnNames);            
        table.getRowSorter().setSortKeys(sortKeys);
        tm.fireTableDataChanged();
        table.repaint();
    }

	private JButton buildAddButton(TransitLine line, TransitRoute route) {
		JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
    	// A click appends a selected entry for this line and route to the shared data and then
    	// runs the update callback. fillTable leaves that route out the next time this panel is
    	// refreshed.
    	addButton.addActionListener(e -> {
    		TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = new TransitRouteAnalysisData.AnalyzedTransitRoute();
    		analyzedTransitRoute.isSelected = true;
    		analyzedTransitRoute.transitLine = line;
    		analyzedTransitRoute.transitRoute = route;
    		data.analyzedTransitRoutes.add(analyzedTransitRoute);
    		update.run();
    	});
    	addButton.setToolTipText("Add to analyzed Routes");
		return addButton;
	}

	/**
	 * Package-private refresh entry; it rebuilds all rows from the current schedule and analysis
	 * data.
	 */
	void update() {
    	fillTable();
	}
}
