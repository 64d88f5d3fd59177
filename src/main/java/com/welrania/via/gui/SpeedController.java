/*
 * Maps slider positions -50 to 50 onto time increments through a piecewise scale. It writes the
 * increment to the time model when the slider moves and moves the slider back when the model
 * reports a new increment. ignoreSliderChange is set around that programmatic move, so the
 * listener does not write the rounded slider value back into the model. forward, backward and stop
 * change the slider through setValue and so reach the model through the same listener.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaTimeModel;
import com.welrania.via.ViaTimeModelImpl;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * Slider controlling the playback speed (time increment) of the time model.
 * 
 */
public class SpeedController extends JPanel {
    private static final long serialVersionUID = 1L;
    private final ViaTimeModel model;
    private final JSlider speedSlider;
    /**
     * True only while the model-driven slider update runs; it keeps that update from echoing back
     * as a new increment.
     */
    private boolean ignoreSliderChange = false;
    private final NavigableSet<Integer> steps;
    private final float[] speeds;

    public SpeedController(final ViaModel model, final int width, final int height) {
        super();
        setLayout(new GridBagLayout());
        setBorder(null);

        this.model = model.timeModel();

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The ends are labelled ±150 and the ±20 positions ±2, matching the increments
        // getTimeStepSize gives there.
        speedSlider = new JSlider(-50, 50, 0);
        speedSlider.setPaintLabels(true);
        speedSlider.setPaintTicks(true);

        Dictionary<Integer, JComponent> speedLabels = new Hashtable<Integer, JComponent>();
        speedLabels.put(0, new JLabel("0"));
        speedLabels.put(-20, new JLabel("-2"));
        speedLabels.put(20, new JLabel("+2"));
        speedLabels.put(-50, new JLabel("-150"));
        speedLabels.put(50, new JLabel("+150"));
        speedSlider.setLabelTable(speedLabels);

        speedSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (!ignoreSliderChange) {
                    int newValue = ((JSlider) e.getSource()).getValue();
                    float stepSize = getTimeStepSize(newValue);
                    SpeedController.this.model.setTimeIncrement(stepSize);
                }
            }
        });

        speedSlider.setMajorTickSpacing(10);

        this.add(speedSlider, c);

        Font f = UIManager.getFont("ToolTip.font");
        SwingUtils.setFontForJSlider(f, speedSlider);

        setPreferredSize(new Dimension(width, height));

        // speeds[k] is the increment for slider value k - 50. It rises steadily from -150 through
        // 0 to 150, which lets getSliderValue scan it front to back.
        speeds = new float[101];
        for (int i = -50; i <= 50; i++) {
            speeds[i + 50] = getTimeStepSize(i);
        }
        // The positions forward and backward jump between; they are spaced more tightly toward the
        // ends where each position covers a larger increment.
        steps = new TreeSet<Integer>();
        steps.add(0);
        steps.add(-10);
        steps.add(10);
        steps.add(-20);
        steps.add(20);
        steps.add(-28);
        steps.add(28);
        steps.add(-33);
        steps.add(33);
        steps.add(-38);
        steps.add(38);
        steps.add(-41);
        steps.add(41);
        steps.add(-44);
        steps.add(44);
        steps.add(-47);
        steps.add(47);
        steps.add(-50);
        steps.add(50);

        // Keeps the slider in step with increments set elsewhere, such as by another control.
        model.registry().register(new ViaTimeModelImpl.TimeIncrementChangeListener() {
            @Override
            public void timeIncrementChanged(ViaTimeModelImpl.TimeIncrementChangeEvent event) {
                ignoreSliderChange = true;
                int sliderValue = getSliderValue(event.newIncrement);
                speedSlider.setValue(sliderValue);
                ignoreSliderChange = false;
            }
        });
    }

    /**
     * Piecewise, with the sign taken from the slider value and the size from its magnitude v. For
     * example, 5 gives 0.5, 25 gives 7, 35 gives 10 + 7 * 2 = 24, 45 gives 30 + 7 * 10 = 100, -45
     * gives -100 and 50 gives 150.
     */
    static float getTimeStepSize(final int sliderValue) {
        if (sliderValue == 0)
            return 0;

        float s = 1;
        if (sliderValue < 0)
            s = -1;
        int v = Math.abs(sliderValue);

        if (v < 20) {
            // between 0.1 and 1.9 seconds per second
            return s * (v / 10.0f);
        }

        // between 2 and 30 seconds per second
        if (v < 29) {
            // v from 20 to 28 gives 2 through 10 in steps of 1.
            return s * (v - 18);
        }
        if (v < 39) {
            // v from 29 to 38 gives 12 through 30 in steps of 2.
            return s * (10 + (v - 28) * 2);
        }

        // between 40 and 150 seconds per second
        return s * (30 + (v - 38) * 10);
    }

    /**
     * Returns the first slider value whose increment is at least timeIncrement, so values between
     * positions round up. For example, 3.5 falls between 3 at 21 and 4 at 22 and yields 22.
     * Anything above 150 runs past the table and returns 51.
     */
    int getSliderValue(final float timeIncrement) {
        int i = -50;
        for (float speed : speeds) {
            if (timeIncrement <= speed)
                return i;
            i++;
        }
        return i;

    }

    public void stop() {
        speedSlider.setValue(0);
    }

    public void forward() {
        // Moves to the next step strictly above the current value; for example, from 25 forward
        // gives 28 and backward gives 20. At the end it stays at 50 or -50.
        Integer i = steps.ceiling(speedSlider.getValue() + 1);
        if (i == null)
            i = steps.last();
        speedSlider.setValue(i);
    }

    public void backward() {
        Integer i = steps.floor(speedSlider.getValue() - 1);
        if (i == null)
            i = steps.first();
        speedSlider.setValue(i);
    }
}
