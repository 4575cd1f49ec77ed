package com.zaltadex.iwc.charts.markers;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * A chart marker that displays a defined value for a threshold with level-based color.
 * 
 * @see com.zaltadex.iwc.alarms.Threshold
 */
public class ThresholdMarker extends ChartValueMarker {

    private static final Color CRITICAL_COLOR = Color.red;
    private static final Color WARNING_COLOR = Color.yellow;

    /**
     * Construct a value chart marker with the specified value and color.
     *
     * @param alarmLevel  the threshold alarm level
     * @param value the value for the threshold marker line
     * 
     * @see com.zaltadex.iwc.alarms.Threshold#getAlarmLevel()
     */
    public ThresholdMarker(AlarmLevel alarmLevel, double value) {

        super(ChartMarkerAxisType.RANGE, value);

        // Only CRITICAL and WARNING get an icon; other levels draw a plain black line with no
        // icon.
        if (alarmLevel == AlarmLevel.CRITICAL) {

            setMarkerIconImage(alarmLevel.getSmallIconImage());
            setPaint(CRITICAL_COLOR);
            // Set explicitly although HIGH is already the default.
            setIconPosition(ICON_POSITION_HIGH);
        }
        else if (alarmLevel == AlarmLevel.WARNING) {

            setMarkerIconImage(alarmLevel.getSmallIconImage());
            setPaint(WARNING_COLOR);
            setIconPosition(ICON_POSITION_HIGH);
        }
        else {

            setPaint(Color.black);
        }

        setOutlinePaint(Color.black);
        setOutlineStroke(new BasicStroke(1.0f));
        // Full opacity keeps the line visible over the translucent ThresholdIntervalMarker band.
        setAlpha(1.0f);     // line must be visible over range interval
        // A 2-pixel stroke is twice the 1-pixel default, so threshold lines stand out from other
        // markers.
        setStroke(new BasicStroke(2.0f));
    }
}
