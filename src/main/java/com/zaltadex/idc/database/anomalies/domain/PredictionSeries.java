/*
 * Converts a predictor's output for one database, keyed by local date-time, into prediction items
 * keyed by zoned date-time. The constructor loads every entry at once and places each key in the
 * start time's zone. The TreeMap keeps the items in chronological order, and each item is rounded
 * to one decimal place when it is created.
 */
package com.zaltadex.idc.database.anomalies.domain;

import com.telletix.analytics.predictor.result.PredictionResult;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.math3.util.Precision;

public class PredictionSeries {
    private final int dbId;
    private final ZonedDateTime startDateTime;
    private final SortedMap<ZonedDateTime, PredictionItem> predictionSeries = new TreeMap<>();

    public PredictionSeries(int dbId, ZonedDateTime startDateTime, SortedMap<LocalDateTime, PredictionResult> originalSeries) {
        this.dbId = dbId;
        this.startDateTime = startDateTime;
        // startDateTime must be assigned before this call, because loadPredictions reads its zone;
        // a null start time fails here.
        loadPredictions(originalSeries);
    }

    private void loadPredictions(final SortedMap<LocalDateTime, PredictionResult> originalSeries) {
        for(Map.Entry<LocalDateTime, PredictionResult> entry : originalSeries.entrySet()) {
            // atZone moves a local time that falls in a daylight-saving gap forward by the length
            // of the gap and keeps the earlier offset in an overlap; if the resulting key equals
            // one already present, the later entry replaces it.
            predictionSeries.put(entry.getKey().atZone(startDateTime.getZone()), new PredictionItem(entry.getValue().getPrediction(), entry.getValue().getStdDev()));
        }
    }

    public int getDbId() {
        return dbId;
    }

    public ZonedDateTime getStartDateTime() {
        return startDateTime;
    }

    /**
     * Returns the internal map itself, so callers see the series directly and can change it.
     */
    public SortedMap<ZonedDateTime, PredictionItem> getPrediction() {
        return predictionSeries;
    }

    public static class PredictionItem {
        private static final int PRECISION_FACTOR = 1;
        private final double prediction;
        private final double stdDev;

        public PredictionItem(double prediction, double stdDev) {
            this.prediction = Precision.round(prediction, PRECISION_FACTOR);
            this.stdDev = Precision.round(stdDev, PRECISION_FACTOR);
        }

        public double getPrediction() {
            return prediction;
        }

        public double getStdDev() {
            return stdDev;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PredictionItem that = (PredictionItem) o;
            // Double.compare treats NaN as equal to NaN and treats 0.0 as different from -0.0,
            // which matches how the boxed values hash in Objects.hash.
            return Double.compare(that.prediction, prediction) == 0 &&
                Double.compare(that.stdDev, stdDev) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(prediction, stdDev);
        }

        @Override
        public String toString() {
            return "PredictionItem{" +
                "prediction=" + prediction +
                ", stdDev=" + stdDev +
                '}';
        }
    }
}
