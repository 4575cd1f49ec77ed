package com.zaltadex.idc.database.anomalies.service;

/**
 * Requires every run to be preceded by isOkToRun for the same database.
 */
public interface AnomalyDetectionService {

    /**
     * Anomaly detection for last ten minutes by comparing the averaged prediction to current wait time.
     * In addition, this method also runs historical anomaly detections when they are pending.
     */
    void runAnomalyDetection(Integer databaseId);

    /**
     * Returns <code>true</code> when anomaly detection is enabled, the most recent wait time was computed
     * and the current ten-minute rollup has not been computed yet.
     */
    boolean isOkToRun(Integer databaseId);
}
