/*
 * All SQL generation is inherited; only the reported database type, Azure SQL Database, is set
 * here.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;

public class AzureSQLTranslator extends AbstractSQLServerSQLTranslator {

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.AZURESQLDB;
	}

}
