/*
 * Swing window that runs a stuck-agents analysis on one loaded events dataset and shows the
 * outcome. The user picks a dataset in the chooser and presses the button. runAnalysis then starts
 * an AnalysisRunner thread, which streams the dataset's file through a StuckAgentsAnalyzer and
 * moves the progress bar as the file is read. When reading ends, a ResultPanel built from the
 * analyzer's Result replaces the text card. The chooser is rebuilt from the model's data manager
 * whenever the model's registry reports a data source change. The worker thread and the Swing
 * thread share the component fields, and the worker hands most UI updates to the Swing thread
 * through invokeLater. formatResult turns a Result into fixed-width plain-text tables.
 */
package com.welrania.via.analysis.stuckagents;

import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.DatasourceChangeListener;
import com.welrania.via.data.EventsDataset;

import java.awt.CardLayout;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

class StuckAgentsAnalysisWindow extends JFrame {
    /**
     * Supplies the dataset list, the datasource registry and the model passed to each ResultPanel.
     */
    private final ViaModel model;
    private JComboBox<EventsDataset> eventsChooser;
    private JButton runButton;
    private JProgressBar progressBar;
    private JTextArea output;
    private JScrollPane outputScrollPane;
    private JScrollPane resultScrollPane;
    /**
     * Card container: "TEXT" holds the status text area, and "RESULT" holds the scrollable
     * ResultPanel added after each finished run.
     */
    private JPanel outputPane;
    private CardLayout outputLayout;
    private ResultPanel resultPanel;

    public StuckAgentsAnalysisWindow(ViaModel via) throws HeadlessException {
        super();
        this.model = via;

        setTitle("Stuck Agents Analysis");

        /**
         * Events chooser stuff
         */
        eventsChooser = new JComboBox<>();
        runButton = new JButton("Start Analysis");
        // The bar runs from 0 to 10000 so that file progress can be shown in hundredths of a
        // percent.
        progressBar = new JProgressBar(0, 10000);
        output = new JTextArea();
        output.setWrapStyleWord(true);
        output.setTabSize(4);
        output.setEditable(false);
        outputScrollPane = new JScrollPane(output);

        // The window opens on the text card; a result card exists only after a run completes.
        outputLayout = new CardLayout();
        outputPane = new JPanel(outputLayout);
        outputPane.add(outputScrollPane, "TEXT");
        outputLayout.show(outputPane, "TEXT");

        // Horizontally, the chooser is at least 150 pixels wide and takes the spare width next to
        // the button, and the output pane starts at 500 pixels wide and never shrinks below 400.
        GroupLayout layout = new GroupLayout(getContentPane());
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(eventsChooser, 150, -1, Short.MAX_VALUE)
                                .addComponent(runButton, GroupLayout.DEFAULT_SIZE, -1, GroupLayout.DEFAULT_SIZE))
                        .addComponent(progressBar)
                        .addComponent(outputPane, 400, 500, Short.MAX_VALUE))
                .addContainerGap());
        // Vertically, the chooser and button share one row centred on each other, and the output
        // pane is at least 300 pixels tall and takes all the spare height.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(eventsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(runButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(outputPane, 300, -1, Short.MAX_VALUE)
                .addContainerGap());
        getContentPane().setLayout(layout);
        pack();

        // Listeners are wired only after pack(), so the layout is complete before reloadDatasets
        // fills the chooser.
        setupComponents();
    }

    private void setupComponents() {
        runButton.addActionListener(e -> runAnalysis());

        /* dataset chooser setup */
        eventsChooser.setRenderer(new NameListCellRenderer(item -> ((EventsDataset) item).getName()));
        // Fills the chooser once at start-up; later changes arrive through the listener below.
        reloadDatasets();
        DatasourceChangeListener listener = e -> SwingUtilities.invokeLater(this::reloadDatasets);
        // Data sources change on loader threads, so the chooser is rebuilt on the Swing thread. The
        // listener stays registered with the model's registry even after this window is
        // closed.
        model.registry().register(listener);

        SwingUtils.addCloseMenu(this);
    }

    private void reloadDatasets() {
        // The previous selection is kept across the rebuild if the same dataset object is still
        // loaded. It is matched by identity, not equals.
        Object selected = eventsChooser.getSelectedItem();
        eventsChooser.removeAllItems();

        boolean foundSelected = false;
        List<EventsDataset> eventsDatasets = model.getDataManager().getAllDataSetsForClass(EventsDataset.class);
        for (EventsDataset ds : eventsDatasets) {
            eventsChooser.addItem(ds);
            if (selected == ds) {
                eventsChooser.setSelectedItem(ds);
                foundSelected = true;
            }
        }
        // If the previous dataset is gone, the first entry is selected. With no events datasets
        // the chooser stays empty, and AnalysisRunner then reads a null selection.
        if (!foundSelected && eventsChooser.getItemCount() > 0) {
            eventsChooser.setSelectedIndex(0);
        }

    }

    private void runAnalysis() {
        // Switches back to the text card so the status message is visible even when a result from
        // an earlier run is showing.
        outputLayout.show(outputPane, "TEXT");
        output.setText("Analyzing Events…");
        // The button stays disabled until the worker re-enables it, so only one analysis runs from
        // this window at a time.
        runButton.setEnabled(false);

        // The file is read on a plain background thread, so the Swing thread stays free to repaint
        // the progress bar.
        new Thread(new AnalysisRunner()).start();
    }

    /**
     * Runs off the Swing thread. It connects the analyzer to an events distributor, streams the
     * file, and posts every result and progress change back to the Swing thread.
     */
    private class AnalysisRunner implements Runnable {
        @Override
        public void run() {
            // The selection is read on the worker thread, just after the button press that started
            // it.
            EventsDataset ds = (EventsDataset) eventsChooser.getSelectedItem();
            if (ds == null) {
                // The run button was disabled in runAnalysis; it is enabled again, so the analysis
                // can be started once an events file is chosen.
                output.setText("Please select an Events file");
                SwingUtilities.invokeLater(() -> runButton.setEnabled(true));
                return;
            }

            // The analyzer receives events only as a handler registered on this distributor, which
            // the reader feeds.
            StuckAgentsAnalyzer analysis = new StuckAgentsAnalyzer();
            EventsDistributor events = new EventsDistributorImpl();
            events.addEventHandler(analysis);
            FilePositionReporter fpr = new FilePositionReporter(1000L);
            // Progress is mapped onto the 0..10000 bar range in long arithmetic, so large files do
            // not overflow int. For example, position 250 000 of a 1 000 000 byte file gives 10000
            // * 250000 / 1000000 = 2500, a quarter of the bar. Updates arrive only while the file
            // is open.
            fpr.addObserver((position, fileLength, isOpen) -> SwingUtilities.invokeLater(() -> {
                if (isOpen) {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue((int) ((10000L * position) / fileLength));
                }
            }));

            try {
                // Blocks until the whole file has been streamed, so the analyzer has seen every
                // event before getResult is called.
                new MatsimEventsReader().streamEventsFromFile(ds.getFilename(), events, fpr);
                SwingUtilities.invokeLater(() -> {
                    // After reading ends, the bar switches to indeterminate mode while getResult
                    // runs, because that step has no measurable progress.
                    progressBar.setIndeterminate(true);
                    output.setText("Preparing the data…");
                });
                StuckAgentsAnalyzer.Result result = analysis.getResult();

                SwingUtilities.invokeLater(() -> {
                    // The panel is built on the Swing thread. Its card is added under the same
                    // "RESULT" name on every run and is then shown.
                    resultPanel = new ResultPanel(model, result);
                    resultScrollPane = new JScrollPane(resultPanel);
                    resultScrollPane.getVerticalScrollBar().setUnitIncrement(8);
                    outputPane.add(resultScrollPane, "RESULT");
                    outputLayout.show(outputPane, "RESULT");
                });
            } finally {
                SwingUtilities.invokeLater(() -> {
                    runButton.setEnabled(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(progressBar.getMaximum());
                });
            }
        }
    }

    /**
     * Builds the report in the order totals, per mode, per hour, per link, then transit passenger
     * breakdowns. Numbers are right-aligned in 8-character columns, and labels are left-aligned in
     * 20 characters (8 characters in the hourly tables).
     */
    private String formatResult(StuckAgentsAnalyzer.Result result) {
        StringBuilder data = new StringBuilder(32 * 1024);
        data.append("Total persons:  ");
        data.append(String.format("%1$8d", result.personCount));
        data.append('\n');
        data.append("Total vehicles: ");
        data.append(String.format("%1$8d", result.vehicleCount));
        data.append('\n');
        data.append("Stuck persons:  ");
        data.append(String.format("%1$8d", result.stuckPersonCount));
        data.append('\n');
        data.append('\n');

        data.append("PER TRANSPORT MODE\n");
        data.append("==================\n");
        data.append('\n');
        // Sums the listed mode counts for the Total row, so that row equals the sum of the rows
        // printed above it.
        int sum = 0;
        for (Map.Entry<String,Integer> e: result.modeCounts.entrySet()) {
            data.append(String.format("%1$-20s", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            sum += e.getValue();
        }
        data.append('\n');
        data.append(String.format("%1$-20s", "Total"));
        data.append(String.format("%1$8d", sum));
        data.append('\n');
        data.append('\n');

        data.append("PER HOUR\n");
        data.append("========\n");
        data.append('\n');
        sum = 0;
        // Hours appear in the iteration order of result.timeCounts, and each table's Total is
        // summed from its own entries.
        for (Map.Entry<Integer,Integer> e: result.timeCounts.entrySet()) {
            data.append(String.format("%1$-8d", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            sum += e.getValue();
        }
        data.append('\n');
        data.append(String.format("%1$-8s", "Total"));
        data.append(String.format("%1$8d", sum));
        data.append('\n');

        // The per-link columns follow the iteration order of modeCounts' keys, so the header and
        // every row use the same mode order.
        String[] modes = result.modeCounts.keySet().toArray(new String[0]);
        data.append('\n');
        data.append("PER LINK\n");
        data.append("========\n");
        data.append('\n');
        data.append(String.format("%-20s", "linkId"));
        data.append(String.format("%8s", "total"));
        for (String mode : modes) {
            data.append(String.format("%8s", mode));
        }
        data.append('\n');
        List<Map.Entry<Id,Map<String,Integer>>> list = new ArrayList<>(result.linkCounts.entrySet());
        // Links are sorted by their "_sum" entry, highest first. That entry fills the total column
        // and is not one of the mode columns.
        list.sort((e1, e2) -> Integer.compare(e2.getValue().get("_sum"), e1.getValue().get("_sum")));
        int count = 0;
        for (Map.Entry<Id,Map<String,Integer>> e : list) {
            data.append(String.format("%1$-20s", e.getKey()));
            Map<String,Integer> modeValues = e.getValue();
            data.append(String.format("%1$8d", modeValues.get("_sum")));
            for (String mode: modes) {
                // A link with no entry for a mode prints 0 in that column.
                data.append(String.format("%1$8d", modeValues.getOrDefault(mode, 0)));
            }
            data.append('\n');
            count++;
            // count is checked after it is incremented, so the loop stops after printing the 21st
            // link. The two stop tables below use the same cap.
            if (count > 20) {
                break;
            }
        }
        data.append('\n');

        data.append("TRANSIT PASSENGERS\n");
        data.append("==================\n");
        data.append('\n');
        data.append('\n');
        data.append("Transit passengers stuck per hour: ");
        data.append('\n');
        sum = 0;
        for (Map.Entry<Integer,Integer> e: result.ptTimeCounts.entrySet()) {
            data.append(String.format("%1$-8d", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            sum += e.getValue();
        }
        data.append('\n');
        data.append(String.format("%1$-8s", "Total"));
        data.append(String.format("%1$8d", sum));
        data.append('\n');
        data.append('\n');

        data.append("Transit passengers stuck at stops: ");
        // Appended as a plain number, without the 8-character padding used elsewhere.
        data.append(result.stuckAtTransitstopCount);
        data.append('\n');

        data.append("Transit passengers stuck at stops per link:");
        data.append('\n');
        List<Map.Entry<Id, Integer>> ptList = new ArrayList<>(result.ptstopLinkCounts.entrySet());
        // Links are sorted by the number of passengers stuck at stops on them, highest first.
        ptList.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        count = 0;
        for (Map.Entry<Id, Integer> e : ptList) {
            data.append(String.format("%1$-20s", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            count++;
            if (count > 20) {
                break;
            }
        }
        data.append('\n');

        data.append("Transit passengers stuck at stops:");
        data.append('\n');
        List<Map.Entry<Id, Integer>> list2 = new ArrayList<>(result.ptStopCounts.entrySet());
        // Stops are sorted by their stuck passenger count, highest first, and are listed by stop
        // id rather than by link id.
        list2.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
        count = 0;
        for (Map.Entry<Id, Integer> e : list2) {
            data.append(String.format("%1$-20s", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            count++;
            if (count > 20) {
                break;
            }
        }
        data.append('\n');
        data.append("Transit passengers stuck at stops per hour:");
        data.append('\n');
        sum = 0;
        for (Map.Entry<Integer,Integer> e: result.ptStopTimeCounts.entrySet()) {
            data.append(String.format("%1$-8d", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            sum += e.getValue();
        }
        data.append('\n');
        data.append(String.format("%1$-8s", "Total"));
        data.append(String.format("%1$8d", sum));
        data.append('\n');
        data.append('\n');

        data.append("Transit passengers stuck at stops per hour with later connections available:");
        data.append('\n');
        sum = 0;
        // Same hourly layout as the table above, counting only passengers stuck at stops for whom
        // a later connection existed.
        for (Map.Entry<Integer,Integer> e: result.ptStopTimeCountsWithLaterConnection.entrySet()) {
            data.append(String.format("%1$-8d", e.getKey()));
            data.append(String.format("%1$8d", e.getValue()));
            data.append('\n');
            sum += e.getValue();
        }
        data.append('\n');
        data.append(String.format("%1$-8s", "Total"));
        data.append(String.format("%1$8d", sum));
        data.append('\n');
        data.append('\n');
        data.append("Transit passengers stuck at stops with later connections available: ");
        data.append(result.stuckPtPaxWithLaterConnectionCount);
        data.append('\n');
        return data.toString();
    }
}
