/*
 * Reads date ranges and data-presence checks from per-database summary tables through the
 * inherited JdbcTemplate, building each table name by appending the database id to a fixed prefix.
 * Every query passes an anonymous RowCallbackHandler that writes into a final local holder (an
 * array, an AtomicLong or a DataRange), because anonymous classes can only capture effectively
 * final locals. The holder is read and returned once query returns. The two interval checks share
 * getDataExists, which binds both bounds as timestamps and tests whether a row count is above
 * zero.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.DataRange;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.RowCallbackHandler;

public class TrendReportingDaoJdbc extends AbstractRepositoryDao implements TrendReportingDao {

	private static final String SQL_TREND_DATA_EXISTS_PREFIX = "select count(1) from CON_SAMPLE_SUM_";
	/**
	 * Both bounds are strict, so a row stamped exactly at minDate or maxDate is not counted.
	 */
	private static final String SQL_TREND_DATA_EXISTS_SUFFIX = " where DATEHOUR > ? and DATEHOUR < ?";

	private static final String SQL_STORAGE_DATA_EXISTS_PREFIX = "select count(1) from CON_IO_HOUR_";
	private static final String SQL_STORAGE_DATA_EXISTS_SUFFIX = " where D > ? and D < ?";

	private static final String SQL_TREND_DATA_RANGE_PREFIX = "select PERIOD,min(DATEHOUR) mindate,max(DATEHOUR) maxdate from CON_SAMPLE_SUM_";
	private static final String SQL_TREND_DATA_RANGE_SUFFIX = " group by PERIOD order by PERIOD";

	@Override
	public DataRange getMetricDataRange(final Integer databaseId) {
		StringBuilder sql = new StringBuilder();

		// Each branch of the union tags its row with 0 to 3, so the handler can tell which table a
		// min/max pair came from. For example, a row starting with 2 holds the hourly range.
		sql.append("select 0, min(D), max(D) from CON_METRICS_DETAIL_")
		.append(databaseId)
		.append(" union all ")
		.append("select 1, min(D), max(D) from CON_METRICS_TEN_MINUTE_")
		.append(databaseId)
		.append(" union all ")
		.append("select 2, min(D), max(D) from CON_METRICS_HOUR_")
		.append(databaseId)
		.append(" union all ")
		.append("select 3, min(D), max(D) from CON_METRICS_DAY_")
		.append(databaseId);

		final DataRange range = new DataRange(databaseId);

		getJdbcTemplate().query(sql.toString(), new RowCallbackHandler() {

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp minDate = rs.getTimestamp(2);
				// MIN over an empty table yields NULL, so a null min means that table has no rows
				// and its range on the DataRange is left unset. Max is null in the same case, so
				// it is not checked separately.
				if (minDate != null) {
					Timestamp maxDate = rs.getTimestamp(3);
					int tableType = rs.getInt(1);
					if (tableType == 0) {
						range.setDetailDataRange(minDate.getTime(), maxDate.getTime());
					} else if (tableType == 1) {
						range.setTenMinuteDataRange(minDate.getTime(), maxDate.getTime());
					} else if (tableType == 2) {
						range.setHourlyDataRange(minDate.getTime(), maxDate.getTime());
					} else if (tableType == 3) {
						range.setDailyDataRange(minDate.getTime(), maxDate.getTime());
					}
				}
			}
		});

		return range;
	}

	/**
	 * Returns the most recent daily IO summary time, or null if there is none.
	 */
	@Override
	public Long getIOPerformanceLastDaySummarized(final Integer databaseId) {
		// A one-element array serves as a mutable holder. It stays 0 when max(D) is NULL, which
		// the check below turns into a null result.
		final long[] maxDate = new long[1];
		String sql = "select max(D) from CON_IO_DAY_" + databaseId;
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp time = rs.getTimestamp(1);
				if (time != null) {
					maxDate[0] = time.getTime();
				}
			}
		});
		// A stored time at or before the epoch is also reported as null, not just an empty table.
		if (maxDate[0] <= 0) {
			return null;
		}

		return maxDate[0];
	}

	/**
	 * Returns the most recent storage IO summary time.
	 */
	@Override
	public long getLastStorageIOSummaryTime(Integer databaseId) {
		String sql = "select max(D) from CON_IO_HOUR_" + databaseId;
		// Stays 0 when the hourly IO table is empty, so callers get 0 rather than null.
		final AtomicLong maxTime = new AtomicLong();
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp time = rs.getTimestamp(1);
				if (time != null) {
					maxTime.set(time.getTime());
				}
			}
		});
		return maxTime.longValue();
	}

	/**
	 * Returns true if the database has storage IO summary data from the specified time window.
	 */
	@Override
	public boolean getStorageDataSummarizedInInterval(Integer databaseId, long minDate, long maxDate) {
		String sql = SQL_STORAGE_DATA_EXISTS_PREFIX + databaseId + SQL_STORAGE_DATA_EXISTS_SUFFIX;
		return getDataExists(sql, minDate, maxDate);
	}

	/**
	 * Returns true if the database has trend data published from the specified time window.
	 */
	@Override
	public boolean getTrendDataPublishedInInterval(Integer databaseId, long minDate, long maxDate) {
		String sql = SQL_TREND_DATA_EXISTS_PREFIX + databaseId + SQL_TREND_DATA_EXISTS_SUFFIX;
		return getDataExists(sql, minDate, maxDate);
	}

	private boolean getDataExists(String sql, long minDate, long maxDate) {
		Calendar minDateCal = new GregorianCalendar();
		minDateCal.setTimeInMillis(minDate);
		Calendar maxDateCal = new GregorianCalendar();
		maxDateCal.setTimeInMillis(maxDate);
		// The millisecond bounds are wrapped in Calendars and bound with Types.TIMESTAMP, matching
		// the typed comparison in the SQL suffixes.
		Object[] params = new Object[] { minDateCal, maxDateCal};
		int[] types = new int[] { Types.TIMESTAMP, Types.TIMESTAMP};
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, params, types) > 0;
	}

	@Override
	public long[] getTrendDataRange(Integer databaseId) {
		String sql = SQL_TREND_DATA_RANGE_PREFIX + databaseId + SQL_TREND_DATA_RANGE_SUFFIX;
		// The calendar is passed to getTimestamp so the stored DATEHOUR values are interpreted in
		// this JVM's default time zone.
		final GregorianCalendar repoCal = new GregorianCalendar();
		// Layout is [daily min, daily max, hourly min, hourly max]. Any slot whose period has no
		// rows stays 0, and rows with any other PERIOD value are ignored.
		final long[] ranges = new long[] { 0L, 0L, 0L, 0L};
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String period = rs.getString("period");
				if (period.equalsIgnoreCase("D")) {
					ranges[0] = rs.getTimestamp("mindate", repoCal).getTime();
					ranges[1] = rs.getTimestamp("maxdate", repoCal).getTime();
				} else if (period.equals("H")) {
					ranges[2] = rs.getTimestamp("mindate", repoCal).getTime();
					ranges[3] = rs.getTimestamp("maxdate", repoCal).getTime();
				}
			}
		});
		return ranges;
	}

	@Override
	public long[] getTrendTableDateRange(String tableName) {
		String sql = "select min(DATEHOUR),max(DATEHOUR) from " + tableName;
		final long[] dateRange = new long[2];
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp startDate = rs.getTimestamp(1);
				// wasNull refers to the last column read, the min, which is NULL only for an empty
				// table. In that case the result stays {0, 0}.
				if (!rs.wasNull()) {
					dateRange[0] = startDate.getTime();
					Timestamp endDate = rs.getTimestamp(2);
					dateRange[1] = endDate.getTime();
				}
			}
		});
		return dateRange;
	}
}
