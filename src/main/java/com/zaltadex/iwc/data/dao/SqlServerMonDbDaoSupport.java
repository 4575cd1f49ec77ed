/*
 * Static helpers that run SQL in a chosen SQL Server catalog by wrapping it in use statements,
 * then switching back to the data source's default catalog afterwards.
 */
package com.zaltadex.iwc.data.dao;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SqlServerMonDbDaoSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerMonDbDaoSupport.class);

    private SqlServerMonDbDaoSupport() {
    }

    /**
     * Opens a connection only to read its current catalog and closes it right away. On
     * SQLException it falls back to master.
     */
    public static String getCatalog(final DataSource dataSource) {
        String catalog = "master";
        try (Connection conn = dataSource.getConnection()) {
            catalog = conn.getCatalog();
        } catch (SQLException e) {
            LOGGER.trace("Exception caught when switching database", e);
            catalog = "master";
        }
        return catalog;
    }

    public static String buildInCatalogSql(final String sql, final String catalog, final DataSource dataSource, final DatabaseType dbType) {
        // SQLSERVER and AZURESQLMI get the catalog switch, AZURESQLDB gets the SQL unchanged, and
        // any other type throws.
        switch (dbType) {
            case SQLSERVER:
            case AZURESQLMI:
                return applyCatalogSwitchToSql(sql, catalog, dataSource);
            case AZURESQLDB:
                return sql;
            default:
                throw new IllegalArgumentException("Cannot build catalog specific query for dbType " + dbType);
        }
    }

    private static String applyCatalogSwitchToSql(final String sql, final String catalog, final DataSource dataSource) {
        final String defaultCatalog = getCatalog(dataSource);
        // Wraps only when the catalogs differ. For example, catalog Sales with default master
        // gives "use [Sales]; <sql>; use [master];".
        if (!Objects.equals(defaultCatalog, catalog)) {
            return "use [" + catalog + "]; " + sql + "; use [" + defaultCatalog + "];";
        }
        return sql;
    }

}
