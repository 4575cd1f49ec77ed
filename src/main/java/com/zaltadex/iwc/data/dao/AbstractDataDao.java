/*
 * Runs an ordered list of SQL statements through the inherited JdbcTemplate. Every entry but the
 * last runs as an update that prepares data, and the last runs as a query whose rows go to the
 * given extractor. The list's cleanup statements run in a finally block, whatever happens before
 * them. extractData passes failures on to the caller. appendSecondaryDataSets instead logs any
 * failure, clears the data set's secondary datasets and returns normally.
 */
package com.zaltadex.iwc.data.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.dao.rch.AbstractDataDimensionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.IgniteDataExtractor;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.data.sql.SQLObjectList;

import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

public abstract class AbstractDataDao extends AbstractRepositoryDao {



    /**
     * With one object, the intermediate step runs nothing and that object is the data query.
     */
    protected void extractData(SQLObject sqlObject, IgniteDataExtractor rse) {
        extractData(new SQLObjectList(sqlObject), rse);
    }

    /**
     * The list of SQL objects must hold at least one entry, because its last entry is taken as the
     * query. Timing values are read only when debug logging is on, so no clock calls are made
     * otherwise.
     */
    protected void extractData(SQLObjectList sqlList, IgniteDataExtractor rse ) {
        boolean debugEnabled = logger.isDebugEnabled();
        long sqlStartTime = debugEnabled ? System.currentTimeMillis() : 0;
        long dataSQLStartTime = sqlStartTime;

        logger.debug("Running primary dataset queries");

        try {

            List<SQLObject> sqlList2 = sqlList.getSqlObjects();
            // Runs entries 0 to size-2 as updates. For example, with three objects the first two
            // run as updates and the third is the query below.
            runIntermediateSQL(sqlList2);
            int sqlSize = sqlList2.size();
            SQLObject dataExtractionSQLObject = sqlList2.get(sqlSize - 1);

            try {
                if (debugEnabled) {
                    logger.debug("Data SQL ({} of {}): {}",
                                 new Object[] { sqlSize, sqlSize, dataExtractionSQLObject });

                    dataSQLStartTime = System.currentTimeMillis();
                }
                runSelect(dataExtractionSQLObject, rse);

                if (debugEnabled) {
                    long sqlEndTime = System.currentTimeMillis();

                    logger.debug("Time to run data retrieval SQL and process data: {} ms",
                                 (sqlEndTime - dataSQLStartTime));
                    logger.debug("Total SQL Time (including data processing): {} ms", (sqlEndTime - sqlStartTime));
                }
            } catch (CannotGetJdbcConnectionException e) {
                throw e;
            } catch (DataAccessException e) {
                logger.error("Failed SQL: {}", dataExtractionSQLObject);
                throw e;
            }
        } finally {
            runCleanupSQL(sqlList.getSqlCleanupObjects());
        }
    }

    /**
     * Runs SQL that retrieves the secondary datasets and appends them to the data set.
     *
     * @param sqlList
     * @param rse
     */
    protected void appendSecondaryDataSets(SQLObjectList sqlList, AbstractDataDimensionDataExtractor rse) {

        // Follows the same setup, query and cleanup order as extractData, but no exception escapes
        // the outer catch.
        boolean debugEnabled = logger.isDebugEnabled();
        long sqlStartTime = debugEnabled ? System.currentTimeMillis() : 0;
        long dataSQLStartTime = sqlStartTime;

        logger.debug("Running secondary dataset queries");
        try {
            List<SQLObject> sqlList2 = sqlList.getSqlObjects();
            runIntermediateSQL(sqlList2);
            int sqlSize = sqlList2.size();
            SQLObject dataExtractionSQLObject = sqlList2.get(sqlSize - 1);

            try {
                if (debugEnabled) {
                    logger.debug("Data SQL ({} of {}): {}",
                                 new Object[] { (sqlSize - 1), sqlSize, dataExtractionSQLObject });
                    dataSQLStartTime = System.currentTimeMillis();
                }
                runSelect(dataExtractionSQLObject, rse);

                if (debugEnabled) {
                    long sqlEndTime = System.currentTimeMillis();
                    logger.debug("Time to run data retreival SQL and process data: {} ms",
                                 (sqlEndTime - dataSQLStartTime));
                    logger.debug("Total SQL Time (including data processing): {} ms", (sqlEndTime - sqlStartTime));
                }
            } catch (CannotGetJdbcConnectionException e) {
                throw e;
            } catch (DataAccessException e) {
                // Logs every entry before the query as successful, the query as failed, and
                // nothing after it.
                logSqlError(e, sqlList2, sqlSize - 1);
                throw e;
            }
        } catch (Exception e) {
            logger.error("Error creating secondary dataset. Secondary dataset will not be added.", e);
            rse.getDataSet().clearSecondaryDataSets();
        } finally {
            runCleanupSQL(sqlList.getSqlCleanupObjects());
        }
    }

    private void runIntermediateSQL(List<SQLObject> sqlList) {
        logger.debug("Running intermediate sql...");
        runSQL(sqlList, true);
    }

    private void runCleanupSQL(List<SQLObject> sqlList) {
        logger.debug("Running clean up sql...");
        runSQL(sqlList, false);
    }

    /**
     * Runs the statements in list order. When skipLastRow is true, the final entry is left out so
     * that it can be run separately as the query.
     */
    private void runSQL(List<SQLObject> sqlList, boolean skipLastRow) {

        boolean debugEnabled = logger.isDebugEnabled();
        long sqlStartTime = debugEnabled ? System.currentTimeMillis() : 0;
        int sqlSize = sqlList.size();

        // For example, four objects with skipLastRow true run the entries at indexes 0 to 2.
        if (skipLastRow) {
            sqlSize--;
        }

        for (int i = 0; i < sqlSize; i++) {
            SQLObject sqlObj = sqlList.get(i);
            // The logged total is the reduced count, so it can be one less than the list size.
            logger.debug("Data SQL ({} of {}): {}", new Object[] { (i + 1), sqlSize, sqlObj });

            try {
                runInsertOrUpdate(sqlObj);
                logger.trace("Successful SQL: {}", sqlList.get(i));

                if (debugEnabled) {
                    long tmpSQLEndTime = System.currentTimeMillis();
                    logger.debug("Time to run SQL: {} ms", (tmpSQLEndTime - sqlStartTime));
                    // Resets the start time so that each logged duration covers only the statement
                    // just run.
                    sqlStartTime = tmpSQLEndTime;
                }
            } catch (CannotGetJdbcConnectionException e) {
                throw e;
            } catch (DataAccessException e) {
                // A statement flagged to ignore errors is logged only at trace level, and the loop
                // goes on to the next statement.
                if (sqlObj.getIgnoreErrors()) {
                    logger.trace("Failed SQL: {}", sqlList.get(i));
                } else {
                    logger.error("Failed SQL: {}", sqlList.get(i));
                    // list the sql statements that will never run:
                    for (int j = i + 1; j < sqlList.size(); j++) {
                        logger.error("SQL not run: {}", sqlList.get(j));
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Statements with no parameters use the plain query overload. Otherwise the bind values and
     * their SQL types are passed together, and they must line up by position.
     */
    private void runSelect(SQLObject sqlObj, IgniteDataExtractor rse) {
        if (sqlObj.getNumberOfParameters() == 0) {
            getJdbcTemplate().query(sqlObj.getSQLStatement(), rse);
        } else {
            getJdbcTemplate().query(sqlObj.getSQLStatement(),
                                    sqlObj.getBindParameterValues(),
                                    sqlObj.getBindParameterTypes(),
                                    rse);
        }
    }

    /**
     * Chooses the update overload by parameter count, the same way runSelect does.
     */
    private void runInsertOrUpdate(SQLObject sqlObj) {
        if (sqlObj.getNumberOfParameters() == 0) {
            getJdbcTemplate().update(sqlObj.getSQLStatement());
        } else {
            getJdbcTemplate().update(sqlObj.getSQLStatement(), sqlObj.getBindParameterValues(), sqlObj.getBindParameterTypes());
        }
    }

    /**
     * Logs the last error that occured. Assumes sqlList has been run up to sqlIndex.
     *
     * @param e
     * @param sqlList
     * @param sqlIndex
     */
    private void logSqlError(DataAccessException e, List<SQLObject> sqlList, int sqlIndex) {
        // The whole block is guarded so that a failure while logging, such as a bad index, only
        // produces a warning and does not hide the original exception the caller rethrows.
        try {
            logger.error("Error running SQL for Ignite Dataset retrieval: {}", e.toString());
            for (int i = 0; i < sqlIndex; i++) {
                logger.error("Successful SQL: {}", sqlList.get(i));
            }
            logger.error("Failed SQL: {}", sqlList.get(sqlIndex));
            for (int i = sqlIndex + 1; i < sqlList.size(); i++) {
                logger.error("SQL not run: {}", sqlList.get(i));
            }
        } catch (Exception e2) {
            logger.warn("Error during IgniteDataSet retrieval error logging", e2);
        }
    }

}
