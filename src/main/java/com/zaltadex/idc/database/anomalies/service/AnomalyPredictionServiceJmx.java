/*
 * Prediction operations exposed through the Jmx interface: combined, future and past-date runs per
 * database.
 */
package com.zaltadex.idc.database.anomalies.service;

public interface AnomalyPredictionServiceJmx {

    void runAnomaliesPrediction(Integer dbId);

    void predictForFuture(Integer dbId);

    void predictForPastDates(Integer dbId);
}
