/*
 * Builds up one named or anonymous data series for a chart response: order, id, name and color are
 * fixed by the constructors, which all chain to the four-argument one, while data points,
 * statistics, labels, thresholds and flags are filled in afterwards through adders and setters.
 * Under NON_NULL inclusion, Jackson omits fields that are still null, such as unset labels or a
 * statistics map that was never created.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

import com.zaltadex.iwc.charts.data.ChartColor;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTO for a data series.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChartSeriesDTO {

    private final int order;
    private final String id;
    private final String name;

    private final ChartColor color;
    /**
     * Created eagerly and final, so getDataPoints never returns null and the adders can append
     * without a check; getDataPoints hands out this live list, not a copy.
     */
    private final List<ChartDataPointDTO> dataPoints = new ArrayList<>();

    /**
     * Left null until the first addStatistic call, so a series without statistics serializes
     * without that field.
     */
    private Map<String, Object> statistics;

    private String xLabel;
    private String yLabel;
    private String unitLabel;
    private String unitType;
    private String url;
    private List<ChartThresholdDTO> thresholds;

    private String description;

    // Whether the metric has an information page
    private boolean hasInformationPage;

    /**
     * Creates a new, anonymous series with the given ID.
     *
     * @param id The series ID.
     */
    public ChartSeriesDTO(int order, String id) {
        this(order, id, null, null);
    }

    /**
     * Creates a new, named series with the given ID.
     *
     * @param id   The series ID.
     * @param name The series name.
     */
    public ChartSeriesDTO(int order, String id, String name) {
        this(order, id, name, null);
    }

    public ChartSeriesDTO(int order, String id, ChartColor color) {
        this(order, id, null, color);
    }

    public ChartSeriesDTO(int order, String id, String name, ChartColor color) {
        this.order = order;
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        // The color is exposed as a hex string, or null when none was given, which NON_NULL then
        // drops from the output.
        return color != null ? color.toHex() : null;
    }

    public List<ChartDataPointDTO> getDataPoints() {
        return dataPoints;
    }

    public void addDataPoint(ChartDataPointDTO dataPoint) {
        dataPoints.add(dataPoint);
    }

    public void addDataPoints(List<ChartDataPointDTO> dataPoints) {
        this.dataPoints.addAll(dataPoints);
    }

    public void addStatistic(String id, Object value) {
        if (statistics == null) {
            statistics = new HashMap<>();
        }

        // A repeated id replaces the earlier value, since HashMap.put overwrites.
        statistics.put(id, value);
    }

    public Map<String, Object> getStatistics() {
        return statistics;
    }

    public String getXLabel() {
        return xLabel;
    }

    public void setXLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public void setYLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ChartThresholdDTO> getThresholds() {
        return thresholds;
    }

    public void setThresholds(List<ChartThresholdDTO> thresholds) {
        // A null argument is ignored rather than clearing existing thresholds; otherwise the list
        // is copied so later changes to the caller's list do not reach this series.
        if (thresholds != null) {
            this.thresholds = new ArrayList<>(thresholds);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * hasInformationPage is a primitive boolean, so it reads false until set.
     */
    public boolean getHasInformationPage() {
        return hasInformationPage;
    }

    public void setHasInformationPage(boolean hasInformationPage) {
        this.hasInformationPage = hasInformationPage;
    }

}
