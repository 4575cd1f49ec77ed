package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * Custom SQLExceptionTranslator that allows SQLExceptionTranslators for multiple database types.
 *
 * The DatabaseType is obtained from the configured DatabaseTypeProvider.
 */
public class RepositoryDaoSQLExceptionTranslator extends MultiDatabaseTypeSQLExceptionTranslator
{
	private DatabaseTypeProvider databaseTypeProvider;

	public void setDatabaseTypeProvider(final DatabaseTypeProvider databaseTypeProvider) {
		this.databaseTypeProvider = databaseTypeProvider;
	}

	@Override
	public DatabaseType getDatabaseType() {
		if (databaseTypeProvider != null) {
			return databaseTypeProvider.getDatabaseType();
		}
		// A provider must be set before any SQL exception is translated; otherwise translation
		// itself fails with this exception.
		throw new IllegalStateException("No DatabaseType provider set on RepositoryDaoSQLExceptionTranslator");
	}
}
