/*
 * Provides a table of activity chains, one row per distinct sequence of activity types with its
 * agent count and percentage share, and no JFreeChart. The counts come from a Data object that is
 * rebuilt from the scenario whenever the settings panel reports a change through settingsChanged.
 */
package com.welrania.via.layers.activities.actions.actchains;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.ViaChartProvider;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class ActChainsChart implements ViaChartProvider
{
    private static final Logger log = LogManager.getLogger(ActChainsChart.class);

    final ViaModel model;
    private final Scenario agents;
    private Data data;
    private Set<String> stageActivities = new HashSet<>();

    final Settings settings = new Settings();
    private final ActChainsSettingsPanel settingsPanel;
    private final JTable table;

    public ActChainsChart(ViaModel model, Scenario agents) {
        this.model = model;
        this.agents = agents;
        // Only the exact type "pt interaction" is dropped from chains, because Data compares whole
        // types, not substrings.
        stageActivities.add("pt interaction");
        data = new Data(agents, stageActivities, settings);

        table = new JTable(new DefaultTableModel());
        ((DefaultTableModel) table.getModel()).setColumnCount(3);
        // The panel's listeners call settingsChanged, which needs data and table, so both are
        // created first.
        settingsPanel = new ActChainsSettingsPanel(this);

        fillTable();
    }

    @Override
    public JTable getDataTable() {
        return this.table;
    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    @Override
    public JFreeChart getChart() {
        return null;
    }

    void settingsChanged() {
        data = new Data(agents, stageActivities, settings);
        fillTable();
    }

    private void fillTable() {
        DefaultTableModel model = (DefaultTableModel) table.getModel();

        model.setRowCount(data.chains.size());
        model.setColumnIdentifiers(new String[] { "Activity Chain", "Occurrences", "Share (%)" });

        int total = 0;
        for (Data.ActivityChain chain : data.chains) {
            total += chain.count;
        }

        int row = 0;
        for (Data.ActivityChain chain : data.chains) {
            model.setValueAt(chain.getChainAsString(), row, 0);
            model.setValueAt(chain.count, row, 1);
            // Share in percent with three decimals, truncated: count 1 of total 3 gives 100000 / 3
            // = 33333, then 33.333. The long cast keeps count * 100000 from overflowing int. With
            // no chains the loop never runs, so it never divides by a zero total.
            model.setValueAt(((long) chain.count) * 100000 / total / 1000., row, 2);
            ++row;
        }
    }
}
