/*
 * Checks which JDBC driver class CommonJdbcConnectionUtils.setRepoJdbcDriver sets for repository
 * connections by database type and driver name, and that each JdbcDriver's string form is its
 * class name.
 */
package com.zaltadex.ignite.common.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;

import org.junit.jupiter.api.Test;

class CommonJdbcConnectionUtilsDriverTest {

    /**
     * Builds repository connection properties with the given driver name, lets setRepoJdbcDriver
     * fill in the class, and returns that class name.
     */
    private static String repoDriverFor(DatabaseType databaseType, String jdbcDriverName) {
        ConnectionProperties connectionProperties = new ConnectionProperties(databaseType, ConnectionTarget.REPOSITORY);
        connectionProperties.setJdbcDriverName(jdbcDriverName);
        CommonJdbcConnectionUtils.setRepoJdbcDriver(connectionProperties);
        return connectionProperties.getJdbcDriverClassName();
    }

    @Test
    void mySqlRepositoryUsesMariaDbDriverUnlessMySqlDriverIsNamed() {
        // A null name gives the MariaDB driver, and so does a name that is not the MySQL one.
        assertEquals("org.mariadb.jdbc.Driver", repoDriverFor(DatabaseType.MYSQL, null));
        assertEquals("org.mariadb.jdbc.Driver", repoDriverFor(DatabaseType.MYSQL, "OracleDriver"));
        // The driver name match ignores case: "mysqldriver" selects the MySQL Connector/J class.
        assertEquals("com.mysql.cj.jdbc.Driver", repoDriverFor(DatabaseType.MYSQL, "mysqldriver"));
    }

    @Test
    void oracleAndAzureRepositoriesUseTheirVendorDrivers() {
        assertEquals("oracle.jdbc.OracleDriver", repoDriverFor(DatabaseType.ORACLE, null));
        // Both Azure SQL types get the SQL Server driver.
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", repoDriverFor(DatabaseType.AZURESQLDB, null));
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", repoDriverFor(DatabaseType.AZURESQLMI, null));
    }

    @Test
    void storedDriverNameIsTheDriverClassName() {
        // COND.JDBC_DRIVER is written with toString() and read back against getDriverClassName()
        for (JdbcDriver driver : JdbcDriver.values()) {
            // Every constant's toString() must equal its driver class name, so a stored driver
            // name reads back as the same driver.
            assertEquals(driver.getDriverClassName(), driver.toString());
        }
        // URL prefixes end in a colon, ready for the rest of the JDBC URL.
        assertEquals("jdbc:sqlserver:", JdbcDriver.MS_SQL.getUrlPrefix());
        assertEquals("jdbc:postgresql:", JdbcDriver.POSTGRE_SQL.getUrlPrefix());
    }
}
