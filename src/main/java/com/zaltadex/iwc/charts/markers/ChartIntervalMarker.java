package com.zaltadex.iwc.charts.markers;

import java.awt.Color;
import java.awt.Paint;

/**
 * Marker for a range of values (with optional label and custom paint).
 * 
 * @see ChartMarkerType
 */
public class ChartIntervalMarker extends ChartMarker {

    private Double lowerBound;
    private Double upperBound;

    /**
     * Construct a range interval marker with the specified range and label, painted gray.
     * 
     * @param axisType axis associated with the interval
     * @param label label for range interval
     * @param lowerBound lower range interval bound
     * @param upperBound upper range interval bound
     */
    public ChartIntervalMarker(ChartMarkerAxisType axisType, String label, Double lowerBound, Double upperBound) {

        // Gray is passed on with the default alpha of 0.5.
        this(axisType, label, lowerBound, upperBound, Color.gray);
    }

    /**
     * Construct a range interval marker with the specified range, label and color.
     * 
     * @param axisType axis associated with the interval
     * @param label label for range interval
     * @param lowerBound lower range interval bound
     * @param upperBound upper range interval bound
     * @param paint paint object (ie. color for range interval)
     */
    public ChartIntervalMarker(ChartMarkerAxisType axisType, String label, Double lowerBound, Double upperBound, Paint paint) {

        // 0.5 matches the default alpha field in ChartMarker, so this overload does not change
        // transparency.
        this(axisType, label, lowerBound, upperBound, paint, 0.5f);
    }

    /**
     * Construct a range interval marker with the specified range, label and color.
     * 
     * @param axisType axis associated with the interval
     * @param label label for range interval
     * @param lowerBound lower range interval bound
     * @param upperBound upper range interval bound
     * @param paint paint object (ie. color for range interval)
     * @param alpha transparency value for paint on interval
     */
    public ChartIntervalMarker(ChartMarkerAxisType axisType, String label, Double lowerBound, Double upperBound,
            Paint paint, float alpha) {

        // The label is stored without a null check, so a null label here replaces any label.
        super(axisType);
        setLabel(label);
        setPaint(paint);
        setAlpha(alpha);

        // Either bound may be null; ThresholdIntervalMarker passes null for an open lower or upper
        // end. No check makes lowerBound at most upperBound.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /*
     * @see com.zaltadex.iwc.charts.markers.ChartMarker#getMarkerType()
     */
    @Override
    public ChartMarkerType getMarkerType() {

        return ChartMarkerType.INTERVAL;
    }

    /**
     * @return the lower bound range value
     */
    public Double getLowerBound() {

        return this.lowerBound;
    }

    /**
     * @return the upper bound range value
     */
    public Double getUpperBound() {

        return this.upperBound;
    }
}
