/*
 * Frame that lists count stations in a checkbox table and shows one of six analyses of them as a
 * chart and a data table. The constructor builds the layout and creates the analyses, each given
 * the same stationsTable; doCustomSetup then wires the listeners. Ticking a station's checkbox
 * writes its isActive flag, requests a map redraw and tells every analysis its data changed, while
 * choosing an analysis in the combo box swaps the chart, chart mouse listener, data table and
 * settings panel. setCounts refills the station table and must run before selectStation can find
 * any station; valueChanged forwards scale factor changes from the layer to every analysis.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.gui.chartInfoWindow.ChartOptionsPanel;
import com.welrania.via.gui.chartInfoWindow.TableOptionsPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;

/**
 * A dialog box showing statistics and chart from counts data.
 * 
 */
public class AnalysisWindow extends JFrame implements CarCountsLayer.ValueChangedListener {
    
    private static final long serialVersionUID = 1L;
    
    private final ViaModel model;
    
    /**
     * The settings panel currently placed in groupLayout; each analysis switch replaces it, and
     * the field must track the replacement so the next replace call finds the component.
     */
    private JPanel optionsPanel;
    private ChartOptionsPanel chartOptionsPanel;
    /**
     * Mouse listener of the currently shown analysis, kept so it can be removed from the chart
     * panel when another analysis is chosen.
     */
    private ChartMouseListener chartMouseListener = null;
    
    
    /**
     * The map last passed to setCounts; null until then.
     */
    private Map<Id, CarCountsLayer.CountStationData> counts = null;
    private JTable stationsTable;
    /**
     * All six analyses receive stationsTable and are notified together on checkbox changes and
     * scale factor changes.
     */
    private final LogLogAnalysis loglog;
    private final GEHAnalysis geh;
    private final SingleAnalysis single;
    private final SingleAnalysisGEH singleGEH;
    private final BiasErrorAnalysis biasErrorPlot;
    private final BoxPlotAnalysis boxplot;
    private JTable dataTable;
    private JScrollPane dataTableScroller;
    private final JComboBox analysisChooser;
    /**
     * Maps each station to its row index in the table model, not the sorted view; filled by
     * setCounts and read by selectStation.
     */
    private final Map<CarCountsLayer.CountStationData, Integer> tableRows = new HashMap<CarCountsLayer.CountStationData, Integer>();
    private final List<TableModelListener> changeListeners = new CopyOnWriteArrayList<TableModelListener>();

    
    /**
     * Create the window
     * @param viaModel The model to request redraws from
     */
    public AnalysisWindow(ViaModel viaModel) {
        this.model = viaModel;
        
        setTitle("Car Counts");
        setMinimumSize(new Dimension(700, 400));
        setSize(new Dimension(800, 600));
        
        JScrollPane scrollPane = new JScrollPane();
        
        // Column 0 holds the editable active checkbox; column 1 holds a read-only
        // CountStationWrapper, declared as String so its toString is shown.
        stationsTable = new JTable();
        stationsTable.setShowVerticalLines(false);
        stationsTable.setFillsViewportHeight(true);
        stationsTable.setModel(new DefaultTableModel(
            new Object[][] {
            },
            new String[] {
                "", "Link"
            }
        ) {
            // Indexed by column number; only two columns exist.
            Class[] columnTypes = new Class[] {
                Boolean.class, String.class
            };
            @Override
            public Class getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }
            boolean[] columnEditables = new boolean[] {
                true, false
            };
            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        });
        // Reordering is disabled because the listeners and sorter address columns by fixed index 0
        // and 1.
        stationsTable.getTableHeader().setReorderingAllowed(false);
        stationsTable.getColumnModel().getColumn(0).setResizable(false);
        // Keeps the checkbox column narrow, between 24 and 48 pixels.
        stationsTable.getColumnModel().getColumn(0).setPreferredWidth(32);
        stationsTable.getColumnModel().getColumn(0).setMinWidth(24);
        stationsTable.getColumnModel().getColumn(0).setMaxWidth(48);
        stationsTable.getColumnModel().getColumn(1).setPreferredWidth(128);
        stationsTable.getColumnModel().getColumn(1).setMinWidth(128);
        scrollPane.setViewportView(stationsTable);
        
        ChartPanel chartPanel = new ChartPanel(null);
        
        // Created without a chart; the analysis selection handler sets one.
        chartOptionsPanel = new ChartOptionsPanel(null, model);
        chartOptionsPanel.setOpaque(false);

        TableOptionsPanel tableOptionsPanel = new TableOptionsPanel(null, viaModel);
        tableOptionsPanel.setOpaque(false);
        
        JLabel lblShow = new JLabel("Show:");
        
        optionsPanel = new JPanel();
        
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        analysisChooser = new JComboBox();
        
        
        // The analyses must exist before the combo box model, which lists them in this order.
        loglog = new LogLogAnalysis(stationsTable);
        geh = new GEHAnalysis(stationsTable);
        single = new SingleAnalysis(stationsTable);
        singleGEH = new SingleAnalysisGEH(stationsTable);
        biasErrorPlot = new BiasErrorAnalysis(stationsTable);
        boxplot = new BoxPlotAnalysis(stationsTable);
        
        analysisChooser.setModel(new DefaultComboBoxModel(new CountsAnalysis[] {
                loglog,
                geh,
                single,
                singleGEH,
                biasErrorPlot,
                boxplot}));
        
        
        JTabbedPane tabbedPane = new JTabbedPane();
        
        JPanel chartView = new JPanel();
        chartView.setOpaque(false);
        JPanel dataView = new JPanel();
        dataView.setOpaque(false);
        tabbedPane.add("Chart", chartView);
        tabbedPane.add("Data", dataView);
        
        // Its viewport is replaced by the selected analysis's own data table on each switch.
        dataTableScroller = new JScrollPane();
        GroupLayout gl_dataView = new GroupLayout(dataView);
        gl_dataView.setHorizontalGroup(
            gl_dataView.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_dataView.createSequentialGroup()
                    .addComponent(tableOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(50, Short.MAX_VALUE))
                .addComponent(dataTableScroller, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE)
        );
        gl_dataView.setVerticalGroup(
            gl_dataView.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_dataView.createSequentialGroup()
                    .addComponent(tableOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(dataTableScroller, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE))
        );
        

        // Placeholder table shown only until the first analysis is selected in doCustomSetup.
        dataTable = new JTable();
        CopyPasteEnabler.enable(dataTable, true, false);
        dataTableScroller.setViewportView(dataTable);
        dataView.setLayout(gl_dataView);
        
        
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(lblShow)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(lblShow)
                                .addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        getContentPane().setLayout(groupLayout);
        
        
        GroupLayout gl_chartView = new GroupLayout(chartView);
        gl_chartView.setHorizontalGroup(
            gl_chartView.createParallelGroup(Alignment.LEADING)
                .addComponent(chartOptionsPanel, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE)
                .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 531, Short.MAX_VALUE)
        );
        gl_chartView.setVerticalGroup(
            gl_chartView.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_chartView.createSequentialGroup()
                    .addComponent(chartOptionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE))
        );
        chartView.setLayout(gl_chartView);
        
        // set up additional stuff
        SwingUtils.addCloseMenu(this);
        // Runs after the layouts are set because it replaces optionsPanel inside groupLayout and
        // selects the first analysis.
        doCustomSetup(chartPanel, groupLayout, tableOptionsPanel);
    }
    
    
    private void doCustomSetup(final ChartPanel chartPanel, final GroupLayout groupLayout, final TableOptionsPanel tableOptionsPanel) {
        // Reacts only to events on column 0, reading just the first row, so it handles single
        // checkbox edits; the whole-table event sent by setCounts has no single column and is
        // ignored here.
        stationsTable.getModel().addTableModelListener(new TableModelListener(){
            @Override
            public void tableChanged(TableModelEvent e) {
                
                int col = e.getColumn();

                if (col == 0) {
                    int row = e.getFirstRow();
                    // The event's row is a model index, so reading through getModel needs no view
                    // conversion even when sorted.
                    CountStationWrapper wrapper = (CountStationWrapper)stationsTable.getModel().getValueAt(row, 1);
                    // Copies the checkbox into the station's isActive flag, then the map is
                    // redrawn and every analysis recomputes.
                    wrapper.data.isActive = (Boolean)stationsTable.getModel().getValueAt(row, 0);
                    AnalysisWindow.this.model.requestRedraw();
                    loglog.dataChanged();
                    geh.dataChanged();
                    single.dataChanged();
                    singleGEH.dataChanged();
                    biasErrorPlot.dataChanged();
                    boxplot.dataChanged();
                }
                
            }
        });
        
        
        analysisChooser.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                CountsAnalysis analysis = (CountsAnalysis)analysisChooser.getSelectedItem();
                if (analysis != null) {
                    chartPanel.setChart(analysis.getChart());
                    chartOptionsPanel.setChart(analysis.getChart());
                    
                    // The old listener is removed first so only the currently shown analysis
                    // receives chart mouse events.
                    if (chartMouseListener != null) {
                        chartPanel.removeChartMouseListener(chartMouseListener);
                    }
                    chartMouseListener = analysis.getChartMouseListener();
                    if (chartMouseListener != null) {
                        chartPanel.addChartMouseListener(chartMouseListener);
                    }
                    
                    JPanel newPanel = analysis.getSettingsPanel();
                    // Analyses without a settings panel get an empty panel so groupLayout.replace
                    // always has a component to insert.
                    if (newPanel == null) newPanel = new JPanel();

                    // update data table
                    JTable table = analysis.getDataTable();
                    dataTableScroller.setViewportView(table);
                    tableOptionsPanel.setTable(table); // set table to options panel so that it can do data manipulation
                    
                    // update side options panel
                    groupLayout.replace(optionsPanel, newPanel);
                    groupLayout.layoutContainer(AnalysisWindow.this);

                    optionsPanel = newPanel;
                }
            }

        });
        // setSelectedItem fires the action listener above even though loglog is already the first
        // item, which installs the initial chart, table and settings panel.
        analysisChooser.setSelectedItem(loglog);
        
        
        // define sorting
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(
                (DefaultTableModel)stationsTable.getModel()) {
            public Comparator<?> getComparator(int column) {
                return new Comparator<CountStationWrapper>(){
                    @Override
                    public int compare(CountStationWrapper o1, CountStationWrapper o2) {
                        return o1.data.linkId.compareTo(o2.data.linkId);
                    }
                };
            }
        };
        sorter.setSortable(0, false);
        sorter.setSortable(1, true);
        stationsTable.setRowSorter(sorter);
        
        
        // Popup menu items that check or uncheck column 0 through RowCheckboxSelector.
        JPopupMenu popupMenu = new JPopupMenu();
        SwingUtils.addPopup(stationsTable, popupMenu);

        JMenuItem mntmSelect = new JMenuItem("Select");
        popupMenu.add(mntmSelect);
        mntmSelect.addActionListener(new SwingUtils.RowCheckboxSelector(stationsTable, 0, true));

        JMenuItem mntmDeselect = new JMenuItem("Deselect");
        popupMenu.add(mntmDeselect);
        mntmDeselect.addActionListener(new SwingUtils.RowCheckboxSelector(stationsTable, 0, false));
        
    }

    
    /**
     * Update the table, chart and other information holding the counts data
     * @param counts A map holding the counting stations data
     * @param scaleFactor The scaling factor
     */
    public void setCounts(Map<Id, CarCountsLayer.CountStationData> counts, double scaleFactor) {
        // The map must not be null, since its size sets the row count.
        this.counts = counts;
        
        DefaultTableModel model = (DefaultTableModel)stationsTable.getModel();
        // All model listeners, including the checkbox listener and the table itself, are detached
        // while rows are filled, so setting each checkbox does not write isActive back and trigger
        // every analysis once per row.
        TableModelListener[] listeners = model.getTableModelListeners();
        for (TableModelListener l : listeners) {
            model.removeTableModelListener(l);
        }
        tableRows.clear();
        
        // Clearing to zero rows first drops all old rows before the new count is set.
        model.setNumRows(0);
        model.setNumRows(this.counts.size());
        
        int i = 0;
        // Row order follows the map's iteration order, and tableRows records each station's row.
        for (CarCountsLayer.CountStationData count : this.counts.values()) {
            tableRows.put(count, i);
            model.setValueAt(new CountStationWrapper(count), i, 1);
            model.setValueAt(count.isActive, i, 0);
            i++;
        }
        
        // notify all charts and tables
        loglog.setScaleFactor(scaleFactor);
        geh.setScaleFactor(scaleFactor);
        single.setScaleFactor(scaleFactor);
        singleGEH.setScaleFactor(scaleFactor);
        biasErrorPlot.setScaleFactor(scaleFactor);
        boxplot.setScaleFactor(scaleFactor);
        
        // One whole-table event replaces the per-cell events suppressed above, letting the table
        // and its sorter refresh.
        TableModelEvent event = new TableModelEvent(model);
        for (TableModelListener l : listeners) {
            model.addTableModelListener(l);
            l.tableChanged(event);
        }
    }


    /**
     * Display information about a counting station in the image chart
     * @param data The station to display information about
     */
    public void selectStation(CarCountsLayer.CountStationData data) {
        // Stations not in the last setCounts map have no row and are ignored.
        Integer idx = tableRows.get(data);
        if (idx != null) {
            // Switches to the single-station analysis before selecting the row.
            analysisChooser.setSelectedItem(single);
            // The stored index is a model row, so the sorter converts it to the visible row before
            // selecting and scrolling to it.
            int viewIdx = stationsTable.getRowSorter().convertRowIndexToView(idx);
            stationsTable.getSelectionModel().setSelectionInterval(viewIdx, viewIdx);
            stationsTable.scrollRectToVisible(stationsTable.getCellRect(viewIdx, 0, true));
        }
    }


    @Override
    public void valueChanged(String what, double oldValue, double newValue) {
        // fired by layer 
        if ("scaleFactor".equals(what)) {
            loglog.setScaleFactor(newValue);
            geh.setScaleFactor(newValue);
            single.setScaleFactor(newValue);
            singleGEH.setScaleFactor(newValue);
            biasErrorPlot.setScaleFactor(newValue);
            boxplot.setScaleFactor(newValue);
        }
        
    }

    
    /**
     * Table cell value for column 1: the sorter compares stations through data.linkId and the
     * table shows toString.
     */
    static class CountStationWrapper {
        final CarCountsLayer.CountStationData data;

        public CountStationWrapper(CarCountsLayer.CountStationData data) {
            this.data = data;
        }
        
        @Override
        public String toString() {
            // Shows the link id, followed by the name in parentheses when one is set, e.g. a link
            // "12" named "Main" shows "12 (Main)".
            if (data.name != null) {
                return data.linkId.toString() + " (" + data.name + ")";
            } else {
                return data.linkId.toString();
            }
        }
    }
    
    
}
