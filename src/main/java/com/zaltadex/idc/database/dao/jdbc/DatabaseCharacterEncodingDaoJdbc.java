/*
 * Reads the character encoding of a monitored database by running a vendor-specific query chosen
 * by its DatabaseType. Oracle rows are combined into one string, and every other supported type
 * must return exactly one single-column value. All queries pass through the last private query
 * method. It takes a connection through DataSourceUtils, runs a plain Statement, and extracts rows
 * with the supplied extractor. It translates any SQLException with a translator for the database
 * type and always releases the result set, statement and connection.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.DatabaseCharacterEncodingDao;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.StringUtils;

public class DatabaseCharacterEncodingDaoJdbc implements DatabaseCharacterEncodingDao {
    /**
     * SQL Server and Azure SQL Managed Instance share this query. Azure SQL Database converts to
     * sysname instead.
     */
    private static final String SQL_SERVER_CHAR_SET =
        "select convert(nvarchar(128), serverproperty('SqlCharSetName'))";

    private static final String AZURE_DB_CHAR_SET =
        "select convert(sysname, serverproperty('SqlCharSetName'))";

    /**
     * Returns up to two rows, one for each named NLS parameter.
     */
    private static final String ORACLE_CHAR_SET =
        "select parameter, value from nls_database_parameters where parameter in ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')";

    /**
     * The join keeps the syscharsets entry whose id equals the configured default character set
     * id, limited to csid 0.
     */
    private static final String SYBASE_CHAR_SET =
        "select cs.name charsetname " +
        "from master..sysconfigures x, master..syscharsets cs " +
        "where lower(x.name) = 'default character set id' and x.value = cs.id and cs.csid = 0";

    private static final String DB2_CHAR_SET =
        "select value from sysibmadm.dbcfg where name = 'codeset'";

    private static final String MYSQL_CHAR_SET = "SELECT @@character_set_database";

    private static final String POSTGRE_CHAR_SET = "SHOW SERVER_ENCODING";


    /**
     * The result starts empty, so an Oracle query returning no rows yields "". Types without a
     * case, including null-free values not listed, throw IllegalArgumentException.
     */
    public String getDatabaseCharacterEncoding(MonitoredDatabaseDataSource dataSource) {
        String characterEncoding = "";

        DatabaseType databaseType = dataSource.getDatabaseType();

        switch (databaseType) {
        case ORACLE:
            List<NameValuePair> nameValuePairs =
                query(ORACLE_CHAR_SET, dataSource, databaseType, new RowMapper<NameValuePair>() {
                    public NameValuePair mapRow(ResultSet rs, int rowNum) throws SQLException {
                        String name = rs.getString("PARAMETER");
                        String value = rs.getString("VALUE");
                        return new NameValuePair(name, value);
                    }
                });

            // Set the character encoding to the character set and national character set.
            for (NameValuePair pair : nameValuePairs) {
                // The first value with text becomes the base, and each later value is appended
                // with an NCHAR label. Rows AL32UTF8 then AL16UTF16 give "AL32UTF8,
                // NCHAR:AL16UTF16". If the first value is null or empty, the next value replaces
                // it instead of being appended.
                if (StringUtils.hasText(characterEncoding)) {
                    characterEncoding += ", NCHAR:" + pair.getValue();
                } else {
                    characterEncoding = pair.getValue();
                }
            }
            break;

        case SQLSERVER:
        case AZURESQLMI:
            characterEncoding =
                    (String)queryForObject(SQL_SERVER_CHAR_SET, dataSource, databaseType, String.class);
            break;

        case AZURESQLDB:
            characterEncoding =
                    (String)queryForObject(AZURE_DB_CHAR_SET, dataSource, databaseType, String.class);
            break;

        case SYBASE:
            characterEncoding =
                    (String)queryForObject(SYBASE_CHAR_SET, dataSource, databaseType, String.class);
            break;

        case DB2:
            characterEncoding =
                    (String)queryForObject(DB2_CHAR_SET, dataSource, databaseType, String.class);
            break;

        case MYSQL:
            characterEncoding =
                    (String)queryForObject(MYSQL_CHAR_SET, dataSource, databaseType, String.class);
            break;

        case POSTGRESQL:
            characterEncoding =
                    (String)queryForObject(POSTGRE_CHAR_SET, dataSource, databaseType, String.class);
            break;

        default:
            throw new IllegalArgumentException("Invalid database type.");
        }

        return characterEncoding;
    }

    /**
     * SingleColumnRowMapper converts the only column to clazz. requiredSingleResult throws an
     * EmptyResultDataAccessException for zero rows and an IncorrectResultSizeDataAccessException
     * for more than one. The Object return type is why callers cast.
     */
    private <T>Object queryForObject(String sql, DataSource dataSource,
                                     DatabaseType databaseType, Class<T> clazz)
                                     throws DataAccessException {
        return DataAccessUtils.requiredSingleResult(query(sql, dataSource, databaseType,
                                                          new SingleColumnRowMapper<T>(clazz)));
    }

    private <T>List<T> query(String sql, DataSource dataSource,
                             DatabaseType databaseType, RowMapper<T> rowMapper)
                             throws DataAccessException {

        // RowMapperResultSetExtractor maps every row in order into a list.
        return query(sql, dataSource, databaseType, new RowMapperResultSetExtractor<T>(rowMapper));
    }

    /**
     * DataSourceUtils reuses a connection bound to the current Spring transaction. In that case
     * releaseConnection leaves it open instead of closing it.
     */
    private <T>List<T> query(String sql, DataSource dataSource,
                             DatabaseType databaseType, ResultSetExtractor<List<T>> resultSetExtractor)
                             throws DataAccessException {
        ResultSet resultSet = null;
        Statement statement = null;
        Connection connection = null;

        try {
            // Connect to the database.
            connection = DataSourceUtils.getConnection(dataSource);

            // Get the statement.
            statement = connection.createStatement();

            // Execute the query.
            resultSet = statement.executeQuery(sql);

            // Extract the results.
            return resultSetExtractor.extractData(resultSet);
        } catch (SQLException exception) {
            // Close the currently open result set and statement.
            JdbcUtils.closeResultSet(resultSet);
            // The result set and statement are closed before translating.
            JdbcUtils.closeStatement(statement);
            // Nulling the references makes the matching close calls in finally do nothing, since
            // JdbcUtils ignores null.
            resultSet = null;
            statement = null;

            // Translate the exception.
            SQLExceptionTranslator sqlExceptionTranslator = null;
            // A translator for the database type maps vendor error codes to Spring
            // DataAccessException subclasses. The translated exception is thrown, and finally
            // still releases the connection.
            sqlExceptionTranslator = MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(databaseType);
            throw sqlExceptionTranslator.translate("StatementCallback", sql, exception);
        } finally {
            // Close the result set and statement and release the connection.
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeStatement(statement);
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }
}
