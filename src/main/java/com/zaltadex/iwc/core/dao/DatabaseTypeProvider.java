/*
 * Single-method source of a DatabaseType, used by RepositoryDaoSQLExceptionTranslator to choose
 * per-database error translation.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;

public interface DatabaseTypeProvider
{
	DatabaseType getDatabaseType();
}
