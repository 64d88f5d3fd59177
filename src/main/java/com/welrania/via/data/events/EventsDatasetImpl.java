/*
 * An events dataset reads its file on a background worker and passes each event to the registered
 * handlers, optionally limited to a time window set in a settings panel. load() snapshots and
 * clears the pending eventHandlers, then calls load(List), which reads the window fields and
 * starts an EventsLoader. The loader registers the handlers, sends a FirstEvent, streams the file,
 * and finally sends a FinalEvent and recalculates the model extent. The settings panel is built in
 * the constructor, and load(List) relies on the fields it creates.
 */
package com.welrania.via.data.events;

import com.welrania.mistam.events.EventHandler;
import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.FastMatsimEventsReader;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.TimeEventFilter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Time;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventsDatasetImpl extends EventsDataset {

    private static final Logger log = LogManager.getLogger(EventsDatasetImpl.class);

    private final JPanel settingsPanel;

    /**
     * These fields stay null until buildSettingsPanel runs in the constructor.
     */
    private JCheckBox timeLimitCheckbox = null;
    private JTextField startTime = null;
    private JTextField endTime = null;

    public EventsDatasetImpl(String filename, ViaModel model) {
        super(filename, model);

        settingsPanel = buildSettingsPanel();
    }

    @Override
    public void load() {
        if (!eventHandlers.isEmpty()) {
            // The pending handlers are copied before the shared list is cleared, so the loader
            // keeps its own list and a second load() call with nothing pending does nothing.
            List<EventHandler> handlers = new ArrayList<>(eventHandlers);
            eventHandlers.clear();
            load(handlers);
        }
    }

    @Override
    public void load(List<EventHandler> handlers) {
        // The infinities mean no bound. A bound is replaced only when the checkbox is on and its
        // field no longer holds the placeholder. For example, a start of "08:00:00" with the end
        // left as "hh:mm:ss" parses the start and keeps the end at positive infinity.
        double startTime = Double.NEGATIVE_INFINITY;
        double endTime = Double.POSITIVE_INFINITY;

        if (timeLimitCheckbox.isSelected()) {
            String txt = this.startTime.getText();
            // Only the exact placeholder text counts as no bound. Any other text, including an
            // empty field, goes to Time.parseTime.
            if (!txt.equals("hh:mm:ss")) {
                startTime = Time.parseTime(txt);
            }
            txt = this.endTime.getText();
            if (!txt.equals("hh:mm:ss")) {
                endTime = Time.parseTime(txt);
            }
        }

        ViaBackgroundWorker.runInBackground(new EventsLoader(handlers, filename, model, startTime, endTime));
    }

    private static class EventsLoader implements Runnable {

        private final EventsDistributor eventsManager;
        private final List<EventHandler> eventHandlers;
        private final String filename;
        private final ViaModel model;
        private final ProgressObserver observer = new ProgressObserver();

        public EventsLoader(List<EventHandler> eventHandlers, String filename,
                            ViaModel model,
                            double startTime, double endTime) {
            this.eventHandlers = eventHandlers;
            this.filename = filename;
            this.model = model;

            eventsManager = new EventsDistributorImpl();
            // The filter is added only when at least one bound was set, so an unlimited load
            // passes every event through unfiltered.
            if (startTime != Double.NEGATIVE_INFINITY ||
                    endTime != Double.POSITIVE_INFINITY) {
                eventsManager.addFilter(new TimeEventFilter(startTime, endTime));
            }

        }

        @Override
        public void run() {
            try {
                FilePositionReporter reporter = new FilePositionReporter(500);

                for (EventHandler handler : eventHandlers) {
                    eventsManager.addEventHandler(handler);
                }
                // The FirstEvent goes out before any event from the file, carrying the same
                // observer and reporter that the reader uses.
                eventsManager.handleEvent(new FirstEvent(observer, reporter));
                FastMatsimEventsReader reader;
                try {
                    reader = new FastMatsimEventsReader();
                    reader.setProgressObserver(observer);
                    reader.streamEventsFromFile(filename, eventsManager, reporter);
                    long unparseableEventsCount = reader.getNumberOfUnparseableEvents();
                    // Unparseable events do not abort the read. Once the stream has finished, any
                    // count above zero produces a single error dialog.
                    if (unparseableEventsCount > 0) {
                        JOptionPane.showMessageDialog(null,
                                "Some events could not be parsed (see logfile for details).",
                                "Parsing Events Data", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (UncheckedIOException e) {
                    log.error(e);
                }
            } catch (Exception e) {
                log.error("Uncaught exception during parsing of events.", e);
                JOptionPane.showMessageDialog(null, "There was an error while parsing the events data.", "Parsing Events Data", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Because this runs in finally, handlers receive the FinalEvent and the extent is
                // recalculated even after a failed read.
                eventsManager.handleEvent(new FinalEvent());
                model.recalcExtent();
            }
        }

    }


    private JPanel buildSettingsPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(null);
        panel.setLayout(new GridBagLayout());

        timeLimitCheckbox = new JCheckBox("Time Limitation", false);
        startTime = new JTextField("hh:mm:ss", 9);
        endTime = new JTextField("hh:mm:ss", 9);

        // The listener keeps both text fields enabled exactly when the checkbox is selected. Since
        // the checkbox starts unchecked, the fields are also disabled below.
        timeLimitCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean active = timeLimitCheckbox.isSelected();
                startTime.setEnabled(active);
                endTime.setEnabled(active);
            }
        });
        startTime.setEnabled(false);
        endTime.setEnabled(false);

        GridBagConstraints c = new GridBagConstraints();
        // The checkbox spans both grid columns, above the label-and-field rows.
        c.gridwidth = 2;
        panel.add(timeLimitCheckbox, c);

        c = new GridBagConstraints();
        c.gridy = 1;
        panel.add(new JLabel("From: "), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        panel.add(startTime, c);

        c = new GridBagConstraints();
        c.gridy = 2;
        panel.add(new JLabel("To: "), c);

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;
        panel.add(endTime, c);

        return panel;
    }

    public JPanel getSettingsPanel() {
        return settingsPanel;
    }
}
