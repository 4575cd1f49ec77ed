/*
 * AutoCloseable holder for one or more temporary tables. The constructor maps each requested name
 * through the SQLTranslator and immediately runs its preparation statements, and close runs the
 * cleanup statements for each table in the same order. Both phases go through handleTempTable,
 * which asks the translator for the statements and for a per-statement flag saying whether a
 * DataAccessException from that statement is ignored. On MySQL the translator is told the table is
 * permanent.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class represents a local temporary table resource which must be closed in order to run proper cleanup queries.
 * This class ensures, that all temporary table resources will be cleaned up properly.
 */
public class TempTableResource implements AutoCloseable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TempTableResource.class);

	private final String[] tempTableNames;
	private final SQLTranslator sqlTranslator;
	private final DatabaseType repositoryDatabaseType;
	private final JdbcTemplate jdbcTemplate;

	public TempTableResource(
			final SQLTranslator sqlTranslator,
			final DatabaseType repoDatabaseType,
			final JdbcTemplate jdbcTemplate,
			final String... tempTableNames) {

		// Rejects a null or empty name list before any SQL runs.
		if (tempTableNames == null || tempTableNames.length == 0) {
			throw new IllegalArgumentException("No temporary tables specified! Please specify at least one temp table name.");
		}

		this.sqlTranslator = sqlTranslator;
		this.repositoryDatabaseType = repoDatabaseType;
		this.jdbcTemplate = jdbcTemplate;
		// Preparation comes last so that jdbcTemplate and repositoryDatabaseType are already set
		// when handleTempTable reads them.
		this.tempTableNames = initTempTables2(tempTableNames, sqlTranslator);
	}

	private String[] initTempTables2(final String[] tempTableNames, final SQLTranslator sqlTranslator) {
		LOGGER.trace("initTempTables({})", (Object) tempTableNames);

		final String[] localTempTableNames = new String[tempTableNames.length];
		for (int i = 0; i < tempTableNames.length; i++) {
			// The stored names are the translated ones, and getTableName returns these rather than
			// the caller's input.
			localTempTableNames[i] = sqlTranslator.getTemporaryTableName(tempTableNames[i]);
			final String tempTableName = localTempTableNames[i];

			// Preparation ignore flags come from the translator's no-argument method, so the
			// lambda does not pass on the table name or permanence.
			handleTempTable(tempTableName, sqlTranslator::getTempTablePrepareSQL, (tableName, isPermanent) -> sqlTranslator.ignoreTempTablePreparationErrors());
		}

		LOGGER.trace("temp tables [{}] created.", (Object) localTempTableNames);

		return localTempTableNames;
	}

	public String getTableName(final int index) {
		// Valid indexes run from 0 to one less than the number of names given to the constructor.
		if (index < 0 || index >= tempTableNames.length) {
			throw new IllegalArgumentException(String.format("No temp table with index %d exists!", index));
		}

		return tempTableNames[index];
	}

	@Override
	public void close() throws Exception {
		// A cleanup failure that is not ignored propagates, and any tables after it are not
		// cleaned.
		for (final String tempTableName : tempTableNames) {
			LOGGER.trace("Cleaning temp table: '{}'", tempTableName);

			handleTempTable(tempTableName, sqlTranslator::getTempTableCleanupSQL, sqlTranslator::ignoreTempTableCleanupErrors);

			LOGGER.trace("Temp table '{}' successfully cleaned.", tempTableName);
		}
	}

	private void handleTempTable(final String tempTableName, final BiFunction<String, Boolean, String[]> sqlFunc, final BiFunction<String, Boolean, boolean[]> catchFunc) {
		// MySQL is the only database type for which the translator is told the table is permanent.
		final boolean isPermanent = repositoryDatabaseType == DatabaseType.MYSQL;
		final String[] sql = sqlFunc.apply(tempTableName, isPermanent);
		// ignoreEx is indexed in step with sql, so the translator must return at least as many
		// flags as statements.
		final boolean[] ignoreEx = catchFunc.apply(tempTableName, isPermanent);

		LOGGER.trace("executing temp table queries with parameters: tableName[{}], isPermanent[{}], ignoreEx[{}]", tempTableName, isPermanent, ignoreEx);

		for (int i = 0; i < sql.length; i++) {
			try {
				jdbcTemplate.update(sql[i]);
			} catch (final DataAccessException e) {
				// Ignored failures are swallowed without logging; the others are logged and
				// rethrown, which skips the remaining statements.
				if (!ignoreEx[i]) {
					LOGGER.warn("Failed to execute temp table query: {}. Exception is: {}", sql[i], e);
					throw e;
				}
			}
		}
	}
}
