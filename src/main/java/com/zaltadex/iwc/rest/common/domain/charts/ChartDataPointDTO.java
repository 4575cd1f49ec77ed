/*
 * One point of a chart series: a timestamp kept as an ISO offset string plus a numeric value, with
 * optional extra values for additional data and wait totals. Under the class-level NON_EMPTY
 * inclusion, Jackson leaves out the optional Double fields while they are null.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * DTO for a chart data point.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ChartDataPointDTO implements Serializable {

    private static final long serialVersionUID = 4182364879009349897L;

    private final String time;
    private double value;
    private Double additionalValue;
    private Double totalWaitPerTimePeriod;
    private Double totalWaitPercentage;

    public ChartDataPointDTO(ZonedDateTime time, double value) {
        // The time is turned into text once here, so the field can stay final with no setter, and
        // getTime returns that stored string.
        this.time = DateTimeUtils.zdtToIsoOffsetString(time);
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public Double getAdditionalValue() {
        return additionalValue;
    }

    public void setAdditionalValue(Double additionalValue) {
        this.additionalValue = additionalValue;
    }

    public Double getTotalWaitPerTimePeriod() {
        return totalWaitPerTimePeriod;
    }

    public void setTotalWaitPerTimePeriod(Double totalWaitPerTimePeriod) {
        this.totalWaitPerTimePeriod = totalWaitPerTimePeriod;
    }

    public Double getTotalWaitPercentage() {
        return totalWaitPercentage;
    }

    public void setTotalWaitPercentage(Double totalWaitPercentage) {
        this.totalWaitPercentage = totalWaitPercentage;
    }
}
