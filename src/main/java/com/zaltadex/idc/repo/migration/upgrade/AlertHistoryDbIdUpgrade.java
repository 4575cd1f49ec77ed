/*
 * Moves rows from CON_ALERT_HISTORY_OLD into CON_ALERT_HISTORY on a background thread, replacing
 * each row's DBNAME with the matching COND ID. The method returns at once. The thread works back
 * from the newest ACTIONDATE in 30-minute windows, copying and then deleting each window. It stops
 * when it passes the oldest date or the budget of time minutes runs out, and then drops the old
 * table.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migrates CON_ALERT_HISTORY db names to new ids.
 */
public class AlertHistoryDbIdUpgrade {
	public static void migrateAlertHistoryByTime(final int time, final Logger logger, final JdbcTemplate jdbcTemplate) {
		// Rows whose DBNAME has no COND match are not copied, but the delete below removes them
		// along with the rest of the window.
		String migrateQuery = "insert into CON_ALERT_HISTORY select ALERTID, (select ID from COND where NAME = DBNAME), "
				+ " ACTIONDATE, HISTORYID, LEVELNAME, LEVELVALUE, DESCR, LEVELMIN, LEVELMAX, CONTACTEES from CON_ALERT_HISTORY_OLD "
				+ "where (select ID from COND where NAME = DBNAME) is not null and ACTIONDATE >= ? and ACTIONDATE <= ?";
		String dropTableQuery = "delete from CON_ALERT_HISTORY_OLD where ACTIONDATE >= ? and ACTIONDATE <= ?";

		new Thread(() -> {
			try {
				long startTime = System.nanoTime();
				// With time 0 the loop never runs and the old table is dropped at once.
				long maxTime = TimeUnit.MINUTES.toNanos(time);
				long duration = TimeUnit.MINUTES.toMillis(30l);

				// get dates
				ImmutablePair<Timestamp, Timestamp> dates = jdbcTemplate
						.query("select min(ACTIONDATE) as MIND, max(ACTIONDATE) as MAXD from CON_ALERT_HISTORY_OLD",
								(rs) -> {
									if (rs.next()) {
										return ImmutablePair.of(rs.getTimestamp("MIND"), rs.getTimestamp("MAXD"));
									} else {
										return ImmutablePair.of(null, null);
									}
								});

				// On an empty table min and max come back null, so no windows are processed.
				if (dates != null && dates.getLeft() != null && dates.getRight() != null) {
					Timestamp maxDate = new Timestamp(dates.getRight().getTime());
					Timestamp minDate = new Timestamp(maxDate.getTime() - duration);

					while (System.nanoTime() - startTime < maxTime && maxDate.compareTo(dates.getLeft()) >= 0) {
						logger.trace("Inserted {} rows to CON_ALERT_HISTORY.",
								jdbcTemplate.update(migrateQuery, new Object[] { minDate, maxDate }));
						logger.trace("Deleted {} rows from CON_ALERT_HISTORY_OLD.",
								jdbcTemplate.update(dropTableQuery, new Object[] { minDate, maxDate }));

						// advance dates
						maxDate = new Timestamp(minDate.getTime());
						minDate = new Timestamp(minDate.getTime() - duration);
					}
				}
			} catch (Exception e) {
				logger.warn("An error occurred when migrating CON_ALERT_HISTORY.", e);
			} finally {
				// drop the old table
				jdbcTemplate.update("drop table CON_ALERT_HISTORY_OLD");
				logger.trace("Dropped CON_ALERT_HISTORY_OLD.");
			}
		}).start();
	}
}
