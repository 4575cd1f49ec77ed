/*
 * Reports MySQL and MariaDB tables whose index storage is large compared with their data storage.
 * runAlert reads two thresholds from the alert parameters and passes them to the inner IndexDao.
 * IndexDao runs an information_schema query and maps each row to an IndexInfo. Each IndexInfo
 * becomes one numeric result holding the index-to-data percentage. If a threshold is missing or
 * invalid, the run adds nothing and replaces the no-results message with the reason.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.RowMapper;

public class OversizedIndexAlert extends AbstractAlertTask {
	
	/**
	 * Instance state: runAlert overwrites this with the reason when a threshold cannot be used,
	 * and getNoResultsReturnedMessage returns whatever text was set last.
	 */
	private String noResultsReturnedMessage = "No tables having oversized index found";

	@Override
	public AlertResultType getResultType() {
		return AlertResultType.NUMBER;
	}

	@Override
	public boolean containsMultipleResults() {
		return true;
	}

	@Override
	public boolean supportsDatabaseType(DatabaseType databaseType) {
		return databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB;
	}

	@Override
	public String getNoResultsReturnedMessage() {
		return noResultsReturnedMessage;
	}

	@Override
	protected void runAlert() throws Exception {
		// NumberUtils.toInt returns the default -1 for a missing or non-numeric value. A negative
		// result therefore covers absent, unparseable and negative input alike; for example "abc"
		// becomes -1 and the run ends with no results.
		int minimumTableRows = NumberUtils.toInt(getAlertParameterMap().get("MINIMUM_TABLE_ROWS"), -1);
		if (minimumTableRows < 0) {
			noResultsReturnedMessage = "Minimum table rows count could not be parsed to a non-negative number";
			logger.warn(noResultsReturnedMessage);
			return;
		}
		// MINIMUM_FRACTION is a percentage, not a ratio: 150 selects tables whose index bytes
		// exceed one and a half times their data bytes. Only whole numbers parse, and the int is
		// widened to double for getIndexInfo.
		int minimumIndexDataFraction = NumberUtils.toInt(getAlertParameterMap().get("MINIMUM_FRACTION"), -1);
		if (minimumIndexDataFraction < 0) {
			noResultsReturnedMessage = "Minimum Index length to Data length fraction could not be parsed to a non-negative number";
			logger.warn(noResultsReturnedMessage);
			return;
		}
		IndexDao indexDao = new IndexDao();
		List<IndexInfo> indexInfos = indexDao.getIndexInfo(minimumTableRows, minimumIndexDataFraction);
		for (IndexInfo indexInfo : indexInfos) {
			// Each table gives one result keyed by its schema-qualified name, carrying the rounded
			// percentage and the full IndexInfo text.
			addResultValue(indexInfo.getTableName(), new NumericAlertResultValue(indexInfo.getIndexFraction(), indexInfo.toString(), 2));
		}
	}
	
	private class IndexDao extends AlertTaskDao {

		private IndexDao() {
			super(getDatabaseDataSource());
		}

		private List<IndexInfo> getIndexInfo(int minimumTableRows, double minimumIndexDataFraction) {
			if (minimumTableRows < 0) {
				throw new IllegalArgumentException("Minimum table rows count less than 0");
			}
			if (minimumIndexDataFraction < 0) {
				throw new IllegalArgumentException("Minimum fraction less than 0");
			}
			String sql = getOversizedIndexQuery();
			// The values bind by position to the two ? placeholders in the query: the row
			// threshold first, then the percentage threshold.
			Object[] params = new Object[] { minimumTableRows, minimumIndexDataFraction };
			int[] types = new int[] { Types.NUMERIC, Types.NUMERIC };
			return getJdbcTemplate().query(sql, params, types, new RowMapper<IndexInfo>() {
				@Override
				public IndexInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
					// Columns are read by position, so this order must match the SELECT list in
					// getOversizedIndexQuery.
					return new IndexInfo(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getLong(5), rs.getLong(6), rs.getDouble(7), rs.getInt(8));
				}
			});
		}
		
		private String getOversizedIndexQuery() {
			DatabaseType databaseType = getDatabaseType();
			if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB) {
				StringBuffer s = new StringBuffer();
				s.append("SELECT ");
				s.append("     CONCAT(t.table_schema,'.', t.table_name) table_name, ");
				s.append("     engine, ");
				s.append("     table_rows row_count, ");
				s.append("     data_length data_bytes, ");
				s.append("     index_length index_bytes, ");
				s.append("     data_length + index_length total_bytes, ");
				// Example: 200 MB of data and 300 MB of index give 300/200*100 = 150.00.
				s.append("     ROUND(index_length / data_length * 100, 2) index_fraction, ");
				s.append("     i.index_count ");
				s.append("FROM ");
				s.append("     information_schema.TABLES t ");
				s.append("JOIN ");
				s.append("     ( ");
				s.append("     SELECT ");
				s.append("         table_schema, ");
				// Counting only SEQ_IN_INDEX=1 rows counts each index once, however many columns
				// it spans, and the inner join drops tables that have no index.
				s.append("         table_name,count(*) index_count ");
				s.append("     FROM ");
				s.append("         information_schema.STATISTICS ");
				s.append("     WHERE ");
				s.append("         SEQ_IN_INDEX=1 ");
				s.append("     GROUP BY ");
				s.append("         table_schema, table_name ");
				s.append("     ) i ");
				s.append("ON ");
				s.append("     t.table_schema=i.table_schema AND t.table_name=i.table_name ");
				s.append("WHERE ");
				// system schemata are excluded
				s.append("     t.table_schema not in ('information_schema', 'mysql', 'performance_schema') ");
				s.append("AND ");
				s.append("     t.TABLE_TYPE <> 'VIEW' ");
				s.append("AND ");
				// Both threshold tests are strict, so a table exactly at either threshold is not
				// reported, and the fraction test uses the unrounded value.
				s.append("     t.TABLE_ROWS > ? ");
				s.append("AND ");
				s.append("     index_length > 0 ");	
				s.append("AND ");
				s.append("     index_length / data_length * 100 > ? ");
				s.append("ORDER BY ");
				s.append("     index_fraction DESC ");
				return s.toString();
			}
			throw new UnsupportedOperationException("Alert only supported for MySQL databases");
		}

	}
	
	private class IndexInfo {
		
		private final String tableName;
		private final String engine;
		private final long rowCount;
		private final long dataBytes;
		private final long indexBytes;
		private final long totalBytes;
		private final double indexFraction;
		private final int indexCount;

		public IndexInfo(String tableName, String engine, long rowCount, long dataBytes,
				long indexBytes, long totalBytes, double indexFraction, int indexCount) {
			this.tableName = tableName;
			this.engine = engine;
			this.rowCount = rowCount;
			this.dataBytes = dataBytes;
			this.indexBytes = indexBytes;
			this.totalBytes = totalBytes;
			this.indexFraction = indexFraction;
			this.indexCount = indexCount;
		}

		public String getTableName() {
			return tableName;
		}

		public double getIndexFraction() {
			return indexFraction;
		}
		
		@Override
		public String toString() {
			// Byte counts are shown in KB using integer division, so 1536 bytes prints as 1 KB and
			// anything under 1024 bytes prints as 0 KB.
			return "Table name: '" + tableName + "'; Engine: '" + engine + 
					"'; Rows count: " + rowCount + "; Data size: " + (dataBytes / 1024L) + 
					" KB; Index size: " + (indexBytes / 1024L) + 
					" KB; Total size: " + (totalBytes / 1024L) + 
					" KB; Index fraction: " + indexFraction + "%; Index count: " +
					indexCount;
		}
		
	}

}
