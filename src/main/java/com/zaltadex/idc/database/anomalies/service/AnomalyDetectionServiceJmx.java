/*
 * Detection operations exposed through the Jmx interface: combined, rolling ten-minute and
 * historical runs per database.
 */
package com.zaltadex.idc.database.anomalies.service;

public interface AnomalyDetectionServiceJmx {

    void runAnomalyDetection(Integer dbId);

    void runAnomalyDetectionForLastTenMinutes(Integer dbId);

    void runHistoricalAnomalyDetections(Integer dbId);
}
