package com.zaltadex.idc.database.service.support;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.zaltadex.idc.database.service.Service;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * Utility methods for implementing Service.
 */
public class ServiceSupport implements Service, InitializingBean {

    /**
     * Constant representing numeric overflow on numeric values
     */
    protected static final Long NUMERIC_OVERFLOW = -9999L;

    /**
     * Max long value as a BigDecimal
     */
    protected static final BigDecimal MAX_LONG_BIG_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * Created from the runtime class, so subclasses log under their own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected IgniteParameterService parameterService;
    protected MonitoredDatabaseProperties monitoredDatabaseProperties;
    protected RepositoryProperties repositoryProperties;
    protected DataSource monitoredDatabaseDataSource;
    protected MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory;
    protected DataSource repositoryDataSource;

    /**
     * Shared by all instances: one map of per-database data sources per monitored database id. The
     * outer map and each inner map are synchronized.
     */
    private static Map<Integer, Map<String, DataSource>> monDBDataSourcesMap = Collections.synchronizedMap(new HashMap<>());
    protected boolean initedFlag;

    @Override
    public void init() throws Exception {
        this.initedFlag = true;
    }

    /**
     * Reports whether init has run since the last reset. Passing true clears the flag, so only the
     * first such caller sees true.
     */
    @Override
    public boolean isInited(boolean reset) {
        boolean result = initedFlag;
        if (reset) {
            initedFlag = false;
        }
        return result;
    }

    /**
     * With monitored database properties present, the service is registered there and init is not
     * called here. Without them, init runs immediately.
     */
    @Override
    public void initService() throws Exception {
        if (getMonitoredDatabaseProperties() != null) {
            this.getMonitoredDatabaseProperties().addService(this.getClass().getName(), this);
        } else {
            this.init();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initService();
    }

    public IgniteParameterService getParameterService() {
        return parameterService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public MonitoredDatabaseProperties getMonitoredDatabaseProperties() {
        return monitoredDatabaseProperties;
    }
    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }
    public RepositoryProperties getRepositoryProperties() {
        return repositoryProperties;
    }
    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }
    public DataSource getMonitoredDatabaseDataSource() {
        return monitoredDatabaseDataSource;
    }
    public void setMonitoredDatabaseDataSource(DataSource monitoredDatabaseDataSource) {
        this.monitoredDatabaseDataSource = monitoredDatabaseDataSource;
    }
    public DataSource getRepositoryDataSource() {
        return repositoryDataSource;
    }
    public void setRepositoryDataSource(DataSource repositoryDataSource) {
        this.repositoryDataSource = repositoryDataSource;
    }
    public MonitoredDatabaseDataSourceFactory getMonitoredDatabaseDataSourceFactory() {
        return monitoredDatabaseDataSourceFactory;
    }

    public void setMonitoredDatabaseDataSourceFactory(MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory) {
        this.monitoredDatabaseDataSourceFactory = monitoredDatabaseDataSourceFactory;
    }

    public boolean isRepositoryDataSourceSet() {
        boolean dataSourceSet = false;
        try {
            if (repositoryDataSource != null) {
                // The field is typed DataSource, but this check requires a RepositoryDataSource.
                // Any other type raises an IllegalStateException.
                dataSourceSet = ((RepositoryDataSource) repositoryDataSource)
                        .isDataSourceSet();
            }
            return dataSourceSet;
        } catch (ClassCastException cce) {
            throw new IllegalStateException(
                    "repositoryDataSource must be a RepositoryDataSource", cce);
        }
    }

    /**
     * Retrieve parameter value for specific database
     *
     * @param databaseId
     * @param parameter
     * @return
     */
    protected ParameterValue getDatabaseParameter(int databaseId, Parameter parameter) {
        return getDatabaseParameter(Integer.valueOf(databaseId), parameter);
    }

    protected ParameterValue getDatabaseParameter(Integer databaseId, Parameter parameter) {
        Assert.notNull(parameterService, "parameterService not set!");

        return parameterService.getDatabaseParameterValue(databaseId, parameter);
    }

    protected ParameterValue getRepositoryParameter(Parameter parameter) {
        Assert.notNull(parameterService, "parameterService not set!");
        return parameterService.getRepositoryParameterValue(parameter);
    }

    /**
     * Return the time one second before the next 10 minute boundary after the base time. Modifies the time in the
     * calendar and returns the modified Date Time
     * 
     * @param c
     * @param baseTime
     * @return
     */
    protected Date toCurrentBaseTimeSlice(Calendar c, Date baseTime) {
        return toBaseTimeSlice(c, baseTime, 10);
    }

    /**
     * Return the time one second before the 10 minute boundary at or before the base time. Modifies the time in the
     * calendar and returns the modified Date Time
     * 
     * @param c
     * @param baseTime
     * @return
     */
    protected Date toPreviousBaseTimeSlice(Calendar c, Date baseTime) {
        return toBaseTimeSlice(c, baseTime, 0);
    }

    /**
     * Truncates to the minute and moves to a 10-minute boundary, then steps back one second.
     * Example: for 12:34:56, interval 10 gives 12:39:59 and interval 0 gives 12:29:59. The
     * calendar passed in is modified.
     */
    private Date toBaseTimeSlice(Calendar c, Date baseTime, int interval) {
        c.setTime(baseTime);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, interval - (c.get(Calendar.MINUTE) % 10));
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    /**
     * Releases through Spring so that a connection bound to a transaction is not closed outright.
     */
    public void cleanupDatabaseResources(DataSource dataSource, Connection connection) {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }

    /**
     * The result set is closed before its statement.
     */
    public void cleanupDatabaseResources(Statement stmt, ResultSet rs) {
        JdbcUtils.closeResultSet(rs);
        JdbcUtils.closeStatement(stmt);
    }

    /**
     * Closes JDBC objects before releasing the connection they depend on.
     */
    public void cleanupDatabaseResources(DataSource dataSource, Connection connection, Statement stmt, ResultSet rs) {
        cleanupDatabaseResources(stmt, rs);
        cleanupDatabaseResources(dataSource, connection);
    }

    /**
     * Obtains value for SQLSERVER_USE_LEGACY_SQL_HASH_ALGORITHM parameter
     *
     * @return boolean
     */
    protected boolean useLegacyHashAlgorithm() {
        // Defaults to false when no monitored database properties are set.
        boolean param = false;
        MonitoredDatabaseProperties databaseProperties = getMonitoredDatabaseProperties();
        if (databaseProperties != null) {
            param = getDatabaseParameter(databaseProperties.getId(),
                    Parameter.SQLSERVER_USE_LEGACY_SQL_HASH_ALGORITHM).getBoolean();
        }
        return param;
    }

    protected boolean useLegacyCpuEventName() {
        return getRepositoryParameter(Parameter.USE_LEGACY_CPU_EVENT_NAME)
                .getBoolean();
    }


    /**
     * Retrieves the value for the given column index and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnIndex
     * @return
     */
    public Long getLong(ResultSet rs, int columnIndex) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is checked to tell NULL apart from a real 0.
        Long value = rs.getLong(columnIndex);
        return rs.wasNull() ? null : value;
    }

    /**
     * Retrieves the value for the given column index and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnIndex, allowNumericOverflow
     * @return
     */
    public Long getBigLong(ResultSet rs, int columnIndex, boolean allowNumericOverflow) throws SQLException {
        Long value = null;
        BigDecimal bigValue = rs.getBigDecimal(columnIndex);
        if (bigValue != null) {
            if (!allowNumericOverflow && bigValue.compareTo(MAX_LONG_BIG_DECIMAL) > 0) {
                value = NUMERIC_OVERFLOW;
            } else {
                value = bigValue.longValue();
            }
        }
        return value;
    }

    /**
     * Retrieves the value for the given column index and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnIndex
     * @return
     */
    public Long getBigLong(ResultSet rs, int columnIndex) throws SQLException {
        return getBigLong(rs, columnIndex, false);
    }


    /**
     * Retrieves the value for the given column index and returns it as a long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns 0
     * <p>
     *
     * @param rs
     * @param columnIndex, allowNumericOverflow
     * @return
     */
    public long getBigLongPrimitive(ResultSet rs, int columnIndex, boolean allowNumericOverflow) throws SQLException {
        // Maps SQL NULL to 0, so NULL and a stored 0 look alike to the caller.
        long value = 0;
        Long l = getBigLong(rs, columnIndex, allowNumericOverflow);
        if (l != null) {
            value = l.longValue();
        }
        return value;
    }


    /**
     * Retrieves the value for the given column index and returns it as a long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns 0
     * <p>
     *
     * @param rs
     * @param columnIndex
     * @return
     */
    public long getBigLongPrimitive(ResultSet rs, int columnIndex) throws SQLException {
        return getBigLongPrimitive(rs, columnIndex, false);
    }


    /**
     * Retrieves the value for the given column label and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnLabel
     * @return
     */
    public Long getLong(ResultSet rs, String columnLabel) throws SQLException {
        Long value = rs.getLong(columnLabel);
        return rs.wasNull() ? null : value;
    }

    /**
     * Retrieves the value for the given column label and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnLabel
     * @return
     */
    public Long getBigLong(ResultSet rs, String columnLabel, boolean allowNumericOverflow) throws SQLException {
        // Same rules as the column-index version: values above Long.MAX_VALUE become -9999 unless
        // overflow is allowed, and NULL gives null.
        Long value = null;
        BigDecimal bigValue = rs.getBigDecimal(columnLabel);
        if (bigValue != null) {
            if (!allowNumericOverflow && bigValue.compareTo(MAX_LONG_BIG_DECIMAL) > 0) {
                value = NUMERIC_OVERFLOW;
            } else {
                value = bigValue.longValue();
            }
        }
        return value;
    }

    /**
     * Retrieves the value for the given column label and returns it as a Long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns <code>null</code>
     * <p>
     *
     * @param rs
     * @param columnLabel
     * @return
     */
    public Long getBigLong(ResultSet rs, String columnLabel) throws SQLException {
        return getBigLong(rs, columnLabel, false);
    }


    /**
     * Retrieves the value for the given column label and returns it as a long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns 0
     * <p>
     *
     * @param rs
     * @param columnLabel, allowNumericOverflow
     * @return
     */
    public long getBigLongPrimitive(ResultSet rs, String columnLabel, boolean allowNumericOverflow) throws SQLException {
        // Maps SQL NULL to 0, so NULL and a stored 0 look alike to the caller.
        long value = 0;
        Long l = getBigLong(rs, columnLabel, allowNumericOverflow);
        if (l != null) {
            value = l.longValue();
        }
        return value;
    }

    /**
     * Retrieves the value for the given column label and returns it as a long. If the value is not
     * {@link ResultSet#wasNull() null}, then it is returned. If the value is
     * {@link ResultSet#wasNull() null}, then it returns 0
     * <p>
     *
     * @param rs
     * @param columnLabel
     * @return
     */
    public long getBigLongPrimitive(ResultSet rs, String columnLabel) throws SQLException {
        return getBigLongPrimitive(rs, columnLabel, false);
    }


    /**
     * Returns a map from the current row of the result set where the keys are column names.
     *
     * @param rs
     * @return
     * @throws SQLException
     */
    public Map<String, Object> toMap(ResultSet rs) throws SQLException {
        // Keys are column names, not labels. When two columns share a name, the later one wins.
        Map<String, Object> map = new HashMap<String, Object>();

        ResultSetMetaData md = rs.getMetaData();

        int columnCount = md.getColumnCount();

        for (int i = 1; i <= columnCount; i++) {
            String name = md.getColumnName(i);
            Object value = rs.getObject(i);
            if (value != null && value instanceof Clob) {
                Clob clob = (Clob) value;
                // CLOBs are read out in full while the row is current. The length is cast to int,
                // so the read is bounded by Integer.MAX_VALUE characters.
                value = clob.getSubString(1l, (int) clob.length());
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * Logs a String representation of the current row in a result set at debug level.
     *
     * @param rs
     * @throws SQLException
     */
    public void dumpResultSet(String preamble, ResultSet rs) throws SQLException {
        // The row text is built only when debug is enabled, since getObject is called for every
        // column.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(preamble + " Row " + rs.getRow() + ": ");
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                sb.append(md.getColumnName(i) + "=" + rs.getObject(i));
                if (i < columnCount) {
                    sb.append(", ");
                }
            }
            logger.debug(sb.toString());
        }
    }

    /**
     * Returns true only when a zero-row probe query on the table succeeds. Any SQL error is logged
     * at trace and gives false. Resources are released in every case.
     */
    public boolean isTableAccessible(DataSource dataSource, String tableName) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean rv = false;

        if (tableName != null) {
            try {
                connection = DataSourceUtils.getConnection(dataSource);
                // WHERE 1 != 1 matches no rows, so COUNT returns exactly one row holding 0.
                // rs.next() is therefore true whenever the query runs. The table name is
                // concatenated into the SQL text as given.
                statement = connection.prepareStatement("SELECT COUNT(1) FROM " + tableName + " WHERE 1 != 1");
                rs = statement.executeQuery();
                rv = rs.next();
            } catch (SQLException e) {
                logger.trace("Table [{}] not accessible / missing: Error: [{}] ",
                        tableName, e);
            } finally {
                cleanupDatabaseResources(dataSource,
                        connection, statement, rs);
                connection = null;
                statement = null;
                rs = null;
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Table name is null so returning false.");
            }
        }

        return rv;
    }

    /**
     * Returns the larger of the hourly trend days and the detail clean days for the database
     *
     * @return int
     */
    public int getStoredHourlyDays(int dbId) {
        // Hourly data must be kept for whichever retention is longer. Example: trend 7 days and
        // detail 14 days gives 14.
        int trendHourlyDays = getDatabaseParameter(dbId, Parameter.TREND_HOURLY_DAYS)
                .getInteger();
        int cleanDaysOfDetail = getDatabaseParameter(dbId, Parameter.CLEAN_DAYS_OF_DETAIL)
                .getInteger();
        if (cleanDaysOfDetail > trendHourlyDays) {
            trendHourlyDays = cleanDaysOfDetail;
        }
        return trendHourlyDays;
    }

    /**
     * Returns the main data source for a null or blank name or for the monitored database's own
     * name, compared case-insensitively. For any other name it builds a data source once and
     * caches it per monitored database id. On any failure it logs and returns null.
     */
    protected DataSource getSpecificDatabaseDatasource(String databaseName) {
        DataSource databaseDataSource = null;
        try {
            MonitoredDatabaseProperties databaseProperties = getMonitoredDatabaseProperties();
            if (databaseName == null || databaseName.isBlank() || databaseProperties.getDatabaseName().equalsIgnoreCase(databaseName)) {
                return getMonitoredDatabaseDataSource();
            }

            // containsKey followed by putIfAbsent is not atomic, so concurrent callers may each
            // create a data source. Only the first one put is kept and returned.
            Map<String, DataSource> dataSources = monDBDataSourcesMap.computeIfAbsent(databaseProperties.getId(), o -> Collections.synchronizedMap(new HashMap<>()));
            if (!dataSources.containsKey(databaseName)) {
                MonitoredDatabaseProperties specificDatabaseProperties = new MonitoredDatabaseProperties();
                // The properties are copied so that changing the database name does not alter the
                // shared monitored database properties. The connection properties are set through
                // the copy, which may share them with the original.
                BeanUtils.copyProperties(specificDatabaseProperties, databaseProperties);
                specificDatabaseProperties.setDatabaseName(databaseName);
                specificDatabaseProperties.getConnectionProperties().setDatabaseName(databaseName);
                dataSources.putIfAbsent(databaseName, getMonitoredDatabaseDataSourceFactory().createDataSource(specificDatabaseProperties));
            }
            databaseDataSource = dataSources.get(databaseName);
            logger.info("Successfully created datasource for database : " + databaseName);
        } catch (Exception e) {
            logger.error("Error occurred while creating datasource for database: {}. ",
                    databaseName, e);
        }
        return databaseDataSource;
    }
}
