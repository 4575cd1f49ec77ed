/*
 * Declares the persistence contract for I/O thresholds: fetching them, their defaults,
 * per-database sets or the nodes of one threshold; saving one; and deleting them by database or by
 * type and file, where each delete returns an int.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.IOThresholdNode;
import com.zaltadex.iwc.iostats.domain.IOThresholdType;
import com.zaltadex.iwc.iostats.domain.IOThresholds;

public interface IOThresholdsDao {
    IOThreshold getIgniteThresholds();
    IOThresholds getThresholds(Integer dbId);
    IOThresholdNode getThresholdNodes(Integer dbId, IOThreshold threshold);
    void saveIOThreshold(IOThreshold ioThreshold);
    int deleteThresholds(Integer dbId);
    int deleteThresholdType(Integer dbId, IOThresholdType fileType, Long fileId);
    IOThreshold getDefaultThresholds();
}
