package com.zaltadex.iwc.charts.markers;

import java.awt.Image;
import java.awt.Paint;

/**
 * Marker for a single value.
 * 
 * @see ChartMarkerType
 */
public class ChartValueMarker extends ChartMarker {

    /**
     * Icon position style indicating HIGH.
     */
    public static final int ICON_POSITION_HIGH = 0;

    /**
     * Icon position style indicating LOW.
     */
    public static final int ICON_POSITION_LOW = 1;

    private double value;

    /**
     * Separate from CategoryChartMarker's image; both classes require the flag and a non-null
     * image before drawing.
     */
    private Image markerIconImage;
    private boolean showMarkerIcon = false;
    private int iconPosition = ICON_POSITION_HIGH;
    private boolean iconOnly = false;


    /**
     * Construct a value marker with the specified value.
     * 
     * @param axisType  axis associated with the marker
     * @param value     marker value
     */
    public ChartValueMarker(ChartMarkerAxisType axisType, double value) {

        // A null paint and null label leave the ChartMarker defaults: black paint, no label.
        this(axisType, value, null);
    }

    /**
     * Construct a value marker with the specified value.
     * 
     * @param axisType  axis associated with the marker
     * @param value     marker value
     * @param paint     the chart marker paint object (color)
     */
    public ChartValueMarker(ChartMarkerAxisType axisType, double value, Paint paint) {

        this(axisType, value, paint, null);
    }

    /**
     * Construct a value marker with the specified value.
     * 
     * @param axisType  axis associated with the marker
     * @param value     marker value
     * @param paint     the chart marker paint object (color)
     * @param label     the marker label
     */
    public ChartValueMarker(ChartMarkerAxisType axisType, double value, Paint paint, String label) {

        super(axisType);
        this.value = value;

        // Null checks keep the defaults instead of storing null over them.
        if (label != null) {

            setLabel(label);
        }

        if (paint != null) {

            setPaint(paint);
        }
    }

    /*
     * @see com.zaltadex.iwc.charts.markers.ChartMarker#getMarkerType()
     */
    @Override
    public ChartMarkerType getMarkerType() {

        return ChartMarkerType.VALUE;
    }

    /**
     * @return the chart marker numeric value
     */
    public double getValue() {

        return value;
    }

    /**
     * Show the icon image on the chart.
     * 
     * @param showMarkerIcon true to show the icon image
     */
    public void setShowMarkerIcon(boolean showMarkerIcon) {
        this.showMarkerIcon = showMarkerIcon;
    }

    /**
     * Returns true if image should be layed out on the chart.
     * 
     * @return The showImage state.
     */
    public boolean getShowMarkerIcon() {
        return this.showMarkerIcon && markerIconImage != null;
    }

    /**
     * @param image Icon image for the marker on the chart.
     */
    public void setMarkerIconImage(Image image) {
        this.markerIconImage = image;
    }

    /**
     * @return The Icon image for the marker on the chart.
     */
    public Image getMarkerIconImage() {
        return this.markerIconImage;
    }

    /**
     * @param iconPosition The placement of the icon on the chart.
     */
    public void setIconPosition(int iconPosition) {

        // Only 0 (HIGH) and 1 (LOW) pass this check; the range test depends on the two constants
        // being adjacent with HIGH below LOW.
        if (iconPosition >= ICON_POSITION_HIGH && iconPosition <= ICON_POSITION_LOW) {
            this.iconPosition = iconPosition;
        } else {
            throw new IllegalArgumentException("Invalid Icon Position value [" + iconPosition
                    + "]: Valid values are 0 and 1.");
        }
    }


    /**
     * @return The placement of the icon on the chart.
     */
    public int getIconPosition() {
        return this.iconPosition;
    }


    /**
     * @return Whether the tooltip should show a maximized version of the icon only. 
     */
    public boolean getTooltipImageOnly() {
        // Fixed at true; no setter changes it.
        return true; //always show maximized image only
    }

    public boolean getShowIconOnly() {
        return this.iconOnly;
    }

    public void setShowIconOnly(boolean show) {
        this.iconOnly = show;
    }
}
