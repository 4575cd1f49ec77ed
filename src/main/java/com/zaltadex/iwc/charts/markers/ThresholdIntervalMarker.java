package com.zaltadex.iwc.charts.markers;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alarms.Threshold;

import java.awt.Color;

/**
 * A chart interval that displays a defined range for a threshold with level-based color.
 * 
 * @see Threshold
 */
public class ThresholdIntervalMarker extends ChartIntervalMarker {
    
    private static final Color CRITICAL_COLOR = Color.red;
    private static final Color WARNING_COLOR = Color.yellow;

    /**
     * Construct a interval chart marker with the specified range, label and color.
     *
     * @param threshold  the threshold used to construct the range interval
     * @param percentGraph  true if this is a percent graph and an upper bound of 100 should be used
     * 
     * @see Threshold#getAlarmLevel()
     */
    public ThresholdIntervalMarker(Threshold threshold, boolean percentGraph) {

        // use null upper bound for infinity or defined upper value
        // set lower bound to null if the threshold has no minimum value
        super(ChartMarkerAxisType.RANGE, 
                threshold.getAlarmLevel().getString(),
                threshold.getMinValue() != null ? Double.valueOf(threshold.getMinValue().doubleValue()) : null,
                threshold.getMaxValue() != null ? Double.valueOf(threshold.getMaxValue().doubleValue())
                        : percentGraph ? Double.valueOf(100.0) : null);

        // Other alarm levels keep the gray paint and 0.5 alpha from the superclass.
        if (threshold.getAlarmLevel() == AlarmLevel.CRITICAL) {

            setPaint(CRITICAL_COLOR);
            // Red is kept fainter than yellow (0.1 against 0.25) so both bands read at similar
            // strength.
            setAlpha(0.1f);
        }
        else if (threshold.getAlarmLevel() == AlarmLevel.WARNING) {

            setPaint(WARNING_COLOR);
            setAlpha(0.25f);
        }
    }
}
