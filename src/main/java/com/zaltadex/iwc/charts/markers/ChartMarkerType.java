package com.zaltadex.iwc.charts.markers;

/**
 * Enum for implemented chart marker types.
 * 
 * @see ChartMarker
 */
public enum ChartMarkerType {

    /**
     * see {@link ChartValueMarker}
     */
    VALUE,

    /**
     * see {@link ChartIntervalMarker}
     */
    INTERVAL;
}
