package com.zaltadex.idc.database.anomalies.api;

/**
 * Callback notified when past predictions for a database are ready.
 */
public interface AnomalyPredictionListener {
	/**
	 * Called after computing past predictions is done
	 * @param dbId ID of database for which predictions were computed
	 */
	void pastPredictionComputed(Integer dbId);
}
