/*
 * Stand-in for the maker's analytics library interface of the same name (no registry serves it): a
 * time-series predictor trained on an evenly stepped series.
 */
package com.telletix.analytics.predictor;

import com.telletix.analytics.predictor.result.PredictionResult;

import java.time.LocalDateTime;
import java.util.SortedMap;

public interface Predictor {

    /**
     * Trains on values one step apart, the first taken at start.
     */
    void train(double[] values, LocalDateTime start);

    /**
     * Predicts count steps from start on (start lies on the training series' step grid, after its
     * last value); the results replace those of an earlier call.
     */
    void predict(int count, LocalDateTime start);

    /**
     * The results of the last predict call by time, in time order.
     */
    SortedMap<LocalDateTime, PredictionResult> getPredictionResults();
}
