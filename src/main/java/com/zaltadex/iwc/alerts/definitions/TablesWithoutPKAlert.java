/*
 * Lists InnoDB tables in user schemas of a MySQL or MariaDB database that have no primary key
 * column, with one true result per table. The query groups column metadata per table and keeps the
 * tables where no column is marked PRI. The DAO returns this as a map whose key is schema.table
 * and whose value is the schema, as the loop reads it. runAlert then rebuilds back-quoted names
 * and a message from each entry.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.util.Map;

/**
 * Returns all user-defined tables without primary key.
 */
public class TablesWithoutPKAlert extends AbstractAlertTask {	
	private String noResultsReturnedMessage = "No tables found";
	
	@Override
	public AlertResultType getResultType() {
		return AlertResultType.BOOLEAN;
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
        TablesWithoutPKDao dao = new TablesWithoutPKDao();
        Map<String, String> tables = dao.runNameValueSql(getMissingPMQuery());

		for (Map.Entry<String, String> table : tables.entrySet()) {
			String schemaName = table.getValue();
			// Strips the schema and the dot from the key, e.g. key 'shop.orders' with schema
			// 'shop' gives substring(5) = 'orders'.
			String tableName = table.getKey().substring(schemaName.length() + 1);
			String resourceName = "`" + schemaName + "`.`" + tableName + "`";
			String resourceMessage = "Table `" + tableName + "` in database schema `" + schemaName + "` " +
					"does not have a primary key defined.";
			addResultValue(resourceName, new BooleanAlertResultValue(true, resourceMessage));
		}		
	}
    
    private String getMissingPMQuery() {
	DatabaseType dbType = getDatabaseType();
	if( dbType != DatabaseType.MYSQL && dbType != DatabaseType.MARIADB) {
	    throw new UnsupportedOperationException("Alert only supported for MySQL databases");
	}

	StringBuffer queryBuffer = new StringBuffer();
	queryBuffer.append("SELECT ");
	queryBuffer.append("     CONCAT(c.table_schema, '.', c.table_name),c.table_schema ");
	queryBuffer.append("FROM ");
	queryBuffer.append("     information_schema.columns c ");
	queryBuffer.append("LEFT JOIN ");
	queryBuffer.append("     information_schema.tables t ");
	queryBuffer.append("ON ");
	queryBuffer.append("     t.table_name = c.table_name AND t.table_schema = c.table_schema ");
	queryBuffer.append("WHERE ");
	queryBuffer.append("     c.table_schema NOT IN ('information_schema', 'mysql', 'performance_schema', 'sys' ) ");
	queryBuffer.append("AND ");
	// Because this filter sits in WHERE, it also drops column rows that found no matching table in
	// the left join.
	queryBuffer.append("     t.engine='InnoDB' ");
	queryBuffer.append("GROUP BY ");
	queryBuffer.append("     c.table_schema,c.table_name ");
	queryBuffer.append("HAVING ");
	// Counts primary key columns per table; a count of zero marks the table as lacking one.
	queryBuffer.append("     sum(if(column_key in ('PRI'), 1,0)) = 0");

	return queryBuffer.toString();
    }
    
    /**
     * Exists only to bind the inherited query helpers to this alert's data source.
     */
    private class TablesWithoutPKDao extends AlertTaskDao {
		private TablesWithoutPKDao() {
		super(TablesWithoutPKAlert.this.getDatabaseDataSource());
	    }
    }
}
