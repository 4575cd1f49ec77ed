/*
 * Bundles the inputs for one prediction run: observed wait times at ten-minute and hourly
 * resolution, gap intervals, the training interval, predictions already stored and a limit in
 * days. Everything is fixed at construction except the existing predictions, which a later step
 * can replace through the setter.
 */
package com.zaltadex.idc.database.anomalies.domain;

import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.util.List;

public class PredictionDataAnalysis {
    private final List<TimeSeriesPoint> waitTimeTenMinutes;
    private final List<TimeSeriesPoint> waitTimeHourly;
    private final List<ZonedInterval> gaps;
    private final ZonedInterval trainingInterval;
    private List<TimeSeriesPoint> existingPredictions;
    private final Integer maxPredictionDays;

    /**
     * The lists are kept by reference, not copied, so later changes the caller makes to them show
     * through the getters.
     */
    public PredictionDataAnalysis(List<TimeSeriesPoint> waitTimeTenMinutes, List<TimeSeriesPoint> waitTimeHourly,
                                  List<ZonedInterval> gaps, ZonedInterval trainingInterval,
                                  List<TimeSeriesPoint> existingPredictions, int maxPredictionDays) {
        this.waitTimeTenMinutes = waitTimeTenMinutes;
        this.waitTimeHourly = waitTimeHourly;
        this.gaps = gaps;
        this.trainingInterval = trainingInterval;
        this.existingPredictions = existingPredictions;
        // The int argument is boxed here, so getMaxPredictionDays never returns null.
        this.maxPredictionDays = maxPredictionDays;
    }

    public List<TimeSeriesPoint> getWaitTimeTenMinutes() {
        return waitTimeTenMinutes;
    }

    public List<TimeSeriesPoint> getWaitTimeHourly() {
        return waitTimeHourly;
    }

    public List<ZonedInterval> getGaps() {
        return gaps;
    }

    public ZonedInterval getTrainingInterval() {
        return trainingInterval;
    }

    public List<TimeSeriesPoint> getExistingPredictions() {
        return existingPredictions;
    }

    public Integer getMaxPredictionDays() {
        return maxPredictionDays;
    }

    public void setExistingPredictions(List<TimeSeriesPoint> existingPredictions) {
        this.existingPredictions = existingPredictions;
    }
}
