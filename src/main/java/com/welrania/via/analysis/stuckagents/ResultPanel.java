/*
 * Builds a read-only report of a stuck-agent analysis result. It shows three headline counts, a
 * pie chart and table per transport mode, a stacked bar chart and table per hour, and top-20
 * tables for links and transit stops. Every chart and table is built once in the constructor from
 * the Result's maps and arranged in one GroupLayout column. The two buttons repeat the same
 * descending top-20 ordering used by the link and stop tables. They pass those entries back to the
 * application, as a link query result or as a transit-stop query event.
 */
package com.welrania.via.analysis.stuckagents;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.appevents.DoQuery;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.network.LinkQueryResult;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class ResultPanel extends JPanel {
    private final ViaModel model;
    private final StuckAgentsAnalyzer.Result result;
    /**
     * Chart colours are copied from the panel's own background and foreground when it is
     * constructed, and are not updated later.
     */
    private final Color chartBg;
    private final Color chartFg;


    public ResultPanel(ViaModel model, StuckAgentsAnalyzer.Result result) {
        this.model = model;
        this.result = result;
        // These fields must be assigned before the chart builders below run, because those
        // builders read the fields rather than asking the panel.
        this.chartBg = getBackground();
        this.chartFg = getForeground();

        GroupLayout layout = new GroupLayout(this);

        // The headline counts are turned into strings once, so later changes to the result object
        // are not reflected here.
        final InfoValuePanel totalAgentsValue = new InfoValuePanel("Total agents", Integer.toString(result.personCount));
        final InfoValuePanel totalVehiclesValue = new InfoValuePanel("Total vehicles", Integer.toString(result.vehicleCount));
        final InfoValuePanel stuckAgentsValue = new InfoValuePanel("Stuck agents", Integer.toString(result.stuckPersonCount));

        final Font h2Font = getFont().deriveFont(14f).deriveFont(Font.BOLD);

        final JLabel stuckAgentsPerModeLabel = new JLabel("Stuck Agents per Transport Mode");
        stuckAgentsPerModeLabel.setFont(h2Font);

        final JLabel stuckAgentsPerHourLabel = new JLabel("Stuck Agents per Hour");
        stuckAgentsPerHourLabel.setFont(h2Font);

        final JLabel stuckAgentsPerLinkLabel = new JLabel("Stuck Agents per Link (Top 20)");
        stuckAgentsPerLinkLabel.setFont(h2Font);

        final JLabel stuckAgentsPerStopLabel = new JLabel("Stuck Agents at Transit Stops (Top 20)");
        stuckAgentsPerStopLabel.setFont(h2Font);


        final JButton showLinksButton = new JButton("Show Links");
        showLinksButton.addActionListener(e -> showLinks());

        final JButton showStopsButton = new JButton("Show Stops");
        showStopsButton.addActionListener(e -> showStops());


        final JSeparator separator1 = new JSeparator(JSeparator.HORIZONTAL);
        // The wide border in the background colour pads the thin line. The vertical group further
        // down fixes each separator at exactly 20 pixels.
        separator1.setBorder(new LineBorder(this.getBackground(), 10));

        final JSeparator separator2 = new JSeparator(JSeparator.HORIZONTAL);
        separator2.setBorder(new LineBorder(this.getBackground(), 10));

        final JSeparator separator3 = new JSeparator(JSeparator.HORIZONTAL);
        separator3.setBorder(new LineBorder(this.getBackground(), 10));

        final JSeparator separator4 = new JSeparator(JSeparator.HORIZONTAL);
        separator4.setBorder(new LineBorder(this.getBackground(), 10));


        // Each table sits in a scroll pane so its header is shown and its rows scroll within the
        // 150–400 pixel height band set in the vertical group.
        final JTable stuckPerModeTable = getStuckPerModeTable(result);
        final ChartPanel stuckPerModeChart = new ChartPanel(getStuckPerModeChart(result));
        final JScrollPane stuckPerModeScrollPane = new JScrollPane(stuckPerModeTable);

        final JTable stuckPerHourTable = getStuckPerHourTable(result);
        final ChartPanel stuckPerHourChart = new ChartPanel(getStuckPerHourChart(result));
        final JScrollPane stuckPerHourScrollPane = new JScrollPane(stuckPerHourTable);

        final JTable stuckPerLinkTable = getStuckPerLinkTable(result);
        final JScrollPane stuckPerLinkScrollPane = new JScrollPane(stuckPerLinkTable);

        final JTable stuckPerStopTable = getStuckPerStopTable(result);
        final JScrollPane stuckPerStopScrollPane = new JScrollPane(stuckPerStopTable);


        // Horizontal axis: one leading-aligned column in which each side-by-side row is a
        // sequential group. Sizes of min 100, preferred 200 and an unbounded max let the
        // components stretch to the panel width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(totalAgentsValue, 100, 200, Short.MAX_VALUE)
                                .addComponent(totalVehiclesValue, 100, 200, Short.MAX_VALUE)
                                .addComponent(stuckAgentsValue, 100, 200, Short.MAX_VALUE)
                        )
                        .addComponent(separator1, 100, 200, Short.MAX_VALUE)
                        .addComponent(stuckAgentsPerModeLabel)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(stuckPerModeChart, 100, 200, Short.MAX_VALUE)
                                .addComponent(stuckPerModeScrollPane, 100, 200, Short.MAX_VALUE)
                        )
                        .addComponent(separator2, 100, 200, Short.MAX_VALUE)
                        .addComponent(stuckAgentsPerHourLabel)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(stuckPerHourChart, 100, 200, Short.MAX_VALUE)
                                .addComponent(stuckPerHourScrollPane, 100, 200, Short.MAX_VALUE)
                        )
                        .addComponent(separator3, 100, 200, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(stuckAgentsPerLinkLabel, 100, 200, Short.MAX_VALUE)
                                .addComponent(showLinksButton)
                        )
                        .addComponent(stuckPerLinkScrollPane, 100, 200, Short.MAX_VALUE)
                        .addComponent(separator4, 100, 200, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(stuckAgentsPerStopLabel, 100, 200, Short.MAX_VALUE)
                                .addComponent(showStopsButton)
                        )
                        .addComponent(stuckPerStopScrollPane, 100, 200, Short.MAX_VALUE)
        );
        // Vertical axis: the same components stacked top to bottom. Headline panels are 100–200
        // pixels tall, charts and tables 150–400, and separators exactly 20. GroupLayout requires
        // every component to appear in both the horizontal and the vertical group, so a component
        // added to one must be added to the other.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(totalAgentsValue, 100, 150, 200)
                                .addComponent(totalVehiclesValue, 100, 150, 200)
                                .addComponent(stuckAgentsValue, 100, 150, 200)
                        )
                        .addComponent(separator1, 20, 20, 20)
                        .addComponent(stuckAgentsPerModeLabel)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(stuckPerModeChart, 150, 250, 400)
                                .addComponent(stuckPerModeScrollPane, 150, 250, 400)
                        )
                        .addComponent(separator2, 20, 20, 20)
                        .addComponent(stuckAgentsPerHourLabel)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(stuckPerHourChart, 150, 250, 400)
                                .addComponent(stuckPerHourScrollPane, 150, 250, 400)
                        )
                        .addComponent(separator3, 20, 20, 20)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(stuckAgentsPerLinkLabel)
                                .addComponent(showLinksButton)
                        )
                        .addComponent(stuckPerLinkScrollPane, 150, 250, 400)
                        .addComponent(separator4, 20, 20, 20)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(stuckAgentsPerStopLabel)
                                .addComponent(showStopsButton)
                        )
                        .addComponent(stuckPerStopScrollPane, 150, 250, 400)
        );

        setLayout(layout);
    }


    /**
     * One pie slice per key of modeCounts. The chart is built with an empty title, no legend and
     * tooltips on. The plot outline and slice shadows are turned off so the chart blends into the
     * panel background.
     */
    private JFreeChart getStuckPerModeChart(StuckAgentsAnalyzer.Result result) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (Map.Entry<String, Integer> e : result.modeCounts.entrySet()) {
            dataset.setValue(e.getKey(), e.getValue());
        }
        JFreeChart chart = ChartFactory.createPieChart("", dataset, false, true, false);
        chart.setBackgroundPaint(chartBg);
        chart.getPlot().setBackgroundPaint(chartBg);
        chart.getPlot().setOutlinePaint(null);
        ((PiePlot) chart.getPlot()).setShadowPaint(null);
        return chart;
    }


    /**
     * Rows follow modeCounts' iteration order, the same order in which the pie slices were added.
     */
    private JTable getStuckPerModeTable(StuckAgentsAnalyzer.Result result) {
        final DefaultTableModel model = new CustomTableModel(0, 2)
                .columnNames(new String[] {"Mode", "# Agents"})
                .makeReadOnly();

        final JTable table = new JTable(model);

        for (Map.Entry<String, Integer> e : result.modeCounts.entrySet()) {
            model.addRow(new Object[] {e.getKey(), e.getValue()});
        }

        CopyPasteEnabler.enable(table, true, false);
        return table;
    }


    /**
     * Each hour key becomes a category, converted to its string form, and each mode becomes a
     * series stacked within that category. An hour with no entry for a mode just has no segment
     * for that series. Categories appear in the order timeModeCounts iterates its hours.
     */
    private JFreeChart getStuckPerHourChart(StuckAgentsAnalyzer.Result result) {
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (Map.Entry<Integer, Map<String, Integer>> e : result.timeModeCounts.entrySet()) {
            final String hour = e.getKey().toString();
            final Map<String, Integer> perMode = e.getValue();
            for (Map.Entry<String, Integer> e2 : perMode.entrySet()) {
                dataset.addValue(e2.getValue(), e2.getKey(), hour);
            }
        }

        final JFreeChart chart = ChartFactory.createStackedBarChart(
                "", "Hour", "# Stuck", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(chartBg);
        chart.getPlot().setBackgroundPaint(chartBg);

        final CategoryPlot plot = (CategoryPlot)chart.getPlot();
        final BarRenderer renderer = (BarRenderer)plot.getRenderer();
        // StandardBarPainter draws the bars with plain fills.
        renderer.setBarPainter(new StandardBarPainter());

        // A smaller tick font helps many hour labels fit along the domain axis.
        final Font categoryLabelFont = getFont().deriveFont(9f);
        final CategoryAxis categoryAxis = plot.getDomainAxis();
        categoryAxis.setTickLabelFont(categoryLabelFont);
        categoryAxis.setTickLabelPaint(chartFg);
        categoryAxis.setLabelPaint(chartFg);

        plot.getRangeAxis().setTickLabelPaint(chartFg);
        plot.getRangeAxis().setLabelPaint(chartFg);

        // getLegend() is non-null here because the chart was created with the legend flag set to
        // true.
        chart.getLegend().setItemPaint(chartFg);
        chart.getLegend().setBackgroundPaint(chartBg);

        return chart;
    }


    /**
     * Columns are Hour, Total, then every mode name from modeCounts in alphabetical order. Only
     * modes present in modeCounts get a column or count toward Total.
     */
    private JTable getStuckPerHourTable(StuckAgentsAnalyzer.Result result) {
        final String[] modes = result.modeCounts.keySet().toArray(new String[0]);
        Arrays.sort(modes);
        final String[] header = new String[2 + modes.length];
        header[0] = "Hour";
        header[1] = "Total";
        System.arraycopy(modes, 0, header, 2, modes.length);

        final DefaultTableModel model = new CustomTableModel(0, 2 + modes.length)
                .columnNames(header)
                .makeReadOnly();

        final JTable table = new JTable(model);

        for (Map.Entry<Integer, Map<String, Integer>> e : result.timeModeCounts.entrySet()) {
            final String hour = e.getKey().toString();
            final Map<String, Integer> perMode = e.getValue();

            Object[] row = new Object[header.length];
            row[0] = hour;

            int sum = 0;
            for (String mode : modes) {
                // A mode with no entry in this hour counts as 0. For example, perMode {car=3,
                // pt=1} with modes [bike, car, pt] gives the row [hour, 4, 0, 3, 1].
                final int value = perMode.getOrDefault(mode, 0);
                sum += value;
                // The value goes under its mode's header column, shifted past the two leading Hour
                // and Total columns.
                row[2 + Arrays.asList(modes).indexOf(mode)] = value;
            }
            row[1] = sum;

            model.addRow(row);
        }

        CopyPasteEnabler.enable(table, true, false);
        return table;
    }


    /**
     * Mode columns here follow modeCounts' key-set order and are not sorted. Each link's map holds
     * per-mode counts plus a "_sum" total. The comparator and row[1] read "_sum" directly, so
     * every link map must contain it, or the unboxing of the missing value throws.
     */
    private JTable getStuckPerLinkTable(StuckAgentsAnalyzer.Result result) {
        final String[] modes = result.modeCounts.keySet().toArray(new String[0]);
        final String[] colNames = new String[2 + modes.length];
        colNames[0] = "Link";
        colNames[1] = "# Agents";
        System.arraycopy(modes, 0, colNames, 2, modes.length);

        DefaultTableModel model = new CustomTableModel(0, 2 + modes.length)
                .columnNames(colNames)
                .makeReadOnly();

        JTable table = new JTable(model);

        // sort links by their total count ("_sum"), highest first
        final List<Map.Entry<Id, Map<String, Integer>>> list = new ArrayList<>(result.linkCounts.entrySet());
        // The entries are sorted in a copy, leaving the result map untouched. Swapping e1 and e2
        // in the compare gives highest-first order, and links with equal totals keep their map
        // iteration order because the list sort is stable.
        list.sort((e1, e2) -> Integer.compare(e2.getValue().get("_sum"), e1.getValue().get("_sum")));
        int count = 0;
        for (Map.Entry<Id, Map<String, Integer>> e : list) {
            Object[] row = new Object[2 + modes.length];
            row[0] = e.getKey().toString();
            row[1] = e.getValue().get("_sum");
            for (int i = 0; i < modes.length; i++) {
                row[2 + i] = e.getValue().getOrDefault(modes[i], 0);
            }
            model.addRow(row);

            count += 1;
            // Stops after 20 rows. With fewer links, the table just has fewer rows.
            if (count >= 20) {
                break;
            }
        }

        CopyPasteEnabler.enable(table, true, false);
        return table;
    }


    /**
     * Same top-20, highest-first selection as the link table, with only an id and a single count
     * per transit stop.
     */
    private JTable getStuckPerStopTable(StuckAgentsAnalyzer.Result result) {
        DefaultTableModel model = new CustomTableModel(0, 2)
                .columnNames(new String[] {"Transit Stop Facility", "# Agents"})
                .makeReadOnly();

        JTable table = new JTable(model);

        final List<Map.Entry<Id, Integer>> list = new ArrayList<>(result.ptStopCounts.entrySet());
        list.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        int count = 0;
        for (Map.Entry<Id, Integer> e : list) {
            model.addRow(new Object[]{ e.getKey().toString(), e.getValue() });

            count += 1;
            if (count >= 20) {
                break;
            }
        }

        CopyPasteEnabler.enable(table, true, false);
        return table;
    }


    /**
     * Returns without doing anything when no network layer is loaded. The links are re-sorted
     * exactly as in the link table, so the button matches the rows shown. Ids not found in the
     * network are skipped but still count toward the 20, so the query holds at most the links of
     * the visible rows. Nothing is posted when none of them resolve.
     */
    private void showLinks() {
        NetworkLayer network = model.getLayer(NetworkLayer.class);
        if (network == null) {
            return;
        }

        final List<Link> links = new ArrayList<>();
        final List<Map.Entry<Id, Map<String, Integer>>> list = new ArrayList<>(result.linkCounts.entrySet());
        list.sort((e1, e2) -> Integer.compare(e2.getValue().get("_sum"), e1.getValue().get("_sum")));
        int count = 0;
        for (Map.Entry<Id, Map<String, Integer>> e : list) {
            final Id linkId = e.getKey();
            Link link = network.getLink(linkId);
            if (link != null) {
                links.add(link);
            }
            count += 1;
            if (count >= 20) {
                break;
            }
        }

        if (!links.isEmpty()) {
            // The resolved links are wrapped in a query result and registered with the model's
            // query manager, which makes them available to the rest of the application.
            LinkQueryResult linkResult = new LinkQueryResult(links, network, model);
            model.getQueryManager().addResult(linkResult);
        }
    }


    /**
     * Collects the top-20 stop ids as strings and sends them in one DoQuery event tagged
     * "pt:transitstops". Unlike showLinks, it does no lookup and sends the event even when the
     * list is empty.
     */
    private void showStops() {
        List<String> stopIds = new ArrayList<>(20);
        final List<Map.Entry<Id, Integer>> list = new ArrayList<>(result.ptStopCounts.entrySet());
        list.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        int count = 0;
        for (Map.Entry<Id, Integer> e : list) {
            stopIds.add(e.getKey().toString());
            count += 1;
            if (count >= 20) {
                break;
            }
        }
        model.sendAppEvent(new DoQuery("pt:transitstops", stopIds.toArray(new String[0])));
    }
}
