package com.zaltadex.iwc.charts.markers;

/**
 * Defines axis that include ChartMarker annotations.
 */
public enum ChartMarkerAxisType {

    /**
     * DOMAIN markers sit on the x axis, for example event times; RANGE markers sit on the value
     * axis, for example thresholds.
     */
    DOMAIN, RANGE;
}
