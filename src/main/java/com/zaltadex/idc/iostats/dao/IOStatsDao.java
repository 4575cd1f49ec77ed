package com.zaltadex.idc.iostats.dao;

import com.zaltadex.idc.iostats.domain.IOStats;

import java.util.List;

/**
 * DAO methods to get Disk Stats data from the monitored database
 *
 * This dao runs against the monitored database only
 */
public interface IOStatsDao {

    /**
     * Returns one entry per file in the monitored instance; unsupported database types give an
     * empty list.
     */
    List<IOStats> getAllIoStats();
    /**
     * Returns 0 for database types without disk stats.
     */
    int getNumberOfFiles();

}
