/*
 * Hashes PostgreSQL sample texts with the PostgreSQL hash function for the shared collection
 * logic.
 */
package com.zaltadex.idc.database.service.sqlexample;

import com.zaltadex.idc.util.SQLHashUtils;

public class PostgreSqlExampleService extends AbstractSQLExamplePollService {

	@Override
	protected Long getSqlExampleHash(String sqlText) {
		return SQLHashUtils.getSQLHashForPostgreSQL(sqlText);
	}
}
