/*
 * Base for DAOs on the repository database, built on Spring's JdbcDaoSupport. It works out the
 * repository database type, first from a RepositoryDataSource and otherwise from JDBC metadata. It
 * then uses that type to pick an SQL translator, which TempTableResource uses to create and drop
 * temp tables. It also offers a lazily built named-parameter template, a single-value query that
 * returns an Optional, and a placeholder helper. The SQL translation manager must be injected
 * before a translator or temp table is requested.
 */
package com.zaltadex.iwc.core.dao;

import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class AbstractRepositoryDao extends JdbcDaoSupport {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected SQLTranslationManager sqlTranslationManager;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public void setSqlTranslationManager(final SQLTranslationManager sqlTranslationManager) {
        this.sqlTranslationManager = sqlTranslationManager;
    }

    public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        // Created on the first call from the JdbcTemplate current at that moment, then reused on
        // every later call.
        if (namedParameterJdbcTemplate == null) {
            namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        }
        return namedParameterJdbcTemplate;
    }

    protected SQLTranslator getSqlTranslator() {
        // Resolves the database type afresh on each call, which can mean a metadata lookup each
        // time.
        return sqlTranslationManager.getTranslator(getRepositoryDatabaseType());
    }

    protected DatabaseType getRepositoryDatabaseType() {
        final DataSource dataSource = getDataSource();

        if (dataSource == null) {
            throw new IllegalStateException("No datasource exists");
        }

        DatabaseType type = null;

        // A RepositoryDataSource may still report null, in which case the metadata fallback below
        // runs.
        if (dataSource instanceof RepositoryDataSource) {
            type = ((RepositoryDataSource) dataSource).getDatabaseType();
        }

        if (type == null) {
            try {
                // Product names are matched by lowercase substring; for example "Microsoft SQL
                // Server" contains "sql server" and gives SQLSERVER. Names matching none of the
                // three fall through with type still null.
                final Object product = JdbcUtils.extractDatabaseMetaData(getDataSource(), "getDatabaseProductName");
                if (product != null) {
                    final String productName = product.toString().toLowerCase();
                    if (productName.indexOf("oracle") > -1) {
                        return DatabaseType.ORACLE;
                    } else if (productName.indexOf("sql server") > -1) {
                        return DatabaseType.SQLSERVER;
                    } else if (productName.indexOf("mysql") > -1) {
                        return DatabaseType.MYSQL;
                    }
                }
            } catch (final MetaDataAccessException e) {
                // A metadata failure is logged rather than thrown, so the caller gets UNKNOWN.
                logger.warn("Unexpected error retrieving Repository database type from metadata", e);
            }
        }

        // type is null here after an unmatched product name or a metadata failure, and both cases
        // yield UNKNOWN.
        return type != null ? type : DatabaseType.UNKNOWN;
    }

    public TempTableResource getNewTempTableResourceManager(final String... tempTableName) {
        // The returned resource has already run its preparation SQL; the caller must close it, for
        // example in try-with-resources, so that cleanup runs.
        return new TempTableResource(getSqlTranslator(), getRepositoryDatabaseType(), getJdbcTemplate(), tempTableName);
    }

    protected boolean isDataSourceSet() {
        final DataSource datasource = getDataSource();
        if (datasource == null) {
            return false;
        }

        // A RepositoryDataSource decides for itself; any other non-null data source counts as set.
        if (datasource instanceof RepositoryDataSource) {
            final RepositoryDataSource theRepoDataSource = (RepositoryDataSource) datasource;
            return theRepoDataSource.isDataSourceSet();
        } else {
            return true;
        }
    }

    protected int verifyBatchInsertResults(final int[] results, final int expected) {
        return DaoUtils.verifyBatchInsertResults(results, expected);
    }

    protected <T> Optional<T> executeQueryFor(final Class<T> type, @Language("SQL") final String sql, final Object... args) {
        try {
            // Any runtime failure, including Spring's exception when the query returns no row or
            // several, is logged and becomes an empty Optional, as does a null column value.
            return Optional.ofNullable(getJdbcTemplate().queryForObject(sql, type, args));
        } catch (RuntimeException e) {
            logger.error("Failed to execute query.", e);
            return Optional.empty();
        }
    }

    protected String getPlaceholders(final int numberOfElements) {
        // Joins the marks with ", ": 3 gives "?, ?, ?" and 0 gives an empty string.
        return StringUtils.repeat("?", ", ", numberOfElements);
    }
}
