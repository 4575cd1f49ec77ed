/*
 * A single-connection data source that also records which database type it connects to. For Oracle
 * it adds one fixed driver property before any connection is opened.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Properties;

public class MonitoredDatabaseSingleConnectionDataSource extends PropertySupportingSingleConnectionDataSource {

	private DatabaseType databaseType;

	public MonitoredDatabaseSingleConnectionDataSource(DatabaseType databaseType, String url, String user,
			String password) {

		super(url, user, password, true);
		this.databaseType = databaseType;
		// The property set here replaces any connection properties, so it has to be set in the
		// constructor, before the first connection is made.
		if (databaseType == DatabaseType.ORACLE) {
			Properties properties = new Properties();
			properties.put("oracle.jdbc.V8Compatible", "true");
			super.setConnectionProperties(properties);
		}
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

}
