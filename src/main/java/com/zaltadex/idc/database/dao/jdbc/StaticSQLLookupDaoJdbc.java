/*
 * Looks up the text of a DB2 static SQL statement in the syscat.statements catalog by package
 * schema, package name and section number. lookupStaticSQL caches results per monitored database
 * and key, and runs the lookup only when all three keys are non-null and the configured type is
 * DB2; otherwise it returns null. getDB2StaticSQLText runs the catalog query through the private
 * query helper, which binds the keys, executes and translates SQL errors. It keeps the first
 * returned text, logs misses and errors at debug level and returns null for them, and always
 * records a timing event with the row count. flushCache empties the same named cache that
 * lookupStaticSQL fills.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.StaticSQLLookupDao;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

public class StaticSQLLookupDaoJdbc extends AbstractDaoJdbc implements StaticSQLLookupDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticSQLLookupDaoJdbc.class);

    /**
     * JDBC types for the three placeholders, matched by position: schema and name as VARCHAR,
     * section number as BIGINT.
     */
    private static final int[] DB2_SELECT_STATIC_SQL_TYPES = {Types.VARCHAR, Types.VARCHAR,  Types.BIGINT};
    /**
     * The statement text is cast to BLOB and aliased igniteex, the column name the extractor in
     * getDB2StaticSQLText reads.
     */
    private static final String DB2_SELECT_STATIC_SQL =
            "SELECT CAST(text AS BLOB) igniteex FROM syscat.statements " +
                    "WHERE pkgschema = ? AND pkgname = ? AND sectno = ?";

    /**
     * Gates the lookup, since only DB2 runs the query, and picks the exception translator used in
     * query.
     */
    private DatabaseType databaseType;

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    @Override
    protected void initDao() {
    }

    /**
     * The key includes the database id of this DAO, so the same schema, package and section on two
     * monitored databases get separate cache entries.
     */
    @Override
    @Cacheable(cacheNames = "lookupStaticSQLCache", key = "{#root.target.getDatabaseId(), #p0, #p1, #p2}")
    public String lookupStaticSQL(String packageSchema, String packageName, Long sectionNumber) {
        String sql = null;

        // Example: a null sectionNumber, or any type other than DB2, skips the query and returns
        // null.
        if (packageSchema != null && packageName != null && sectionNumber != null &&
                (databaseType == DatabaseType.DB2)) {
            sql = getDB2StaticSQLText(packageSchema, packageName, sectionNumber);
        }

        return sql;
    }

    @Override
    protected void flushCache() {
        clearCache("lookupStaticSQLCache");
    }

    private String getDB2StaticSQLText(String packageSchema, String packageName, Long sectionNumber) {
        // Taken before any work so the timing recorded in the finally block covers early returns
        // and failures too.
        long startTime = TimingService.getStartTime();
        // Stays 0 on a miss, an error or a missing DataSource, so the timing event then reports
        // zero rows.
        long rowsProcessed = 0;
        String sql = null;
        Connection conn = null;
        DataSource dataSource = null;
        try {
            dataSource = getJdbcTemplate().getDataSource();
            // Returning here still runs the finally block, which releases a null connection and
            // records the timing.
            if (dataSource == null) {
                LOGGER.warn("Error getting DataSource in getDB2StaticSQLText().");
                return null;
            }
            conn = dataSource.getConnection();
            // Turns every row's BLOB into a string through Db2Utils, keeping the catalog's row
            // order.
            ResultSetExtractor<List<String>> rse = (rs) -> {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(Db2Utils.getStringValue(rs.getBlob("igniteex")));
                }
                return list;
            };

            // The cast is needed because query returns Object; it yields null when execution
            // produces no result set.
            List<String> sqlList = (List<String>) query(
                    DB2_SELECT_STATIC_SQL,
                    new Object[]{packageSchema, packageName, sectionNumber},
                    DB2_SELECT_STATIC_SQL_TYPES,
                    dataSource,
                    databaseType,
                    rse);

            // Only the first row is used. Example: 3 matching rows return the first text, log the
            // count 3 and report 3 rows processed.
            if (sqlList != null && !sqlList.isEmpty()) {
                sql = sqlList.get(0);
                if (sqlList.size() > 1) {
                    LOGGER.debug(
                            "Find DB2 static SQL text for package schema [{}], " +
                                    "package name [{}] and section number [{}] returned [{}] row(s).",
                            packageSchema, packageName, sectionNumber, sqlList.size());
                }
                rowsProcessed = sqlList.size();
            } else {
                LOGGER.debug(
                        "Could not find DB2 static SQL text for package schema [{}], " +
                                "package name [{}] and section number [{}].",
                        packageSchema, packageName, sectionNumber);
            }
        } catch (DataAccessException ex) {
            LOGGER.debug(
                    "Error occurred retrieving DB2 static SQL text for package schema [{}], " +
                            "package name [{}] and section number [{}].",
                    packageSchema, packageName, sectionNumber, ex);
        } catch (SQLException se) {
            LOGGER.debug(
                    "Error occurred retrieving DB2 static SQL text for package schema [{}], " +
                            "package name [{}] and section number [{}].",
                    packageSchema, packageName, sectionNumber, se);
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
            TimingService.end(TimingEvent.TEXTPOLL_DB2_FETCH, startTime, getDatabaseId(), rowsProcessed);
        }
        return sql;
    }

    /**
     * Prepares the statement, binds each argument with the type at the same index (argTypes needs
     * at least as many entries as args), executes it and hands the result set to the extractor. A
     * first result that is an update count returns null. Any SQLException is turned into a
     * DataAccessException by the translator for the given database type.
     */
    private <T> Object query(String sql, Object[] args, int[] argTypes,
                             DataSource dataSource,
                             DatabaseType databaseType,
                             ResultSetExtractor<T> resultSetExtractor)
            throws DataAccessException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareCall(sql);
            for (int i = 0; i < args.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                ps.setObject(i + 1, args[i], argTypes[i]);
            }
            // execute returns false when the first result is an update count or there is no
            // result.
            if (!ps.execute()) {
                return null;
            }
            return resultSetExtractor.extractData(ps.getResultSet());
        } catch (SQLException ex) {
            // The resources are nulled after closing so the finally block does not close them a
            // second time.
            JdbcUtils.closeResultSet(rs);
            rs = null;
            JdbcUtils.closeStatement(ps);
            ps = null;
            // The translator is chosen by database type and labels the failure with the task name
            // StatementCallback.
            throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(databaseType)
                                                         .translate("StatementCallback", sql, ex);

        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            DataSourceUtils.releaseConnection(conn, dataSource);
        }
    }

}
