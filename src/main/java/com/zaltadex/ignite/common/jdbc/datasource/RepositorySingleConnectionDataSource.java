/*
 * A single-connection data source configured from a Properties set, which also carries the
 * database type it was built for.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Properties;

import org.springframework.jdbc.CannotGetJdbcConnectionException;

public class RepositorySingleConnectionDataSource extends PropertySupportingSingleConnectionDataSource {

	private DatabaseType databaseType;

	public RepositorySingleConnectionDataSource(DatabaseType databaseType, String url, Properties properties,
			boolean suppressClose)
			throws CannotGetJdbcConnectionException {
		// Connection properties are passed through unchanged, and user and password are taken from
		// them rather than given separately.
		super(url, properties, suppressClose);
		this.databaseType = databaseType;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

}
