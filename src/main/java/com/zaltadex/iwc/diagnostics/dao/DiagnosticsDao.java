package com.zaltadex.iwc.diagnostics.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.diagnostics.DpaConTimes;
import com.zaltadex.iwc.diagnostics.StatsInfo;

import java.io.IOException;

/**
 * Dao for accessing Diagnostics data
 *
 */
public interface DiagnosticsDao {

	/**
	 * write text to the named diagnostic log
	 * @param logName name of the diagnostic log
	 * @param text text to write to the log
	 * @throws IOException any errors writing the file
	 */
	void writeDiagnosticLog(String logName, String text) throws IOException;

	/**
	 * Get data for poll connection times.
	 * This is used for getting the top connection time data for a known set of activities in the
	 * DPARepo table CONTIME
	 *
	 * @param type type of the repo database
	 * @return the poll times
	 */
	DpaConTimes getTopRepoPollTimes(DatabaseType type);

	/**
	 * Get data for clean connection times.
	 * This is used for getting the top connection time data of the clean activities in the DPARepo table CONTIME
	 *
	 * @param type type of the repo database
	 * @return the clean times
	 */
	DpaConTimes getTopRepoCleanTimes(DatabaseType type);

	/**
	 * Get StatsInfo holder
	 *
	 * @param type type of the repo database
	 * @return the StatsInfo
	 */
	StatsInfo getTopSqlStats(DatabaseType type);
}
