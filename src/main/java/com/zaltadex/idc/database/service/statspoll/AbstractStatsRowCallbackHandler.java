/*
 * Base RowCallbackHandler for stats queries: processRow delegates each row to processStatsRow and
 * stops query timing on the first row, starting insert-loop timing when inserts follow. A fetch
 * time limit exception is held back when the timing says reading should continue, after which
 * later rows are only counted. done must be called after the query; it logs the timing and
 * rethrows any held timeout.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.exceptions.SQLStatsFetchExceededTimeLimitException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

abstract class AbstractStatsRowCallbackHandler implements RowCallbackHandler {

	SqlStatsTiming statsTiming;
	/**
	 * Query timing is stopped when the first row arrives.
	 */
	private boolean doTiming = true;
	private boolean containsInsert;
	private SQLStatsFetchExceededTimeLimitException timeoutError = null;

	AbstractStatsRowCallbackHandler(SqlStatsTiming statsTiming, boolean containsInsert) {
		this.statsTiming = statsTiming;
		this.containsInsert = containsInsert;
	}

	abstract void processStatsRow(ResultSet rs) throws SQLException;

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		// Once a timeout is stored, rows are no longer processed but are still counted below.
		if (timeoutError == null) {
			if (doTiming) {
				statsTiming.stopQuery();
				if (containsInsert) {
					statsTiming.startInsertLoop();
				}
				doTiming = false;
			}
			try {
				processStatsRow(rs);
			} catch (SQLStatsFetchExceededTimeLimitException e) {
				if (statsTiming.continueToRead()) {
					timeoutError = e;
					statsTiming.startIncompleteRead();
				} else {
					throw e;
				}
			}
		}
		statsTiming.incrementQueryRowCount();
	}

	public void done() {
		statsTiming.logQuery();
		// Rethrow any pending timeout.
		if (timeoutError != null) {
			statsTiming.stopIncompleteRead();
			throw timeoutError;
		}
	}
}
