/*
 * Sets the JDBC_DRIVER column of COND rows by database type. The drivers for SQL Server and Sybase
 * are chosen by two system properties, and every other type gets a fixed driver. All update counts
 * are summed and logged. Any exception is logged and stops the remaining updates.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Changes JDBC_DRIVER column values for databases according to the driver selection system properties
 */
public final class JdbcDriverCondUpgrade {

    @Language("SQL")
    private static final String UPDATE_DRIVER_PER_DB = "update COND set JDBC_DRIVER = ? where DB_TYPE = ?";

    /**
     * Ends with "in " so that updateRowsMultipleDbs can append one placeholder per database type.
     */
    @Language("SQL")
    private static final String UPDATE_DRIVER_MULTIPLE_DBS = "update COND set JDBC_DRIVER = ? where DB_TYPE in ";

    public static void updateJdbcDriverConfig(JdbcTemplate jdbcTemplate, Logger logger) {

        // Boolean.parseBoolean treats anything other than "true" (any case) as false. SQL Server
        // therefore uses jTDS unless the property is set otherwise, and Sybase uses jConnect only
        // when its property is "true".
        boolean jtdsSqlServerDriver = Boolean.parseBoolean(
                System.getProperty("com.zaltadex.ignite.jdbc.sqlserver.useJtdsDriver", "true"));
        boolean jConnectSybaseDriver = Boolean.parseBoolean(
                System.getProperty("com.zaltadex.ignite.jdbc.sybase.useJConnectDriver", "false"));

        try {
            int rows = 0;
            // Azure SQL DB and Azure SQL MI always get the MS_SQL driver. SQL Server joins them
            // only when jTDS is turned off.
            if (jtdsSqlServerDriver) {
                rows += updateRowsForDbType(jdbcTemplate, JdbcDriver.JTDS_SQL_SERVER, DatabaseType.SQLSERVER)
                    + updateRowsMultipleDbs(jdbcTemplate, JdbcDriver.MS_SQL, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI);
            } else {
                rows += updateRowsMultipleDbs(jdbcTemplate, JdbcDriver.MS_SQL, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
                        DatabaseType.AZURESQLMI);
            }
            rows += updateRowsForDbType(jdbcTemplate, JdbcDriver.POSTGRE_SQL, DatabaseType.POSTGRESQL)
                    + updateRowsForDbType(jdbcTemplate, JdbcDriver.MYSQL, DatabaseType.MYSQL)
                    + updateRowsForDbType(jdbcTemplate, JdbcDriver.ORACLE, DatabaseType.ORACLE)
                    + updateRowsForDbType(jdbcTemplate, JdbcDriver.DB2, DatabaseType.DB2)
                    + updateRowsForDbType(jdbcTemplate, JdbcDriver.MARIADB, DatabaseType.MARIADB);
            if (jConnectSybaseDriver) {
                rows += updateRowsForDbType(jdbcTemplate, JdbcDriver.SYBASE, DatabaseType.SYBASE);
            } else {
                rows += updateRowsForDbType(jdbcTemplate, JdbcDriver.JTDS_SYBASE, DatabaseType.SYBASE);
            }

            logger.trace("Updated {} rows in COND.", rows);
        } catch (Exception e) {
            logger.error("An error occurred when setting value for JDBC_DRIVER column.", e);
        }
    }

    /**
     * Both the driver and the type are bound as their toString values.
     */
    private static int updateRowsForDbType(JdbcTemplate jdbcTemplate, JdbcDriver jdbcDriver, DatabaseType databaseType) {
        return jdbcTemplate.update(UPDATE_DRIVER_PER_DB, jdbcDriver.toString(), databaseType.toString());
    }

    /**
     * For MS_SQL with two types the query ends "in (?,?)" and the parameters are the driver
     * followed by each type, in order.
     */
    private static int updateRowsMultipleDbs(JdbcTemplate jdbcTemplate, JdbcDriver jdbcDriver, DatabaseType... databaseTypes) {
        String query = UPDATE_DRIVER_MULTIPLE_DBS +
                "(" + Arrays.stream(databaseTypes).map(db -> "?").collect(Collectors.joining(",")) + ")";
        return jdbcTemplate.update(query, Stream.concat(Stream.of(jdbcDriver.toString()),
                Arrays.stream(databaseTypes).map(DatabaseType::toString)).toArray());
    }
}
