package com.zaltadex.iwc.rest.common.domain.charts;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The top-level chart payload. The baseline is left out of the JSON when it is null.
 */
public class ChartDataDTO {

    private ChartMetaDataDTO metaData;
    private List<ChartSeriesDTO> series;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ChartBaselineDto baselineData;

    /**
     * Returns the chart metadata.
     *
     * @return The chart metadata.
     */
    public ChartMetaDataDTO getMetaData() {
        return metaData;
    }

    /**
     * Sets this chart's metadata information.
     *
     * @param metaData The metadata.
     */
    public void setMetaData(ChartMetaDataDTO metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns a list of all data series contained in the chart.
     *
     * @return The chart series.
     */
    public List<ChartSeriesDTO> getSeries() {
        return series;
    }

    /**
     * Adds a new series to the chart.
     *
     * @param newSeries The series to add.
     */
    public void addSeries(ChartSeriesDTO newSeries) {
        // The series list is created lazily, so getSeries() returns null until something is added
        // or set.
        if (series == null) {
            series = new ArrayList<>();
        }

        series.add(newSeries);
    }

    /**
     * Sets the contained metrics series.
     *
     * @param series The new series.
     */
    public void setSeries(List<ChartSeriesDTO> series) {
        // The given list is stored as is, so later changes through addSeries also modify the
        // caller's list.
        this.series = series;
    }

    public ChartBaselineDto getBaselineData() {
        return baselineData;
    }

    public void setBaselineData(ChartBaselineDto baselineData) {
        this.baselineData = baselineData;
    }
}
