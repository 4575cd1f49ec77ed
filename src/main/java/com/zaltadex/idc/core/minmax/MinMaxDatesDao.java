/*
 * Reads the earliest and latest value of a key's date column from one per-database table into a
 * new MinMaxDates. The table name is the key's table name plus "_" and the database id, so
 * CON_IO_DAY with id 7 queries CON_IO_DAY_7.
 */
package com.zaltadex.idc.core.minmax;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.jdbc.core.RowCallbackHandler;

public class MinMaxDatesDao extends AbstractRepositoryDao {

	private static final String GET_MIN_MAX_TIMES = "SELECT MIN(${columnName}) MIND, MAX(${columnName}) MAXD FROM ${tableName}";

	public MinMaxDates getTableTimes(Integer databaseId, final MinMaxKey timeKey) {
		final MinMaxDates tableTimes = new MinMaxDates();

		String targetTableName = timeKey.getTableName() + "_" + databaseId;
		// The column and table names are substituted into the SQL text itself, not bound as
		// parameters.
		String sql = StrSubstitutor.replace(GET_MIN_MAX_TIMES, Map.of("columnName", timeKey.getDateColumn(), "tableName", targetTableName));
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				Timestamp min;
				Timestamp max;
				// TIMESTAMP columns are read directly; BIGINT columns hold epoch milliseconds.
				// getLong returns 0 for SQL NULL, as on an empty table, so wasNull is needed to
				// turn that back into null instead of the 1970 epoch.
				switch (timeKey.getDateType()) {
				case Types.TIMESTAMP:
					min = rs.getTimestamp("MIND");
					max = rs.getTimestamp("MAXD");
					break;
				case Types.BIGINT:
					min = new Timestamp(rs.getLong("MIND"));
					if (rs.wasNull()) { min = null; }
					max = new Timestamp(rs.getLong("MAXD"));
					if (rs.wasNull()) { max = null; }
					break;
				default:
					// Any other Types code in a key fails the query through this exception.
					throw new IllegalStateException("Unrecognized MinMaxDate format type.");
				}

				// The minimum is set first so the later setMaxTime does not overwrite it. If both
				// values are null, the returned object stays empty.
				if (min != null) tableTimes.setMinTime(min.getTime());
				if (max != null) tableTimes.setMaxTime(max.getTime());
			}
		});

		return tableTimes;
	}
}
