/*
 * Supplies SQL Server SQL generation from its parent class, tagged with the SQLSERVER database
 * type.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;

public class SQLServerSQLTranslator extends AbstractSQLServerSQLTranslator
{
   @Override
   public DatabaseType getDatabaseType()
   {
      // SQLTranslationManager.setTranslators registers this translator under this key.
      return DatabaseType.SQLSERVER;
   }
}
