/*
 * Wraps another shape painter and passes a shape on to it only when a fixed time falls inside the
 * shape's time interval. The interval is built from the start, end and duration attributes that
 * the TimeGroup settings enable.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeUtils;
import com.welrania.via.extensions.shapeFile.layer.TimeGroup;

public class TimeFilter extends AbstractShapePainter {

    private final AbstractShapePainter painter;
    private final float time;
    private final TimeGroup timeSettings;

    public TimeFilter(float time, TimeGroup timeSettings, AbstractShapePainter painter) {
        super(painter.drawer, painter.ct, painter.visualData);
        this.painter = painter;
        this.time = time;
        this.timeSettings = timeSettings;
    }

    @Override
    public void visit(Shape s) {
        if (isVisible(s))
            painter.visit(s);
    }

    private boolean isVisible(final Shape s) {
        // Bounds that are not enabled stay infinite, so with no time settings a shape is visible
        // for any finite time.
        float startTime = Float.NEGATIVE_INFINITY;
        float endTime = Float.POSITIVE_INFINITY;

        if (timeSettings.useStartTime)
            startTime = ShapeUtils.extractTime(s, timeSettings.startTimeAttribute, startTime);

        if (timeSettings.useEndTime)
            endTime = ShapeUtils.extractTime(s, timeSettings.endTimeAttribute, endTime);

        // A finite duration with a finite start replaces the end time: start 10 and duration 5
        // give end 15, so time 12 is shown and time 16 is not.
        if (timeSettings.useDuration) {
            float dur = ShapeUtils.extractTime(s, timeSettings.durationAttribute, Float.NaN);
            if (Float.isFinite(dur) && Float.isFinite(startTime))
                endTime = startTime + dur;
        }

        return time >= startTime && time <= endTime;
    }
}
