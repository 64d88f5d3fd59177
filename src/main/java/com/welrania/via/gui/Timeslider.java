/*
 * The slider works in whole seconds, with model times truncated to int for its bounds and value.
 * It starts from the model's extent, using 0 for an unknown bound. Extent events update minTime
 * and maxTime, custom-extent events set customMin and customMax, and both then run setRange, which
 * prefers the custom bounds, caps the span at 60 days and rebuilds ticks and labels. Time events
 * move the knob. A user move calls jumpToTime only when the value differs from the model's
 * truncated current time, so model and slider do not keep re-triggering each other.
 */
package com.welrania.via.gui;

import com.welrania.utils.data.Time;
import com.welrania.utils.registry.Registry;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaTimeModelImpl;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * Slider showing and setting the current time of the time model.
 * 
 */
public class Timeslider extends JPanel implements ViaTimeModelImpl.TimeExtentChangeListener, ViaTimeModelImpl.TimeChangeListener,
        ViaTimeModelImpl.CustomTimeExtentChangeListener {

    private static final long serialVersionUID = 1L;
    private final ViaTimeModelImpl model;
    private JSlider timeSlider = null;
    /**
     * Float copies of the model extent, used by setRange together with the custom bounds; NaN in
     * customMin or customMax means that bound is not overridden.
     */
    private float minTime = 0;
    private float maxTime = 0;
    private float customMin = Float.NaN;
    private float customMax = Float.NaN;

    public Timeslider(final ViaTimeModelImpl model, final Registry registry) {
        super();

        setLayout(new GridBagLayout());
        setBorder(null);

        this.model = model;

        // These ints shadow the fields and serve only to build the initial slider.
        int minTime = 0;
        int maxTime = 0;

        // the time extent is NaN as long as it is unknown
        if (!Float.isNaN(model.getMinTime())) {
            minTime = (int) model.getMinTime();
            this.minTime = model.getMinTime();
        }
        if (!Float.isNaN(model.getMaxTime())) {
            maxTime = (int) model.getMaxTime();
            this.maxTime = model.getMaxTime();
        }

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        timeSlider = new JSlider(minTime, maxTime, minTime);
        timeSlider.setFont(UIManager.getFont("ToolTip.font"));
        timeSlider.setPaintLabels(true);
        timeSlider.setPaintTicks(true);

        setLabels(timeSlider, model.getMinTime(), model.getMaxTime());

        timeSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                int newValue = ((JSlider) e.getSource()).getValue();
                // Skips the call when the slider already shows the model's second, which is the
                // case after timeChanged moved it.
                if (newValue != (int) Timeslider.this.model.getCurrentTime()) {
                    Timeslider.this.model.jumpToTime(newValue);
                }
            }
        });

        this.add(timeSlider, c);

        registry.register(this);
    }

    /**
     * Picks a label step in seconds and derives tick spacing and time format from it. For example,
     * a 86400 s range grows from 3600 in 1800 s increments to 12600, giving 6 labels, 1800 s minor
     * ticks and HH_MM. A 600 s range halves 3600 down to 112, giving 5 labels and HH_MM_SS.
     */
    private void setLabels(JSlider slider, float minTime, float maxTime) {
        // the hashtable to collect labels
        Dictionary<Integer, JComponent> labels = new Hashtable<Integer, JComponent>();

        if (Float.isInfinite(minTime) || Float.isInfinite(maxTime) || Float.isNaN(minTime) || Float.isNaN(maxTime))
            return;

        // Truncated to whole seconds before the label count is worked out.
        int range = (int) (maxTime - minTime);

        // for very small ranges we wont have any labels
        if (range < 4)
            return;

        // aim for 4 to 6 labels
        int stepsize = 60 * 60; // will be hour
        int cnt = range / stepsize;
        while (cnt > 6) {
            stepsize += 60 * 30; // grow in half-hour increments
            cnt = range / stepsize;
        }
        while (cnt < 4) {
            stepsize >>= 1;
            // halve until at least 4 labels fit
            cnt = range / stepsize;
        }

        // major ticks at the label spacing
        slider.setMajorTickSpacing(stepsize);
        // Minor spacing by label step: above 4 days it is 1 day, above 1 day it is 6 h, above 12 h
        // it is 3 h, above 4 h it is 1 h, above 1 h it is 30 min, otherwise 5 min.
        if (stepsize > 60 * 60 * 24 * 4)
            slider.setMinorTickSpacing(60 * 60 * 4 * 6);
        else if (stepsize > 60 * 60 * 24)
            slider.setMinorTickSpacing(60 * 60 * 6);
        else if (stepsize > 60 * 60 * 12)
            slider.setMinorTickSpacing(60 * 60 * 3);
        else if (stepsize > 60 * 60 * 4)
            slider.setMinorTickSpacing(60 * 60);
        else if (stepsize > 60 * 60)
            slider.setMinorTickSpacing(30 * 60);
        else
            slider.setMinorTickSpacing(5 * 60);

        // labels start at the first multiple of stepsize not below minTime

        Time.TimeFormat format = Time.TimeFormat.HH_MM;
        // Seconds are shown only when the step is not a whole number of minutes, as with the 112 s
        // step from halving.
        if (stepsize % 60 != 0) {
            format = Time.TimeFormat.HH_MM_SS;
        }

        // h indexes the first multiple of stepsize at or above minTime. With a step of 3600 and
        // minTime 5000, h becomes 2; 7200 - 5000 = 2200 is more than 1800, so 5000 is labelled
        // too. With minTime 6000 the gap is 1200, so the first label is at 7200.
        int h = ((int) minTime) / stepsize;
        if (h * stepsize < minTime) {
            // also label the minimum if the next label is far enough away
            h++;
            if ((h * stepsize - minTime) > (stepsize / 2.0)) {
                JLabel label = new JLabel(Time.writeTime(minTime, format));
                labels.put((int) (minTime), label);
            }
        }

        // Labels every multiple of the step up to and including maxTime.
        for (; h * stepsize <= maxTime; h++) {
            labels.put(h * stepsize, new JLabel(Time.writeTime(h * stepsize, format)));
        }

        slider.setLabelTable(labels);

        Font f = UIManager.getFont("ToolTip.font");
        SwingUtils.setFontForJSlider(f, slider);

    }

    @Override
    public void timeExtentChanged(ViaTimeModelImpl.TimeExtentChangeEvent event) {
        minTime = event.newMinTime;
        maxTime = event.newMaxTime;
        setRange();
    }

    @Override
    public void customTimeExtentChanged(ViaTimeModelImpl.CustomTimeExtentChangeEvent event) {
        setCustomRange(event.newCustomMinTime, event.newCustomMaxTime);
    }

    private void setCustomRange(float minTime, float maxTime) {
        // The bounds are forwarded to the model as well as stored here.
        model.setCustomTimeRange(minTime, maxTime);
        customMin = minTime;
        customMax = maxTime;
        setRange();
    }

    public float getCustomMinTime() {
        return customMin;
    }

    public float getCustomMaxTime() {
        return customMax;
    }

    /**
     * Uses the custom bound where one is set and the model extent otherwise. For example, an
     * extent of 0 to 100 days with no custom bounds caps the maximum at 5,184,000 s.
     */
    private void setRange() {
        float min = minTime, max = maxTime;
        if (!Float.isNaN(customMin))
            min = customMin;
        if (!Float.isNaN(customMax))
            max = customMax;
        float range = (max - min);
        // limit the slider range to at most 60 days
        if (range > 60 * 60 * 24 * 60) {
            max = min + 60 * 60 * 24 * 60;
        }
        timeSlider.setMinimum((int) min);
        timeSlider.setMaximum((int) max);
        setLabels(timeSlider, min, max);
    }

    @Override
    public void timeChanged(ViaTimeModelImpl.TimeChangeEvent event) {
        // Compares truncated seconds, so time changes within the same second leave the slider
        // untouched.
        if ((int) event.newTime != timeSlider.getValue())
            timeSlider.setValue((int) event.newTime);
    }
}
