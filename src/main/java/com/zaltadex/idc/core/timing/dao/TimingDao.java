package com.zaltadex.idc.core.timing.dao;

import com.zaltadex.idc.core.timing.domain.TimingStats;

import java.util.Collection;
import java.util.Date;

/**
 * Interface to utility methods which perform operations on the timing stats table.
 */
public interface TimingDao {

	/**
	 * Issue the command to insert timing stats rows in batch mode.
	 *
	 * @param timingStats A collection of timing stats records
	 */
	void insertTimingStatsBatch(final Collection<TimingStats> timingStats, final Long timingIntervalSecs, final Date date);
}
