/*
 * Stands in for a dataset while that dataset loads on a background thread, showing a busy spinner
 * and an optional percentage label as its settings panel. Name, description and property listeners
 * are passed through to the delegate. When load finishes, each registered Substitutor is told to
 * swap this placeholder for the loaded delegate, or for null if loading threw. The substitutor
 * list doubles as the lock that orders the loaded flag against new registrations.
 */
package com.welrania.via.data;

import com.welrania.utils.data.FilePositionObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.gui.JExplanationDialog;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * A dataset that is a replacement for a dataset that is currently loaded in the
 * background.
 */
public class PlaceholderDataset implements Dataset {

    private static final Logger log = LogManager.getLogger(PlaceholderDataset.class);

    private final Dataset delegate;
    private final JPanel panel;
    /**
     * Also the monitor shared by load and addSubstitutor; copy-on-write lets the notify loops
     * iterate while other threads add.
     */
    private final List<Substitutor> substitutors = new CopyOnWriteArrayList<>();
    /**
     * Becomes true only after the delegate loaded without an exception; a failed load leaves it
     * false.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    public PlaceholderDataset(Dataset delegate) {
        this(delegate, null);
    }

    public PlaceholderDataset(Dataset delegate, final FilePositionReporter reporter) {
        this.delegate = delegate;
        panel = new JPanel();
        JXBusyLabel busyL = new JXBusyLabel(new Dimension(16, 16));
        panel.add(busyL);
        final JLabel infoLabel = new JLabel("");
        panel.add(infoLabel);
        if (reporter != null) {
            reporter.addObserver(new FilePositionObserver() {
                @Override
                public void filePosition(long position, long fileLength, boolean isOpen) {
                    if (isOpen) {
                        // Rounds to one decimal place: position 123 of length 1000 gives
                        // 123/1000*1000 = 123, rounded 123, divided by 10.0 gives "12.3%".
                        infoLabel.setText((int) Math.round(((double) position) / fileLength * 1000) / 10.0 + "%");
                    } else {
                        infoLabel.setText("");
                    }
                }
            });
        }
        busyL.setBusy(true);
    }

    public Dataset getDelegate() {
        return delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Class<? extends Dataset> getCharacteristicClass() {
        // Reports the placeholder type rather than the delegate's, so callers can tell a
        // not-yet-loaded dataset apart.
        return PlaceholderDataset.class;
    }

    @Override
    public void load() {
        ViaBackgroundWorker.runIndependentInBackground(new Runnable() {

            @Override
            public String toString() {
                return "Loading " + delegate.getClass().getCanonicalName();
            }

            @Override
            public void run() {
                try {
                    delegate.load();
                    // Setting the flag under the same lock addSubstitutor uses means a concurrent
                    // registration either lands in the list before the loop below or sees true and
                    // calls itself.
                    synchronized (substitutors) {
                        loaded.set(true);
                    }
                    for (Substitutor s : substitutors) {
                        s.substitutePlaceholder(PlaceholderDataset.this, delegate);
                    }
                } catch (Exception e) {
                    log.error("Exception loading data for " + delegate.getClass().getCanonicalName(), e);
                    JExplanationDialog.show(null, "Loading data", "The data could not be loaded!",
                            "Error-Message: " + e.getMessage() + " (" + e.getClass().getName() + ")", "OK", null, null);
                    // Substitutors receive null here so they can drop the placeholder; loaded
                    // stays false.
                    for (Substitutor s : substitutors) {
                        s.substitutePlaceholder(PlaceholderDataset.this, null);
                    }
                }
            }
        });
    }

    @Override
    public void remove() {
    }

    /**
     * Loads the delegate synchronously. CAUTION: must run in background, as it
     * is actually blocking.
     */
    public void loadAndWait() {
        // Unlike load, this neither sets loaded nor calls any substitutor.
        delegate.load();
    }

    @Override
    public JPanel getSettingsPanel() {
        return panel;
    }

    @Override
    public ScriptDataset getScriptingDataset(ScriptContext context) {
        // Wraps the placeholder itself, not the delegate.
        return new ScriptDataset(this, context);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        delegate.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        delegate.removePropertyChangeListener(listener);
    }

    @Override
    public DataWriter getDataWriter() {
        return null;
    }

    @Override
    public DataReader getDataReader(long writerVersion) {
        return null;
    }

    public void addSubstitutor(Substitutor s) {
        // A substitutor added after a successful load is called immediately with the delegate. One
        // added after a failed load is queued and never called. One added just as loading finishes
        // is either in the list before the loop starts or called here, exactly once.
        boolean done;
        synchronized (substitutors) {
            done = loaded.get();
            if (!done) {
                substitutors.add(s);
            }
        }
        if (done) {
            s.substitutePlaceholder(this, delegate);
        }
    }

    public static interface Substitutor {

        public void substitutePlaceholder(PlaceholderDataset placeholder, Dataset targetDataset);
    }
}
