package com.zaltadex.iwc.charts.markers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * 
 * Chart markers are used to display scenarios to indicate metric value, or range of values,
 * visually on charts.  Chart marker instances each have an axis they're operating against,
 * a label to be displayed, coloring, stroke and transparency settings.
 * <p/>
 * 
 * Depending on the extending class a marker can show a specific value or a range.  A threshold
 * is an example of defined range chart marker which has upper and lower bounds.
 * <p/>
 * Annotations are value markers.
 */
public abstract class ChartMarker {

    /**
     * These defaults are shared across all markers; stroke is immutable, so sharing it is
     * harmless.
     */
    private static final Paint DEFAULT_PAINT = Color.BLACK;
    private static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);

    /**
     * The constructor always overwrites this field, so the initializer only has effect until the
     * constructor runs.
     */
    private ChartMarkerAxisType axisType = ChartMarkerAxisType.RANGE;
    private int axisIndex = 0;
    /**
     * Null means no group is assigned; once the int setter is used, it can never go back to null.
     */
    private Integer groupIndex = null;
    private Paint paint = DEFAULT_PAINT;
    private Stroke stroke = DEFAULT_STROKE;
    /**
     * Subclasses override this: threshold intervals use 0.1 or 0.25, and threshold lines use 1.0
     * so they stay visible over intervals.
     */
    private float alpha = 0.5f;
    private Paint outlinePaint = null;
    private Stroke outlineStroke = null;
    private String label;
    private Font labelFont;
    private boolean showLabel = false;
    /**
     * True draws the marker behind the data series; MetricEventAnnotation sets false so its line
     * shows on top.
     */
    private boolean layerUnderData = true;
    private String tooltipText;
    private String url;

    /**
     * Construct a new implementation of ChartMarker.
     * 
     * @param axisType type of axis the marker is aligned to
     */
    protected ChartMarker(ChartMarkerAxisType axisType) {

        this.axisType = axisType;
    }

    /**
     * @return type of ChartMarker implementation
     */
    public abstract ChartMarkerType getMarkerType();

    public ChartMarkerAxisType getAxisType() {

        return axisType;
    }

    public String getLabel() {

        return label;
    }

    public void setLabel(String label) {

        this.label = label;
    }

    public Font getLabelFont() {

        return this.labelFont;
    }

    public void setLabelFont(Font labelFont) {

        this.labelFont = labelFont;
    }

    public void setShowLabel(boolean show) {

        this.showLabel = show;
    }

    public boolean getShowLabel() {

        return this.showLabel;
    }

    public Paint getPaint() {

        return paint;
    }

    public void setPaint(Paint paint) {

        this.paint = paint;
    }

    public Paint getOutlinePaint() {

        return this.outlinePaint;
    }

    public void setOutlinePaint(Paint outlinePaint) {

        this.outlinePaint = outlinePaint;
    }

    public Stroke getOutlineStroke() {

        return this.outlineStroke;
    }

    public void setOutlineStroke(Stroke outlineStroke) {

        this.outlineStroke = outlineStroke;
    }

    public Stroke getStroke() {

        return stroke;
    }

    public void setStroke(Stroke stroke) {

        this.stroke = stroke;
    }

    public float getAlpha() {

        return alpha;
    }

    public void setAlpha(float alpha) {

        this.alpha = alpha;
    }

    public String getTooltipText() {

        return this.tooltipText;
    }

    public void setTooltipText(String tooltipText) {

        this.tooltipText = tooltipText;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public String getUrl() {

        return this.url;
    }

    public boolean isMarkerUnderData() {

        return layerUnderData;
    }

    public void setMarkerUnderData(boolean underData) {

        layerUnderData = underData;
    }

    public int getAxisIndex() {

        return axisIndex;
    }

    public void setAxisIndex(int index) {

        this.axisIndex = index;
    }
    
    public Integer getGroupIndex() {
        return groupIndex;
    }
    
    /**
     * Takes a primitive int, so a group index once set cannot be cleared back to null.
     */
    public void setGroupIndex(int index) {
        groupIndex = index;
    }
}
