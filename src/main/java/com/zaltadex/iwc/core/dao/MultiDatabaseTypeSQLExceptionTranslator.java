/*
 * SQLExceptionTranslator that forwards each translation to a Spring
 * SQLErrorCodeSQLExceptionTranslator chosen by database type, which subclasses supply through
 * getDatabaseType on every call. The per-type translators are created once in a static map shared
 * by all instances. Types with no entry, such as UNKNOWN, fall back to a translator built on empty
 * SQLErrorCodes. The static lookup gives the same mapping to callers that already know the type.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLErrorCodes;
import org.springframework.jdbc.support.SQLExceptionTranslator;

/**
 * Wrapper class to use different Spring SQLExceptionTranslators based on the database type.
 */
public abstract class MultiDatabaseTypeSQLExceptionTranslator implements SQLExceptionTranslator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MultiDatabaseTypeSQLExceptionTranslator.class);

	/**
	 * With empty SQLErrorCodes no vendor error codes are known, so this translator relies on
	 * Spring's fallback translation.
	 */
	private static final SQLErrorCodeSQLExceptionTranslator defaultTranslator = new SQLErrorCodeSQLExceptionTranslator(new SQLErrorCodes());

	private static final Map<DatabaseType, SQLErrorCodeSQLExceptionTranslator> translatorMap = new EnumMap<>(DatabaseType.class);

	static {
		// Start populating the exception translator map.
		translatorMap.put(DatabaseType.ORACLE, new SQLErrorCodeSQLExceptionTranslator("Oracle"));
		translatorMap.put(DatabaseType.DB2, new SQLErrorCodeSQLExceptionTranslator("DB2"));
		translatorMap.put(DatabaseType.SYBASE, new SQLErrorCodeSQLExceptionTranslator("Sybase"));
		translatorMap.put(DatabaseType.SQLSERVER, new SQLErrorCodeSQLExceptionTranslator("MS-SQL"));
		// Both Azure variants reuse SQL Server's error codes by naming the same database.
		translatorMap.put(DatabaseType.AZURESQLDB, new SQLErrorCodeSQLExceptionTranslator("MS-SQL"));
		translatorMap.put(DatabaseType.AZURESQLMI, new SQLErrorCodeSQLExceptionTranslator("MS-SQL"));
		translatorMap.put(DatabaseType.MYSQL, new SQLErrorCodeSQLExceptionTranslator("MySQL"));
		translatorMap.put(DatabaseType.POSTGRESQL, new SQLErrorCodeSQLExceptionTranslator("PostgreSQL"));
	}

	private SQLExceptionTranslator getExceptionTranslator() {
		final DatabaseType databaseType = getDatabaseType();

		// A null type from the subclass also misses the map and gets the default, because
		// EnumMap.get(null) returns null.
		final SQLExceptionTranslator translator = translatorMap.get(databaseType);
		if (translator == null) {
			LOGGER.warn("No SQLExceptionTranslator for DatabaseType [{}]. Using default", databaseType);
			return defaultTranslator;
		} else {
			return translator;
		}
	}

	@Override
	public DataAccessException translate(final String task, final String sql, final SQLException ex) {
		return getExceptionTranslator().translate(task, sql, ex);
	}

	public abstract DatabaseType getDatabaseType();

	public static SQLExceptionTranslator getExceptionTranslator(final DatabaseType dbType) {
		// The same mapping as the instance lookup, but without the warning log.
		return translatorMap.getOrDefault(dbType, defaultTranslator);
	}
}
