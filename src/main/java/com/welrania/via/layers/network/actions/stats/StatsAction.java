/*
 * Gives a network layer a "Statistics…" action that opens a statistics window for that layer. The
 * first call to actionPerformed builds and centres the window, and later calls only show that same
 * window again. Because the window fills in its figures when it is built, it keeps showing those
 * first values. dispose releases the window if one was ever created.
 */
package com.welrania.via.layers.network.actions.stats;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StatsAction extends AbstractAction {


    private static final long serialVersionUID = 1L;
    private final NetworkLayerImpl layer;

    public StatsAction(NetworkLayerImpl layer) {
        super("Statistics…");
        this.layer = layer;

    }

    StatsWindow window = null;

    public void actionPerformed(ActionEvent e) {

        if (window == null) {
            window = new StatsWindow(layer);
            SwingUtils.centerFrameOnScreen(window);
        }

        window.setVisible(true);

    }

    public void dispose() {
        if (this.window != null) {
            window.dispose();
        }
    }
}
