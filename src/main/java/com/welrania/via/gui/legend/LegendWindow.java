package com.welrania.via.gui.legend;

import com.welrania.via.ViaModel;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.legend.ViaLegendListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/**
 * The legend window will show a legend describing the used colors in the map, if applicable.
 * It is the single point of access for dealing with this legend window.
 */
public class LegendWindow {

    /**
     * Key under which the window position and size are saved and restored.
     */
    private static String WINDOW_KEY = "via:legend";

    private final Palette window;

    private final Listener listener;

    private final ViaModel model;


    /**
     * Creates the legend window. Afterwards it is possible to use {@link #show()},
     * {@link #hide()} and {@link #setVisible(boolean)}.
     * @param owner The owning JFrame.
     * @param model The model.
     */
    public LegendWindow(JFrame owner, ViaModel model) {
        this.model = model;
        this.window = new Palette(owner);
        // Persists the state on every move or resize, so show() can restore the last position.
        this.window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                WindowPosition.saveWindowState(WINDOW_KEY, window);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                WindowPosition.saveWindowState(WINDOW_KEY, window);
            }
        });

        this.listener = new Listener(window, this.model);
        // Keeps the palette in sync whenever the model's legend changes.
        this.model.getLegend().addListener(this.listener);

        // Fills the palette now, so it is not empty before the first change notification.
        window.updateLegend(model);
    }


    /**
     * Adds a WindowListener to the legend window.
     *
     * @param listener The listener for the window.
     */
    public void addWindowListener(WindowListener listener) {
        window.addWindowListener(listener);
    }


    /**
     * Shows the legend window.
     */
    public void show() {
        // Restores the saved position before showing, so the window does not first appear at its
        // default place.
        WindowPosition.loadWindowState(WINDOW_KEY, window);
        window.setVisible(true);
    }


    /**
     * Hides the legend window.
     */
    public void hide() {
        window.setVisible(false);
    }


    /**
     * @return TRUE if the window is visible, FALSE otherwise.
     */
    public boolean isVisible() {
        return window.isVisible();
    }


    /**
     * Changes the visibility of the legend window.
     * @param visible TRUE shows the window, FALSE hides the window.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            show();
        } else {
            hide();
        }
    }


    /**
     * Static, holding only the palette and model it needs, so it refreshes the palette without
     * referring to the LegendWindow.
     */
    private static class Listener implements ViaLegendListener {

        private final Palette palette;

        private final ViaModel model;

        public Listener(Palette palette, ViaModel model) {
            this.palette = palette;
            this.model = model;
        }


        @Override
        public void notifyLegendChanged() {
            palette.updateLegend(model);
        }
    }
}
