package com.zaltadex.iwc.waittime.predominant;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Optional;

/**
 * Interface that should be used to retrieve configuration information to query and process predominant wait data
 *
 * @see PredominantWaitServiceImpl
 */
public interface PredominantWaitService {
    /**
     * Read from the per-database parameter PREDOMINANT_WAIT_THRESHOLD.
     */
    int getPredominantWaitThreshold(int databaseId);


    /**
     * Determine the configuration of how to query data of this wait type
     *
     * @param type - The database type we are analyzing
     * @param waitTypeKey - The wait type key we are looking for
     * @param vmLinked - Whether the instance is linked with a Virtual Machine
     * @return - A configuration for handling this wait type, if one exists
     */
    Optional<PredominantWait> getPredominantWait(DatabaseType type, String waitTypeKey, boolean vmLinked);
}
