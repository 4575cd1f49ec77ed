/*
 * Runs anomaly predictions for a database and gives the training interval relative to a given
 * time.
 */
package com.zaltadex.idc.database.anomalies.service;

import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.time.ZonedDateTime;

public interface AnomalyPredictionService {

    void runAnomaliesPrediction(Integer databaseId);

    ZonedInterval getTrainingInterval(Integer databaseId, ZonedDateTime now);
}
