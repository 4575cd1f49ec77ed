/*
 * Declares how I/O thresholds for a database are read, resolved per drive and configuration,
 * saved, deleted and turned into read and write latency grades.
 */
package com.zaltadex.iwc.iostats.service;

import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.iostats.domain.IOStats;
import com.zaltadex.iwc.iostats.domain.IOLatencyMultiplier;
import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.IOThresholdNode;
import com.zaltadex.iwc.iostats.domain.IOThresholdType;
import com.zaltadex.iwc.iostats.domain.IOThresholds;

public interface IOThresholdsService {

    IOThreshold getDefaultThresholds();

    IOThresholds getIOThresholds(Integer dbId);

    IOThresholdNode getThresholdNodes(Integer dbId);

    IOThreshold determineThreshold(Integer dbId, Long driveId, Long confId);

    IOThreshold saveThreshold(IOThreshold threshold);

    int deleteThresholds(Integer dbId);

    int deleteThresholdType(Integer dbId, IOThresholdType thresholdType, Long id);

    /**
     * Grades a file's measured latencies against the threshold resolved for its drive and
     * configuration.
     */
    IOLatencyMultiplier getLatencyMultipliers(Integer dbId, FileInfo fileInfo, IOStats stats);
}
