package com.welrania.via;

import com.welrania.utils.data.FloatUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.Layer;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import javax.swing.SwingUtilities;

/** As the name suggests, this class manages the current time within the viewer. Apart from
 *  maintaining the current time, this class holds the global minimum and maximum times.
 *  In addition, a uniform time increment is specified, which allows animating the time
 *  by adding the time increment to the current time. */
public class ViaTimeModelImpl implements ViaTimeModel {
    private float currTime = 0f;
    private float extentMinTime = Float.NaN;    // min time in data
    private float extentMaxTime = Float.NaN;    // max time in data
    private float minTime = Float.NaN;          // actual time range used
    private float maxTime = Float.NaN;          // (takes custom range into account)
    private float customMinTime = Float.NaN;
    private float customMaxTime = Float.NaN;
    private float timeIncrement = 0f;
    private final NumericAttribute timeAttribute;
    private final ViaModelImpl model;

    /** creates a new instance */
    ViaTimeModelImpl(ViaModelImpl model) {
        this.model = model;
        
        // create a "current time" attribute from the time model
        BuiltinAttributesFactory builtinAttributeFactory = new BuiltinAttributesFactory();
        timeAttribute = new CurrentTimeAttribute(builtinAttributeFactory, "time:current", this);
    }

    /** {@inheritDoc} */
    @Override
    public float getCurrentTime() {
        return currTime;
    }
    
    /** @return the minimum time (custom range taken into account) */
    public float getMinTime() {
        return minTime;
    }

    /** {@inheritDoc} */
    @Override
    public float getCurrentMinTime() { return minTime; }
    
    /** @return the maximum time (custom range taken into account) */
    public float getMaxTime() {
        return maxTime;
    }

    /** {@inheritDoc} */
    @Override 
    public float getCurrentMaxTime() { return maxTime; }

    /** Set minimum time 
     * 
     * @param time the minimum time
     */
    public void setMinTime(float time) {
        // Stores the data extent, not the effective range; a custom minimum, when set, still
        // overrides it in calcTimeRange.
        extentMinTime = time;
        calcTimeRange();
    }
    
    /** set maximum time
     * 
     * @param time the maximum time
     */
    public void setMaxTime(float time) {
        extentMaxTime = time;
        calcTimeRange();
    }
    
    /** jump to a certain time instant, adjusting to min/max time
     * 
     * @param newTime time to jump to
     */
    public void jumpToTime(float newTime) {
        // since the time variable is a float, we need to consider rounding errors. To get out of them, do not issue the time changed event if the time hasn't really been changed (decimal place is very low)
        if(Math.abs(currTime - newTime) > 0.00001) {
            currTime = newTime;
            
            // clamp to custom max time if it has been set, else to data max time
            if(Float.isNaN(customMaxTime)) {    // no custom time range set
                if(currTime > extentMaxTime)
                    currTime = extentMaxTime;
            }
            else {
                if(currTime > customMaxTime)
                    currTime = customMaxTime;
            }
            
            if(Float.isNaN(customMinTime)) {    // no custom time range set
                if(currTime < extentMinTime)
                    currTime = extentMinTime;
            }
            else {
                if(currTime < customMinTime)
                    currTime = customMinTime;
            }            
            
            // inform all time change listeners. Execute on EDT
            SwingUtilities.invokeLater(() -> informTimeChangeListeners(new TimeChangeEvent(currTime)));
        }
    }    
    
    /** Increments the time and informs all layers. */
    @Override
    public void incrementTime() {
        // A zero increment disables animation, so no time event and no redraw are issued.
        if(timeIncrement != 0f) {
            changeTime(timeIncrement);
            // This redraw is issued directly, in addition to the one informTimeChangeListeners
            // requests once the queued event runs.
            model.getView().requestRedraw();
        }
    }

    /* Changes the time by the given delta, wrapping around at the ends of the time range */
    private void changeTime(float timeDelta) {
        if(timeDelta != 0f) {
            currTime += timeDelta;
                
            // minTime/maxTime already take the custom time range into account
            if(currTime > maxTime)
                currTime = minTime;
            else if(currTime < minTime)
                currTime = maxTime;
            
            // inform all time change listeners. Execute on EDT
            SwingUtilities.invokeLater(() -> informTimeChangeListeners(new TimeChangeEvent(currTime)));
        }
    }
    
    /** sets a custom time range for filtering data. */
    @Override
    public void setCustomTimeRange(float minTime, float maxTime) {
        // Listeners and the range recalculation fire only when a bound really changes. The
        // custom-extent event is sent before calcTimeRange, so those listeners still see the old
        // minTime/maxTime. Passing NaN clears a bound and falls back to the data extent.
        if(!FloatUtils.equal(minTime, customMinTime) || !FloatUtils.equal(maxTime, customMaxTime)) {
            this.customMinTime = minTime;
            this.customMaxTime = maxTime;

            // inform listeners about custom extent changes
            informCustomTimeExtentChangeListeners(new CustomTimeExtentChangeEvent(customMinTime, customMaxTime));

            calcTimeRange();
        }
    }
    
    /** @return custom minimum time - may be NaN */
    @Override
    public float getCustomMinTime() {
        return customMinTime;
    }
    
    /** @return custom maximum time - may be NaN */
    @Override
    public float getCustomMaxTime() {
        return customMaxTime;
    }
    
    /* Calculates the minimum and maximum times from the data times, taking the custom time range into account. */
    private void calcTimeRange() {
        // if custom range has been given, then use this (globally available times exceeding this range will be ignored)
        // else, use time range from data
        this.minTime = this.extentMinTime;
        if(!Float.isNaN(customMinTime)) // custom range available ?
            this.minTime = customMinTime;
        
        this.maxTime = this.extentMaxTime;
        if(!Float.isNaN(customMaxTime)) // custom range available ?
            this.maxTime = customMaxTime;
                
        // inform time listeners about new time range
        informTimeExtentChangeListeners(new TimeExtentChangeEvent(minTime, maxTime));
    }
    
    /** Sets the time increment during animation.
     * 
     * @param timeIncrement the time increment 
     */
    public void setTimeIncrement(float timeIncrement) {
        this.timeIncrement = timeIncrement;
        
        // inform listeners
        SwingUtilities.invokeLater(() -> informTimeIncrementChangeListeners(new TimeIncrementChangeEvent(this.timeIncrement)));
    }
    
    public float getTimeIncrement() {
        return timeIncrement;
    }

    /**
     * gets the "current time" attribute that can be used for filter creation,
     * attribute mapping, &c. In short, time can be treated just like any other
     * attribute.
     *
     * @return the current time attribute
     */
    public NumericAttribute timeAttribute() { return timeAttribute; }

    void addLayer(Layer layer) {
        float layerMinTime = layer.getMinTime();
        float layerMaxTime = layer.getMaxTime();

        // do we have a temporal information in that layer?
        if(!Float.isNaN(layerMinTime) && !Float.isNaN(layerMaxTime)) {
            if(Float.isNaN(extentMinTime) || layerMinTime < extentMinTime) {
                setMinTime(layerMinTime);
            }

            if(Float.isNaN(extentMaxTime) || layerMaxTime > extentMaxTime) {
                setMaxTime(layerMaxTime);
            }
        }
    }

    /**
     * Interface that needs to be implemented by all listeners which want to be informed about time changes
     */
    public interface TimeChangeListener {
        /** called if the current time has changed */
        void timeChanged(TimeChangeEvent evt);
    }
    
    /**
     * Information regarding a time change
     */
    public static final class TimeChangeEvent {        
        /** the new time instant */
        public final float newTime;
        
        /** creates a new time change event */
        TimeChangeEvent(float newTime) {
            this.newTime = newTime;
        }
    }
    
    /* Informs all time change listeners that time has changed */
    private void informTimeChangeListeners(TimeChangeEvent evt) {
        Iterable<TimeChangeListener> timeChangeIt = model.registry().findAll(TimeChangeListener.class);
        for(TimeChangeListener timeChangeListener: timeChangeIt)
            timeChangeListener.timeChanged(evt);
        
        // The redraw is requested after all listeners have updated their state for the new time.
        model.getView().requestRedraw();
    }
        
    /**
     * Interface that needs to be implemented by all listeners which want to be informed about time increment changes
     */
    public interface TimeIncrementChangeListener {
        /** called if the current timeincrement has changed */
        void timeIncrementChanged(TimeIncrementChangeEvent evt);
    }
    
    /* Informs all time increment change listeners that time increment has changed */
    private void informTimeIncrementChangeListeners(TimeIncrementChangeEvent evt) {
        Iterable<TimeIncrementChangeListener> timeIncrementChangeIt = model.registry().findAll(TimeIncrementChangeListener.class);
        for(TimeIncrementChangeListener timeIncrementChangeListener: timeIncrementChangeIt)
            timeIncrementChangeListener.timeIncrementChanged(evt);
        
        model.getView().requestRedraw();
    }
    
    /**
     * Information regarding a time increment change
     */
    public static final class TimeIncrementChangeEvent {        
        /** the new time increment */
        public final float newIncrement;
        
        /** creates a new time increment change event */
        TimeIncrementChangeEvent(float newIncrement) {
            this.newIncrement = newIncrement;
        }
    }

    public interface CustomTimeExtentChangeListener {
        void customTimeExtentChanged(CustomTimeExtentChangeEvent evt);
    }

    private void informCustomTimeExtentChangeListeners(CustomTimeExtentChangeEvent evt) {
        // Unlike the time and increment notifications, this one runs synchronously on the caller's
        // thread and requests no redraw.
        Iterable<CustomTimeExtentChangeListener> customTimeExtentChangeIt = model.registry().findAll(CustomTimeExtentChangeListener.class);
        for(CustomTimeExtentChangeListener customTimeExtentChangeListener: customTimeExtentChangeIt)
            customTimeExtentChangeListener.customTimeExtentChanged(evt);
    }

    /** provides information regarding custom time extent changes */
    public static final class CustomTimeExtentChangeEvent {
        /** the new custom min time */
        public final float newCustomMinTime;

        /** the new custom max time */
        public final float newCustomMaxTime;

        CustomTimeExtentChangeEvent(float newCustomMinTime, float newCustomMaxTime) {
            this.newCustomMinTime = newCustomMinTime;
            this.newCustomMaxTime = newCustomMaxTime;
        }
    }

    /** Interface that needs to be implemented by all listeners which want to be informed about time extent changes. */
    public interface TimeExtentChangeListener {
        /** called if the current time extent has changed */
        void timeExtentChanged(TimeExtentChangeEvent evt);
    }

    private void informTimeExtentChangeListeners(TimeExtentChangeEvent evt) {
        Iterable<TimeExtentChangeListener> timeExtentChangeIt = model.registry().findAll(TimeExtentChangeListener.class);
        for(TimeExtentChangeListener timeExtentChangeListener: timeExtentChangeIt)
            timeExtentChangeListener.timeExtentChanged(evt);
    }

    /** provides information regarding time extent changes */
    public static final class TimeExtentChangeEvent {
        /** the new min time */
        public final float newMinTime;

        /** the new max time */
        public final float newMaxTime;

        /** creates a new time extent change event */
        TimeExtentChangeEvent(float newMinTime, float newMaxTime) {
            this.newMinTime = newMinTime;
            this.newMaxTime = newMaxTime;
        }
    }

    /**
     * Exposes the model's current time as a numeric attribute, so filters and mappings can use
     * time like any data attribute.
     */
    public static class CurrentTimeAttribute extends AbstractAttribute implements NumericAttribute {
        private final ViaTimeModelImpl model;

        /** create a new instance */
        CurrentTimeAttribute(AttributeFactory factory, String uuid, ViaTimeModelImpl model) {
            super(factory, uuid);
            this.model = model;
        }

        @Override
        public String getName() {
            return "Current Time";
        }

        /** The current time attribute never has new data. */
        @Override
        public boolean hasNewData(float newTime) {
            // The value depends only on the queried time, so a time change never brings new data
            // for this attribute.
            return false;
        }

        /** Lets the listener visit every whole time value within the current time range. */
        @Override
        public void listValues(NumericValueListener listener) {
            // Only whole time values within [minTime, maxTime] are reported, each with weight 1.0;
            // e.g. a range of 2.5 to 5.2 yields 3, 4 and 5. If either bound is NaN, the int casts
            // give 0, so the loop visits at most the value 0. Iteration stops as soon as the
            // listener returns false.
            int min =(int)Math.ceil(model.minTime);
            int max =(int)Math.floor(model.maxTime);

            for(int t = min; t <= max; t++)
                if(!listener.addValue(t, 1.0))
                    return;
        }

        /** Returns the given time as the value for every id. */
        @Override
        public double getValue(Id id, float time) {
            // The value is the queried time itself, identical for every id, so mappings on this
            // attribute vary only with time.
            return time;
        }

        @Override
        public NumericFloatMapping getDefaultFloatMapping() {
            NumericFloatMapping floatMapping = new NumericFloatMapping();
            // Mapping keys are in seconds across one day: the value is 1 at midnight, rises to 5
            // at noon (43200 s) and returns to 1 at 86400 s.
            floatMapping.addMapping(0, 1);
            floatMapping.addMapping(12*60*60, 5);
            floatMapping.addMapping(24*60*60, 1);

            return floatMapping;
        }

        @Override
        public NumericColorMapping getDefaultColorRamp() {
            NumericColorMapping colorMapping  = new NumericColorMapping();
            // Dark at midnight and light at noon (43200 s), returning to dark at 86400 s, giving a
            // day-night ramp over seconds of the day.
            colorMapping.addColor(0, 0xff222222);
            colorMapping.addColor(12*60*60,0xffdddddd); 
            colorMapping.addColor(24*60*60, 0xff222222); 
            
            return colorMapping;
        }

        /** Nothing to clean up. */
        @Override
        public void remove() {
        }
    }
}
