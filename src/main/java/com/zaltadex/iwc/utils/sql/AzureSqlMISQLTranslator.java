/*
 * All SQL generation is inherited; only the reported database type, Azure SQL Managed Instance, is
 * set here.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;

public class AzureSqlMISQLTranslator extends AbstractSQLServerSQLTranslator {

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.AZURESQLMI;
	}
}
