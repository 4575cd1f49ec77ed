package com.zaltadex.idc.repo.migration.ddl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Generic superclass for different SQL flavors of various databases.
 */
public abstract class DDLTranslator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String SQL_TYPES_FILE_NAME = "DDLTranslator-sql-types.properties";

    private static final String NVARCHAR = "NVARCHAR";
    private static final String VARCHAR = "VARCHAR";
    private static final String NCLOB = "NCLOB";
    private static final String CLOB = "CLOB";

    /** Repository Properties */
    protected RepositoryProperties repositoryProperties;

    /** Connection to the repository */
    protected Connection connection;

    /** Mapping between SQL data types and database-specific names. */
    protected Properties sqlTypes = new Properties();

    /**
     * Must be called before getColumnType; otherwise the map is empty and every type passes
     * through unchanged.
     */
    public void init() throws Exception {
        InputStream inputStream = getClass().getResourceAsStream(SQL_TYPES_FILE_NAME);
        // A missing resource fails fast with IllegalStateException instead of silently leaving
        // every type unmapped.
        Assert.state(inputStream != null, "Could not find resource [" + SQL_TYPES_FILE_NAME + "].");
        try {
            sqlTypes.load(inputStream);
        } catch (RuntimeException e) {
            logger.warn("Could not load resource [" + SQL_TYPES_FILE_NAME + "].", e);
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        logger.debug("Loaded resource [" + SQL_TYPES_FILE_NAME + "].");
    }

    /**
     * @return the repositoryProperties
     */
    public RepositoryProperties getRepositoryProperties() {
        return repositoryProperties;
    }

    /**
     * @param repositoryProperties the repositoryProperties to set
     */
    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public String getCatalog() {
        return null;
    }

    public String getSchema() {
        return null;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String escapeTableName(String schema, String tableName) {

        // A schema that is null trims to null and is left off, as is any schema when the dialect
        // lacks schema support.
        if (StringUtils.hasText(schema) && supportsSchemas()) {
            return schema + "." + tableName;
        }

        return tableName;
    }

    public String escapeColumnName(String columnName) {
        return columnName;
    }

    public boolean supportsSchemas() {
        return true;
    }

    public boolean supportsTablespaces() {
        return false;
    }

    public String getTableSpaceQuery(String table) {
        return null;
    }

    /*
     * If this method returns true, then the table portion of the DROP INDEX TABLE statement is required.
     */
    public boolean dropIndexRequiresTableName() {
        return false;
    }

    public String getColumnType(String sqlType) {
        // Falls back to the input type when no mapping exists, e.g. "INTEGER" with no
        // "INTEGER.ORACLE" entry stays "INTEGER".
        return this.sqlTypes.getProperty(getSqlTypesKey(sqlType), sqlType);
    }

    public String sqlConcatenate(String leftsql, String rightsql) {
        return "CONCAT(" + leftsql + ", " + rightsql + ")";
    }

    private String getSqlTypesKey(String sqlType) {
        // The key has the form TYPE.DBTYPE, e.g. "nvarchar" on a server without double-byte
        // characters becomes "VARCHAR.ORACLE".
        StringBuffer key = new StringBuffer();
        Assert.notNull(sqlType, "SQL data type must not be null.");
        String sqlTypeUpperCase = sqlType.toUpperCase();

        // replace NVARCHAR with VARCHAR if server is not configured for double-byte & supporting nvarchar
        // or if the database doesn't support nvarchar
        if (NVARCHAR.equals(sqlTypeUpperCase)    && (!ServerInfoUtils.isUsingDoubleByteCharacters() ||
                            !supportsNvarchar())) {
            sqlTypeUpperCase = VARCHAR;
        }

        // replace NCLOB with CLOB if server is not configured for double-byte & supporting nvarchar
        // or if the database doesn't support nvarchar
        if (NCLOB.equals(sqlTypeUpperCase)    && (!ServerInfoUtils.isUsingDoubleByteCharacters() ||
                            !supportsNvarchar())) {
            sqlTypeUpperCase = CLOB;
        }

        key.append(sqlTypeUpperCase);
        key.append('.');
        // Needs repository properties with a database type set, otherwise this throws
        // NullPointerException.
        key.append(getRepositoryProperties().getDatabaseType().toString());
        return key.toString();
    }

    /**
     * Whether the database supports Double Byte Character Set columns; subclasses may override this.
     *
     * @return true by default (is used in conjunction with the
     * {@link ServerInfoUtils#isUsingDoubleByteCharacters()}).
     */
    protected boolean supportsNvarchar() {
        return true;
    }

    public String getIndexColumnSize(Column column) {
        // Empty by default, meaning the whole column is indexed; only dialects with prefix indexes
        // override this.
        return "";
    }
}
