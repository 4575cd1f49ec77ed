/*
 * Computes a wait-time figure for one monitored database from repository data over the last
 * alert-frequency window. runAlert must set databaseId and create the DAO first; processParameters
 * then fills the averaging flag, minimum execution count and dimension filters, and setDateRange
 * fills dateRangeCalendars, all shared state read by the DAO queries. In total mode the result is
 * the summed wait seconds; in average mode it is that sum divided by the statement's execution
 * count, which requires a HASH filter. Missing data or too few executions produce a 0.0 result
 * carrying a message instead.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;
import com.zaltadex.iwc.data.DataDimension;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;

/**
 * This alert checks the most recent interval of DPA detailed data. If
 * 'SQL' processes 'Event' X for at least Y seconds out of the last Z seconds,
 * the alert will be triggered.
 * 
 * The alert allows the specification of a time duration or average time.
 */
public class WaitTimeAlert extends AbstractAlertTask {
	private Integer databaseId;
	private WaitTimeDao dao;

	private boolean averageCalc = false;
	/**
	 * Restored to 1 whenever the EXECS value is not an integer.
	 */
	private int minExecs = 1;
	private final Map<DataDimension, String> dimensionFilters = new HashMap<DataDimension, String>();
	/**
	 * Start and end of the queried window, replaced by setDateRange; the DAO queries treat index 0
	 * as inclusive and index 1 as exclusive.
	 */
	private Calendar[] dateRangeCalendars = new Calendar[2];

	public AlertResultType getResultType() {
		return AlertResultType.NUMBER;
	}

	protected void runAlert() throws Exception {
		databaseId = getDatabaseAlert().getDatabase().getId();
		dao = new WaitTimeDao();
		processParameters();

		if (averageCalc && dimensionFilters.get(DataDimension.SQL) == null) {
			throw new IllegalStateException(
					"Requested average calculation but no SQL Hash value was provided");
		}

		long timeSliceTimeStamp;
		// Average mode anchors the window on the last published time slice, total mode on the
		// newest detailed row; a 0 from either means nothing was found.
		if (averageCalc) {
			timeSliceTimeStamp = dao.getLastPublishedTimeSlice();
			if (timeSliceTimeStamp == 0) {
				final String noDataMessage = "No monitoring data has been published for database ["
						+ getDatabase().getName() + "]";
				final NumericAlertResultValue alertResult = new NumericAlertResultValue(
						0.0, noDataMessage, 0);
				addResultValue(alertResult);
				return;
			}
		} else {
			timeSliceTimeStamp = dao.getLastDetailedDataTimestamp();
			if (timeSliceTimeStamp == 0) {
				final String noDataMessage = "No monitoring data has been collected for database ["
						+ getDatabase().getName() + "]";
				final NumericAlertResultValue alertResult = new NumericAlertResultValue(
						0.0, noDataMessage, 0);
				addResultValue(alertResult);
				return;
			}
		}

		setDateRange(timeSliceTimeStamp);

		int execCount = 1;
		if (averageCalc) {
			execCount = dao.getSQLExecutionCount();
			// For example EXECS=5 with 3 executions gives the minimum-not-met message, while zero
			// executions gets its own message even when EXECS is 0.
			if (execCount <= 0 || execCount < minExecs) {
				String errorMsg;
				if (execCount <= 0) {
					errorMsg = "No executions for the SQL Statement were reported. "
							+ "Statistics for the SQL may not have been available.";
				} else {
					errorMsg = "The minimum number of executions was not met [minimum="
							+ minExecs + ", actual=" + execCount + "].";
				}
				final NumericAlertResultValue alertResult = new NumericAlertResultValue(
						0.0, errorMsg, 0);
				addResultValue(alertResult);
				return;
			}
		}

		double totalExecDur = dao.getTotalExecutionTime();
		// Total mode keeps execCount at 1, so the result is the raw sum; average mode divides,
		// e.g. 12.0 seconds over 4 executions gives 3.0.
		double millis = totalExecDur / execCount;

		final NumericAlertResultValue alertResult = new NumericAlertResultValue(
				millis, 4);
		addResultValue(alertResult);
	}

	private void setDateRange(long timeSliceTimeStamp) {
		// The window is one alert period ending at the time slice, e.g. a 300000 ms frequency
		// ending at 10:05:00 covers 10:00:00 up to 10:05:00.
		long startTS = timeSliceTimeStamp
				- getDatabaseAlert().getAlertFrequencyInMillis();
		final Calendar startDate = new GregorianCalendar();
		startDate.setTimeInMillis(startTS);

		final Calendar endDate = new GregorianCalendar();
		endDate.setTimeInMillis(timeSliceTimeStamp);

		dateRangeCalendars = new Calendar[] { startDate, endDate };
	}

	private void processParameters() {
		final Map<String, String> alertParameters = getDatabaseAlert()
				.getAlertParameters();
		for (Map.Entry<String, String> entry : alertParameters.entrySet()) {
			final String parmName = entry.getKey();
			// Null keys are skipped; CALC and EXECS match in any case, while filter names below
			// must match exactly in upper case, and unknown names or empty values are ignored.
			if (parmName == null) {
				continue;
			}
			final String parmValue = entry.getValue();
			if (parmName.equalsIgnoreCase("CALC")) {
				// Any value other than AVERAGE in some case, including null, selects total mode.
				averageCalc = "AVERAGE".equalsIgnoreCase(parmValue);
			} else if (parmName.equalsIgnoreCase("EXECS")) {
				try {
					minExecs = Integer.parseInt(parmValue);
				} catch (NumberFormatException e) {
					minExecs = 1;
				}
			} else {
				// otherwise, it is a filter
				if (!StringUtils.isEmpty(parmValue)) {
					if (parmName.equals("HASH")) {
						dimensionFilters.put(DataDimension.SQL, parmValue);
					} else if (parmName.equals("EVENT")) {
						dimensionFilters.put(DataDimension.WAIT, parmValue);
					} else if (parmName.equals("PROGRAM")) {
						dimensionFilters.put(DataDimension.PROGRAM, parmValue);
					} else if (parmName.equals("DBUSER")) {
						dimensionFilters.put(DataDimension.DBUSER, parmValue);
					} else if (parmName.equals("OSUSER")) {
						dimensionFilters.put(DataDimension.OSUSER, parmValue);
					} else if (parmName.equals("MACHINE")) {
						dimensionFilters.put(DataDimension.MACHINE, parmValue);
					} else if (parmName.equals("DATABASE")) {
						dimensionFilters.put(DataDimension.DATABASE, parmValue);
					} else if (parmName.equals("WAIT_INSTRUMENT")) {
						dimensionFilters.put(DataDimension.WAIT_INSTRUMENT,
								parmValue);
					} else if (parmName.equals("OPERATION")) {
						dimensionFilters.put(DataDimension.OPERATION,
								parmValue);
					}
				}
			}
		}
	}

	private class WaitTimeDao extends AlertTaskDao {
		WaitTimeDao() {
			super(WaitTimeAlert.this.getRepositoryDataSource());
		}

		/**
		 * Sums EXECS for the hashed statement over the window, binding the HASH value as NUMERIC.
		 */
		int getSQLExecutionCount() {
			final String sql = "select sum(EXECS) from CONSS_" + databaseId
					+ " where D>=? and D<? and H=?";
			final Object[] params = new Object[] { dateRangeCalendars[0],
					dateRangeCalendars[1],
					dimensionFilters.get(DataDimension.SQL) };
			final int[] types = new int[] { Types.TIMESTAMP, Types.TIMESTAMP,
					Types.NUMERIC };
			return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, params,
					types);
		}

		/**
		 * 
		 * @return - seconds of execution time
		 */
		double getTotalExecutionTime() {
			final List<Object> params = new ArrayList<Object>();
			final List<Integer> types = new ArrayList<Integer>();
			final StringBuffer sb = new StringBuffer();

			final StringBuffer fromBuf = new StringBuffer();
			final StringBuffer whereBuf = new StringBuffer();

			// Clauses and bind values are appended together in one pass, so placeholders and
			// params stay aligned whatever order the HashMap yields the filters in.
			fromBuf.append(" from CONSW_").append(databaseId).append(" SW");

			whereBuf.append(" where SW.D >= ? and SW.D < ?");
			params.add(dateRangeCalendars[0]);
			types.add(Types.TIMESTAMP);
			params.add(dateRangeCalendars[1]);
			types.add(Types.TIMESTAMP);

			// Add any filter dimensions
			for (final Map.Entry<DataDimension, String> filter : dimensionFilters
					.entrySet()) {
				final DataDimension dim = filter.getKey();
				final String value = filter.getValue();
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				final String dimColumn = dim
						.getDataColumn(getDatabaseType());
				final String lookupTable = dim.getLookupTable(Objects.toString(
						databaseId, null), getDatabaseType());
				whereBuf.append(" and SW.").append(dimColumn).append("=");
				// SQL hashes and dimensions without a lookup table compare the stored column
				// directly to a NUMERIC bind value; the rest join the lookup table on its id
				// column and match its NAME.
				if (lookupTable == null || dim == DataDimension.SQL) { // no
					// lookup
					// table
					whereBuf.append("?");
					params.add(value);
					types.add(Types.NUMERIC);
				} else {
					// Join the lookup table
					fromBuf.append(",").append(lookupTable);

					final String lookupColumn = dim.getLookupIdColumn();
					whereBuf.append(lookupTable).append(".").append(lookupColumn);
					// A WAIT filter of exactly RAC matches the lookup group GRP instead of one
					// wait name and adds no bind value.
					if (dim == DataDimension.WAIT && value.equals("RAC")) {
						whereBuf.append(" and ").append(lookupTable)
								.append(".GRP=\'RAC\'");
					} else {
						whereBuf.append(" and ").append(lookupTable)
								.append(".NAME=?");
						params.add(value);
						types.add(Types.VARCHAR);
					}
				}
			}

			// QP is summed and divided by 100.0, giving the seconds the method documents.
			sb.append("select sum(SW.QP)/100.0");
			sb.append(fromBuf.toString());
			sb.append(whereBuf.toString());
			final String sql = sb.toString();

			final Object[] paramArr = params.toArray(new Object[params.size()]);
			final int[] typesArr = new int[types.size()];
			for (int i = 0; i < typesArr.length; i++) {
				typesArr[i] = types.get(i).intValue();
			}
			final String resultStr = getJdbcTemplate().queryForObject(
					sql, paramArr, typesArr, String.class);
			// A sum over no matching rows comes back null, which is reported as 0.0.
			return resultStr == null ? 0.0 : Double.parseDouble(resultStr);
		}

		long getLastDetailedDataTimestamp() {
			final String sql = "select max(D) from CONSW_" + databaseId;
			final GregorianCalendar repoCal = new GregorianCalendar();
			final List<Timestamp> results = getJdbcTemplate().query(sql,
					new RowMapper<Timestamp>() {
						public Timestamp mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							// repoCal, in the JVM default zone, tells the driver how to interpret
							// the stored timestamp.
							Timestamp timestamp = rs.getTimestamp(1, repoCal);
							return timestamp;
						}
					});

			long timeSlice = 0;
			// max over an empty table yields one null row, which leaves the result at 0, the
			// caller's no-data signal.
			if (!results.isEmpty()) {
				final Timestamp dbTimeSlice = results.get(0);
				if (dbTimeSlice != null) {
					timeSlice = dbTimeSlice.getTime();
				}
			}
			return timeSlice;
		}

		long getLastPublishedTimeSlice() {
			// Only time slices marked PUB = 'Y' count.
			final String sql = "select max(IEDX) from CONTT_" + databaseId
					+ " where PUB=\'Y\'";
			final GregorianCalendar repoCal = new GregorianCalendar();
			final List<Timestamp> results = getJdbcTemplate().query(sql,
					new RowMapper<Timestamp>() {
						public Timestamp mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							Timestamp timestamp = rs.getTimestamp(1, repoCal);
							return timestamp;
						}
					});

			long timeSlice = 0;
			if (!results.isEmpty()) {
				final Timestamp dbTimeSlice = results.get(0);
				// the timeslice should be the max(IEDX) plus
				// 1 second
				if (dbTimeSlice != null) {
					timeSlice = dbTimeSlice.getTime() + 1000;
				}
			}
			return timeSlice;
		}
	}
}
