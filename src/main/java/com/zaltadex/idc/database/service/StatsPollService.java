package com.zaltadex.idc.database.service;

import java.util.Date;

/**
 * The Date argument is the current poll date (the job's fire time).
 */
public interface StatsPollService extends Service {

    void doStatsPoll(boolean startup, Date currentDate);

    boolean isStatsSupported();

}
