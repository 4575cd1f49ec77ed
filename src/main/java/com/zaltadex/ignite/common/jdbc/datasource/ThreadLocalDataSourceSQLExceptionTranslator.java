/*
 * Translates SQLExceptions into Spring data-access exceptions, choosing the error-code table by
 * the database type bound to the current thread. Types are mapped to Spring database names through
 * a configurable map.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLErrorCodes;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public class ThreadLocalDataSourceSQLExceptionTranslator implements SQLExceptionTranslator {

	private static final SQLExceptionTranslator DEFAULT_TRANSLATOR = new SQLErrorCodeSQLExceptionTranslator(new SQLErrorCodes());
	
	/**
	 * Holds one translator per database type so that the error codes are loaded only on the first
	 * translation for that type.
	 */
	private Map<DatabaseType, SQLExceptionTranslator> translatorMap = new HashMap<>();
    private Map<String, String> databaseTypeNameToDatabaseNameMap = new HashMap<>();
	
	public void setDatabaseTypeNameToDatabaseNameMap(Map<String, String> databaseTypeNameToDatabaseNameMap) {
		this.databaseTypeNameToDatabaseNameMap = databaseTypeNameToDatabaseNameMap;
	}
	
	@Override
	public DataAccessException translate(String task, String sql, SQLException ex) {
		
		DatabaseType databaseType = ThreadBoundDataSource.getDatabaseType();
		SQLExceptionTranslator translator = translatorMap.get(databaseType);
		
		// For example, if a type's name maps to a database name, a translator for that name is
		// created and cached. If the name is not mapped, the shared default translator is used and
		// is not cached, so the lookup is repeated on each call.
		if ( translator == null ) {
			String databaseName = databaseTypeNameToDatabaseNameMap.get(databaseType.toString());
			if ( databaseName != null ) {
				translator = new SQLErrorCodeSQLExceptionTranslator(databaseName);
				translatorMap.put(databaseType, translator);
			} else {
				translator = DEFAULT_TRANSLATOR;
			}
		}
		
		return translator.translate(task, sql, ex);
		
	}

}
