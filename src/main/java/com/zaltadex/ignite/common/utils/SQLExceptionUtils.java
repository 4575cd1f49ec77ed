/*
 * Recognizes two kinds of database errors by vendor error code, with the codes chosen from a
 * DatabaseType. One check looks for a missing table anywhere in an exception's cause chain; the
 * other looks for a duplicate key in the root SQLException of a Spring
 * DataIntegrityViolationException.
 */
package com.zaltadex.ignite.common.utils;

import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;

import org.springframework.dao.DataIntegrityViolationException;

public class SQLExceptionUtils
{
	public static boolean tableDoesNotExistsException(Throwable throwable, DatabaseType databaseType) {
		Throwable tmp = throwable;
		// Walks the whole cause chain, so a SQLException wrapped inside other exceptions is still
		// found; a database type not listed here always yields false.
		while (tmp != null) {
			if (tmp instanceof SQLException) {
				SQLException sqlException = (SQLException) tmp;
				if ((databaseType == DatabaseType.ORACLE && sqlException.getErrorCode() == 942)
						|| (databaseType == DatabaseType.SQLSERVER && sqlException.getErrorCode() == 208)
						|| (databaseType == DatabaseType.AZURESQLDB && sqlException.getErrorCode() == 208)
						|| (databaseType == DatabaseType.AZURESQLMI && sqlException.getErrorCode() == 208)
						|| (databaseType == DatabaseType.MYSQL && sqlException.getErrorCode() == 1146)) {
					return true;
				}
			}
			tmp = tmp.getCause();
		}
		return false;
	}

	public static boolean isDupKeyError(DataIntegrityViolationException e, DatabaseType dbType)
	{
		final SQLException exc = Utils.getRootSQLException(e);
		if (exc != null)
		{
			// For database types not listed below, only Integer.MIN_VALUE is compared, so those
			// types match only if the driver reports that exact code.
			int[] errCodes = { Integer.MIN_VALUE };
			if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI) 
			{
				// 2601: Cannot insert duplicate key row in object with unique index ...
				// 2627: Violation of unique constraint/index/primary key...
				errCodes = new int[] { 2627, 2601 };
			}
			else if (dbType == DatabaseType.MYSQL) 
			{
				// This error code is specific to MySQL.
				// 1062: Duplicate entry '<entry>' for key '<key name>'.
				errCodes = new int[] { 1062 };
			}
			else if (dbType == DatabaseType.ORACLE)
			{
				errCodes = new int[] { 1 };
			}

			for (int errCode : errCodes)
			{
				// Both the vendor code and SQLState 23000 must match; the loop returns on the
				// first code that does.
				if (exc.getErrorCode() == errCode && exc.getSQLState().equals("23000"))
				{
					return true;
				}
			}
		}

		return false;
	}	
}
