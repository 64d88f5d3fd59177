/*
 * Opens a facilities statistics window on demand, creating it once per action and reusing it, and
 * disposes of it when the action is disposed.
 */
package com.welrania.via.layers.facilities.stats.stats;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StatsAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;
    private final FacilitiesLayerImpl layer;
    StatsWindow window = null;

    public StatsAction(final FacilitiesLayerImpl layer)
    {
        super("Statistics…");
        this.layer = layer;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The window is built and centred only on first use; later calls show that same window
        // again, with the figures it computed when it was built.
        if (window == null)
        {
            window = new StatsWindow(layer);
            SwingUtils.centerFrameOnScreen(window);
        }
        window.setVisible(true);
    }

    public void dispose()
    {
        if (window != null)
        {
            window.dispose();
        }
    }
}
