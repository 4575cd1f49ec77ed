/*
 * Hashes MariaDB sample texts with the MySQL hash function for the shared collection logic.
 */
package com.zaltadex.idc.database.service.sqlexample;

import com.zaltadex.idc.util.SQLHashUtils;

public class MariaDBExampleService extends AbstractSQLExamplePollService {

	@Override
	protected Long getSqlExampleHash(String sqlText) {
		return SQLHashUtils.getSQLHashForMySQL(sqlText);
	}
}
