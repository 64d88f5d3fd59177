/*
 * Builds a small Swing panel with two stacked inputs: a search field whose text becomes an Id for
 * a stop query, and an auto-suggest selector for transit lines. Each action calls the shared
 * TransitQuery and adds any non-null result to the model's query results. A chosen line runs a
 * line query, while typed free text runs a line-route query by id. The selector's items are built
 * from the query's schedule on a background thread and then installed on the Swing event queue.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.AutoSuggest;
import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXSearchField;

/**
 * Settings panel to input details about the TransitQuery.
 */
class SettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final TransitQuery query;
    /**
     * Starts empty and is filled later, asynchronously, by updateLineSelector.
     */
    private AutoSuggest lineSelector;

    public SettingsPanel(TransitQuery query, final ViaModel model) {
        this.query = query;


        JXSearchField stopField = new JXSearchField("Stop (Id or Name)");
        stopField.setColumns(10);

        lineSelector = new AutoSuggest();


        GroupLayout groupLayout = new GroupLayout(this);
        // Horizontally, both components share one column between container gaps, with a preferred
        // width of 100 and no upper limit, so they stretch with the panel.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(lineSelector, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                        .addComponent(stopField, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                                .addContainerGap()));

        // Vertically, the stop field sits above the line selector, both at preferred height, with
        // a gap only below them.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(stopField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lineSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap()));
        setLayout(groupLayout);


        ActionListener queryAction = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The raw field text goes straight into Id.create without trimming, and a null
                // result means nothing is added.
                QueryResult res = SettingsPanel.this.query.doStopQuery(Id.create(stopField.getText()));
                if (res != null) {
                    model.queryResults().addQueryResult(res);
                }
            }
        };
        stopField.addActionListener(queryAction);


        ActionListener lineAction = new ActionListener() {

            // These two fields live in the listener instance, so they persist between events and
            // let repeated events be suppressed.
            long lastQueryTime = 0;
            String lastQuery = "";

            @Override
            public void actionPerformed(ActionEvent e) {
                Object selected = lineSelector.getSelectedItem();
                // A wrapper means a line was picked from the list; anything else is treated as
                // free text typed into the selector.
                if (selected instanceof TransitLineWrapper) {
                    TransitLine line = ((TransitLineWrapper) selected).getTransitLine();
                    QueryResult res = SettingsPanel.this.query.doLineQuery(line);
                    if (res != null) {
                        model.queryResults().addQueryResult(res);
                    }
                } else {
                    String query = lineSelector.getText();
                    long time = System.currentTimeMillis();

                    // Identical text within 1000 ms is ignored. For example, "12" at 5000 runs,
                    // "12" at 5400 is skipped without updating the time, and "12" at 6100 runs
                    // because 6100 - 5000 = 1100.
                    if (lastQuery.equals(query) && time - lastQueryTime < 1000) {
                        // Don't trigger too often on the same event
                    } else {
                        lastQuery = query;
                        lastQueryTime = time;
                        // Empty text is still recorded as the last query but triggers no query.
                        if (!query.isEmpty()) {
                            QueryResult res = SettingsPanel.this.query.doLineRouteQuery(Id.create(query));
                            if (res != null) {
                                model.queryResults().addQueryResult(res);
                            }
                        }
                    }
                }
            }
        };
        lineSelector.addActionListener(lineAction);


        // Runs in the constructor, after query is assigned, because it reads the schedule from it.
        updateLineSelector();
    }


    private void updateLineSelector() {
        TransitSchedule schedule = query.getSchedule();
        // Without a schedule the selector is left as it is.
        if (schedule == null) {
            return;
        }

        // The array is sized from the line count before the thread starts and is then filled by
        // index inside it.
        final TransitLineWrapper[] lines = new TransitLineWrapper[schedule.getNumberOfTransitLines()];

        // Generate the list of TLs in a separate thread to keep the GUI interactive.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                int i = 0;
                for (TransitLine line : query.getSchedule().getTransitLines()) {
                    lines[i++] = new TransitLineWrapper(line);
                }
                // Sorts ascending by line Id using its compareTo, so the list order follows the
                // ids.
                Arrays.sort(lines, new Comparator<TransitLineWrapper>() {

                    @Override
                    public int compare(TransitLineWrapper o1, TransitLineWrapper o2) {
                        return o1.tl.getId().compareTo(o2.tl.getId());
                    }
                });

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // This part updates the GUI and must be done on
                        // the Swing/AWT event queue.
                        lineSelector.removeAllItems();
                        for (TransitLineWrapper w : lines) {
                            lineSelector.addItem(w);
                        }
                        lineSelector.setEnabled(true);
                        // With no lines, a placeholder string is shown and the selector is
                        // disabled so it cannot be chosen.
                        if (lineSelector.getItemCount() == 0) {
                            lineSelector.addItem("No Lines available");
                            lineSelector.setEnabled(false);
                        }
                    }
                });
            }
        };
        (new Thread(r, "initTransitQuery")).start();
    }



    /**
     * Gives the selector the line id as display text and lets the listener tell list picks apart
     * from typed text.
     */
    private static class TransitLineWrapper {
        private final TransitLine tl;

        TransitLineWrapper(TransitLine tl) {
            this.tl = tl;
        }

        @Override
        public String toString() {
            return tl.getId().toString();
        }

        public TransitLine getTransitLine() {
            return tl;
        }
    }

}
