/*
 * Reports, for MySQL and MariaDB, the share of allocated table space that is free in each user
 * base table above a row-count floor, with one numeric result per schema.table. runAlert validates
 * the MINIMUM_TABLE_ROWS parameter. The inner DAO then binds it into a query on
 * information_schema.tables and maps each row into a TableFreespaceInfo, whose percentage becomes
 * the value and whose text becomes the message. Rows arrive sorted by that percentage, highest
 * first.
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

public class TableFreeSpaceAlert extends AbstractAlertTask {
	/**
	 * Replaced in runAlert when the row parameter is invalid, so the empty outcome explains why
	 * nothing was checked.
	 */
	private String noResultsReturnedMessage = "No tables found";
	
	@Override
	public AlertResultType getResultType() {
		return AlertResultType.NUMBER;
	}
	
	@Override
	public boolean containsMultipleResults() {
		return true;
	}

	@Override
	public boolean supportsDatabaseType(DatabaseType type) {
		return type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
	}
	
	@Override
	public String getNoResultsReturnedMessage() {
		return noResultsReturnedMessage;
	}
	
	@Override
	protected void runAlert() throws Exception {
		// toInt yields -1 for a missing or non-numeric value, so both cases fall into the negative
		// check below.
		int minimumRows = NumberUtils.toInt(getAlertParameterMap().get("MINIMUM_TABLE_ROWS"), -1);
		if( minimumRows < 0 ) {
			noResultsReturnedMessage = "Minimum table rows count is not a non-negative number";
			logger.warn(noResultsReturnedMessage);
			return;
		}
		
		TableFreespaceDao dao = new TableFreespaceDao();
		List<TableFreespaceInfo> results = dao.getTableFreespaceInfo(minimumRows);
		for( TableFreespaceInfo info : results ) {
			addResultValue(info.getTableSchema() + "." + info.getTableName(), 
				new NumericAlertResultValue(info.getPercentFreespace(), info.toString(), 2));
		}		
	}
	
	/**
	 * Inner and non-static so its constructor and query builder can reach the enclosing alert's
	 * data source and database type.
	 */
	private class TableFreespaceDao extends AlertTaskDao {
		private TableFreespaceDao() {
			super(TableFreeSpaceAlert.this.getDatabaseDataSource());
		}
		
		/**
		 * Rejects a negative floor before querying; runAlert already returns early in that case.
		 */
		private List<TableFreespaceInfo> getTableFreespaceInfo(int minimumRows) {
			if( minimumRows < 0 ) {
				throw new IllegalArgumentException("Minimum row count less than 0");
			}
			
			Object[] params = new Object[] { minimumRows };
			int[] paramTypes = new int[] { Types.INTEGER };
			
			return getJdbcTemplate().query(getFreeSpaceQuery(), params, paramTypes, new RowMapper<TableFreespaceInfo>() {
				@Override
				public TableFreespaceInfo mapRow(ResultSet rs, int row) throws SQLException {
					// Columns by position: schema, name, data plus index bytes, free bytes, free
					// percentage.
					return new TableFreespaceInfo(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getDouble(5));
				}
			});
		}
		
		private String getFreeSpaceQuery() {
			DatabaseType dbType = TableFreeSpaceAlert.this.getDatabaseType();
			if( dbType != DatabaseType.MYSQL && dbType != DatabaseType.MARIADB ) {
				throw new UnsupportedOperationException("Alert only supported for MySQL databases");
			}
			
			StringBuffer queryBuffer = new StringBuffer();
			queryBuffer.append("SELECT ");
			queryBuffer.append("     table_schema, ");
			queryBuffer.append("     table_name, ");
			queryBuffer.append("     data_length + index_length total_length, ");
			queryBuffer.append("     data_free, ");
			// E.g. 1024 free bytes over 4096 allocated gives 25; a zero total makes MySQL return
			// NULL, which getDouble reads as 0.
			queryBuffer.append("     data_free/(data_length+index_length)*100 percent_freespace ");
			queryBuffer.append("FROM ");
			queryBuffer.append("     information_schema.tables ");
			queryBuffer.append("WHERE ");
			queryBuffer.append("     table_type = 'BASE TABLE' AND ");
			queryBuffer.append("     table_schema NOT IN ('mysql','information_schema','performance_schema') AND ");
			// The comparison is strictly greater, so a floor of 0 leaves out tables whose reported
			// row count is 0.
			queryBuffer.append("table_rows > ? ");
			queryBuffer.append("ORDER BY ");
			queryBuffer.append("     percent_freespace DESC");
			
			return queryBuffer.toString();
		}
	}
	
	private class TableFreespaceInfo {
		private final String tableSchema;
		private final String tableName;
		private final long totalLength;
		private final long dataFree;
		private final double percentFreespace;
		
		public TableFreespaceInfo(String tableSchema, String tableName, long totalLength, long dataFree, double percentFreespace) {
			this.tableSchema = tableSchema;
			this.tableName = tableName;
			this.totalLength = totalLength;
			this.dataFree = dataFree;
			this.percentFreespace = percentFreespace;
		}
		
		public String getTableSchema() {
			return tableSchema;
		}
		
		public String getTableName() {
			return tableName;
		}
		
		public double getPercentFreespace() {
			return percentFreespace;
		}
		
		@Override
		public String toString() {
			// Byte counts are shown as whole kilobytes by integer division, e.g. 1536 bytes reads
			// as 1 KB.
			return "Table schema: '" + tableSchema + "'; Table name: '" + tableName + "'; " + 
				"Total length: " + totalLength/1024 + " KB; Data free: " + dataFree/1024 + " KB; " +
				"Free space: " + percentFreespace + "%";
		}
	}
}
