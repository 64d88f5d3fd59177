/*
 * Wraps a dataset for scripts and hides whether it is still a placeholder. For a placeholder, a
 * substitutor swaps in the real dataset and then releases a one-shot latch. Any other dataset
 * releases the latch at once. getDataset waits on that latch, while getName, setName and help act
 * on whichever dataset is current at that moment.
 */
package com.welrania.via.scripting;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.PlaceholderDataset;

import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptDataset {

    private static final Logger log = LogManager.getLogger(ScriptDataset.class);
    
    private Dataset dataset;
    private final ScriptContext context;
    private CountDownLatch loadNotifier = new CountDownLatch(1);

    public ScriptDataset(final Dataset dataset, final ScriptContext context) {
        this.dataset = dataset;
        this.context = context;
        if (this.dataset instanceof PlaceholderDataset) {
            ((PlaceholderDataset) this.dataset).addSubstitutor(new PlaceholderDataset.Substitutor() {

                @Override
                public void substitutePlaceholder(final PlaceholderDataset placeholder, final Dataset realDataSet) {
                    // let everybody know that the dataset is ready to use
                    ScriptDataset.this.dataset = realDataSet;
                    // Counted down only after the field is replaced, so a thread released from
                    // await sees the real dataset.
                    ScriptDataset.this.loadNotifier.countDown();
                }
            });
        } else {
            // the dataset is immediately available
            this.loadNotifier.countDown();
        }
    }

    public final String getName() {
        return this.dataset.getName();
    }

    public final void setName(final String name) {
        this.dataset.setName(name);
    }

    final Dataset getDataset() {
        // If the wait is interrupted, it is abandoned after logging, and the current dataset is
        // returned, which may still be the placeholder.
        if (this.loadNotifier.getCount() > 0) {
            try {
                this.loadNotifier.await();
            } catch (InterruptedException e) {
                log.error("got interrupted.", e);
            }
        }
        return this.dataset;
    }

    public void help() {
        this.context.out.writeln(this.dataset.getDescription());
        this.context.out.writeln(this.dataset.getClass().getName());
        this.context.out.writeln("Available properties:");
        this.context.out.writeln(" - name");
    }

}
