/*
 * Receives each anomaly detection record after its rolling prediction and wait time are stored.
 */
package com.zaltadex.idc.database.anomalies.service;

import com.zaltadex.idc.database.anomalies.domain.AnomalyDetectionRecord;

public interface AnomalyDetectionListener {

    void anomalyUpdated(AnomalyDetectionRecord anomalyRecord);
}
