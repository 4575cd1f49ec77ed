package com.zaltadex.idc.database.service;

import java.util.Date;

/**
 * The Date argument is the monitored database's start time.
 */
public interface StatsPollService extends Service {

    void doStatsPoll(boolean forceDetermineStatsSupported, Date databaseStartTime);

    boolean isStatsSupported();

}
