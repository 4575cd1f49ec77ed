/*
 * Reads and writes the repository rows that describe monitored databases and answers questions
 * about the repository database itself. Monitored-database rows in COND are turned into
 * MonitoredDatabaseProperties by two inner row mappers, and each mapper must stay in step with its
 * SELECT column list. Removing a database is spread over many delete methods, each clearing rows
 * keyed by the database ID in its own tables; the caller runs them one at a time and picks their
 * order. Repository-level queries (character set, nvarchar use, server time, name, password
 * change) choose dialect-specific SQL from a DatabaseType switch. Log events are written to CONLOG
 * in one JDBC batch through an inner setter that takes keys from the KeyGeneratorDao and length
 * limits from the IgniteParameterService, so the setters for those collaborators must run before
 * logging starts.
 */
package com.zaltadex.idc.repo.dao.jdbc;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseEnabledFlag;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRepointProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.dao.AlertBlackoutDao;
import com.zaltadex.iwc.alerts.dao.AlertGroupRowMapper;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.util.StringUtils;

@SecurityResource
public class RepositoryDaoJdbc extends JdbcDaoSupport implements RepositoryDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryDaoJdbc.class);
    /**
     * Key name passed to KeyGeneratorDao.generateKey, so each CONLOG row gets its ID from the
     * generator kept under this name.
     */
    private static final String CONLOG = "CONLOG";

    /**
     * Base query with no WHERE clause; callers append SQL_GET_DATABASES_WHERE_CLAUSE or
     * SQL_GET_DATABASES_WHERE_ID_IN_CLAUSE, and sometimes the ORDER clause. LICENSE is aliased to
     * SP because CondRowMapper reads it under that name, and every column CondRowMapper reads by
     * name (including ALERTFLAG, SSL_MODE and JDBC_DRIVER) must stay in this list or the mapper
     * throws SQLException.
     */
    @Language("SQL")
    private static final String SQL_GET_DATABASES = "select ID,NAME,F,MACHINE_NAME,INSTANCE_NAME,CONN_HOST,COMMAND,STATUS,MONDBVERSION,DB_TYPE,DBGROUPID,LICENSE SP,SECURITY_MODEL," +
                                                    "ORACLE_ERP,ALERTFLAG,CONN_STRING,CONN_PORT,USERNAME,PASSWORD,CONN_SERVICE_NAME,CONN_SID,CONN_DATABASE,CONN_ADD_PROPS," +
                                                    "CONN_URL_PROPS,QP,SQLTEXT,CLEAN_START_HOUR,CLEAN_END_HOUR,CLEAN_INTERVAL_DAYS,IP_ADDRESS,VMID,VMNAME,EDITION, " +
                                                    "ORACLE_DBNAME, AUTH_SCHEMA, SSL_MODE, JDBC_DRIVER from COND ";
    /**
     * Variant for repositories below that patch level: it leaves out ALERTFLAG, SSL_MODE and
     * JDBC_DRIVER and returns the literal 'PASSWORD' as AUTH_SCHEMA, so
     * CondRowMapperForPatchLowerThan110104 still finds an AUTH_SCHEMA column to read.
     */
    private static final String SQL_GET_DATABASES_FOR_PATCH_LOWER_THAN_110104 =
        "select ID,NAME,F,MACHINE_NAME,INSTANCE_NAME,CONN_HOST,COMMAND,STATUS,MONDBVERSION,DB_TYPE,DBGROUPID,LICENSE SP,SECURITY_MODEL," +
        "ORACLE_ERP,CONN_STRING,CONN_PORT,USERNAME,PASSWORD,CONN_SERVICE_NAME,CONN_SID,CONN_DATABASE,CONN_ADD_PROPS," +
        "CONN_URL_PROPS,QP,SQLTEXT,CLEAN_START_HOUR,CLEAN_END_HOUR,CLEAN_INTERVAL_DAYS,IP_ADDRESS,VMID,VMNAME,EDITION, " +
        "ORACLE_DBNAME, 'PASSWORD' as AUTH_SCHEMA from COND ";

    /**
     * The three fragments end in a space because they are joined directly after the column list or
     * after one another.
     */
    private static final String SQL_GET_DATABASES_WHERE_CLAUSE = "where F='Y' ";
    /**
     * The "?" here is not a bind marker: getMonitoredDatabases(Collection) replaces it as text
     * with a comma-separated list of IDs.
     */
    private static final String SQL_GET_DATABASES_WHERE_ID_IN_CLAUSE = "where ID in (?) ";
    private static final String SQL_GET_DATABASES_ORDER_CLAUSE = "order by NAME";

    /**
     * CONDPRM rows with P='ORACLE_CDB_DBID' tie a database ID to a container DBID held in V; this
     * finds every other ID with the same V, leaving out the ID given in the second parameter.
     */
    private static final String SQL_GET_PDB_NEIGHBOR = "SELECT ID FROM CONDPRM WHERE P = 'ORACLE_CDB_DBID' AND V = ? and ID <> ?";
    /**
     * Same lookup as SQL_GET_PDB_NEIGHBOR, but the join with COND keeps only IDs whose COND row
     * has no DBGROUPID.
     */
    private static final String SQL_GET_NON_GROUPED_PDB_INSTANCES_FOR_CDB ="SELECT prm.ID FROM CONDPRM prm JOIN COND con ON prm.ID = con.ID WHERE prm.P = 'ORACLE_CDB_DBID' AND prm.V = ? and prm.ID <> ? AND con.DBGROUPID IS NULL";
    private static final String SQL_GET_DB_STATUS = "select STATUS from COND where ID =?";
    private static final String SQL_UPDATE_DB_COMMAND = "update COND set COMMAND=? where ID =?";
    private static final String SQL_UPDATE_DB_STATUS = "update COND set STATUS=? where ID =?";
    private static final String SQL_UPDATE_DB_LICENSE = "update COND set LICENSE=? where ID =?";
    private static final String SQL_UPDATE_DB_IP = "update COND set IP_ADDRESS=? where ID =?";
    private static final String SQL_UPDATE_DB_PORT = "update COND set CONN_PORT=? where ID =?";
    private static final String SQL_UPDATE_DB_INSTANCE_NAME = "update COND set INSTANCE_NAME=? where ID =?";
    private static final String SQL_UPDATE_DB_NAME = "update COND set NAME=? where ID =?";
    private static final String SQL_UPDATE_DB_VERSION = "update COND set MONDBVERSION=? where ID =?";

    private static final String SQL_UPDATE_DB_SQLTEXT = "update COND set SQLTEXT=? where ID =?";
    private static final String SQL_UPDATE_DB_QP = "update COND set QP=? where ID =?";
    private static final String SQL_UPDATE_DB_F = "update COND set F=? where ID =?";
    private static final String SQL_UPDATE_EDITION = "update COND set EDITION=? where ID =?";

    private static final String SQL_UPDATE_ORACLE_COND_PARAM =
        "UPDATE COND SET ORACLE_DBID = ?, ORACLE_DBNAME = ?, ORACLE_CREATE_DATE = ? WHERE ID = ?";
    private static final String SQL_UPDATE_MACHINE_NAME = "UPDATE COND SET MACHINE_NAME = ? WHERE ID = ?";
    private static final String SQL_UPDATE_DB_TYPE = "update COND set DB_TYPE = ? where ID = ?";
    /**
     * Credentials are blanked to empty strings while the COND row itself stays in place.
     */
    private static final String SQL_DELETE_DB_CREDENTIALS = "update COND set USERNAME = '', PASSWORD = '' where ID = ?";
    /**
     * Same blanking as SQL_DELETE_DB_CREDENTIALS, but on CONV rows, which are keyed by a vSphere
     * service ID.
     */
    private static final String SQL_DELETE_VSPHERE_CREDENTIALS = "update CONV set USERNAME = '', PASSWORD = '' where ID = ?";
    /**
     * The 17 placeholders line up one to one with the params array built in updateDatabaseRow; ID
     * is the last one, index 16 there.
     */
    private static final String SQL_UPDATE_COND_ROW =
        "update COND set NAME=?,INSTANCE_NAME=?,CONN_PORT=?,CONN_HOST=?,CONN_DATABASE=?,MACHINE_NAME=?," +
        "CONN_SERVICE_NAME=?,CONN_SID=?,CONN_ADD_PROPS=?,CONN_URL_PROPS=?,CONN_STRING=?,ORACLE_DBID=?," +
        "ORACLE_DBNAME=?,AUTH_SCHEMA=?,SSL_MODE=?,JDBC_DRIVER=? where ID=?";

    private static final String SQL_DELETE_COND_ROW = "delete from COND where ID =?";
    private static final String SQL_DELETE_MON_DB_PARMS = "delete from CONDPRM where ID=?";
    private static final String SQL_DELETE_MON_DB_PARMS_ROW = "delete from CONDPRM where ID=? and P=?";
    private static final String SQL_DELETE_CONBLACKOUT = "delete from CONBLACKOUT where DBID=?";
    private static final String SQL_DELETE_CON_QP_EXCLUDE = "delete from CON_QP_EXCLUDE where DBID=?";
    private static final String SQL_DELETE_METRICS_THRESHOLDS = "delete from CON_METRICS_THRESHOLDS where DB_ID=?";
    private static final String SQL_DELETE_METRICS_DISABLED = "delete from CON_METRICS_DISABLED where DB_ID=?";
    /**
     * Only hash-refresh rows of HASH_TYPE 'P' are removed; rows of any other type for the same
     * database stay.
     */
    private static final String CON_HASH_REFRESH = "delete from CON_HASH_REFRESH where DBID = ? and HASH_TYPE = 'P'";

    private static final String SQL_GET_MON_DB_REPORTS = "select ID from CONR where DBID=?";
    private static final String SQL_DELETE_MON_DB_REPORTS_FROM_GROUPS = "delete from CONR_GROUP_MAP where REPORTID=?";
    private static final String SQL_DELETE_MON_DB_REPORTS = "delete from CONR where DBID=?";
    private static final String SQL_DELETE_DATABASE_ALERTS = "delete from CON_ALERT_DB where DBID=?";
    private static final String SQL_DELETE_DATABASE_ALERT_GROUPS = "delete from CON_ALERT_GROUP_DBS where DB_ID=?";
    private static final String SQL_DELETE_DATABASE_ALERT_RESULTS = "delete from CON_ALERT_DB_RESULTS where DBID=?";
    private static final String SQL_DELETE_DATABASE_ALERT_STATUS_HISTORY = "delete from CON_ALERT_DB_STATUS_HISTORY where DBID=?";
    private static final String SQL_DELETE_DATABASE_ALERT_ACKNOWLEDGE = "delete from CON_ALERT_ACK where DBID=?";

    private static final String SQL_DELETE_DB_PLAN_COLLECTION_SCHEDULE = "delete from CON_PLAN_COLLECTION_SCHEDULE where DATABASEID=?";
    private static final String SQL_DELETE_DB_PLAN_COLLECTION_SCHEMAS = "delete from CON_PLAN_COLLECTION_SCHEMAS where DATABASEID=?";
    private static final String SQL_DELETE_DB_RESIDENCY_TIMELINE = "delete from CONV_DB_RESIDENCY where DBID=?";
    private static final String SQL_DELETE_IO_THRESHOLDS = "delete from CON_IO_THRESHOLDS where DBID=?";
    private static final String SQL_DELETE_IO_EXCLUSIONS = "delete from CON_IO_EXCLUSIONS where DBID=?";
    private static final String SQL_DELETE_CON_EVENTS = "delete from CON_EVENTS where DBID=?";
    private static final String SQL_DELETE_CON_ALERTABLE_EVENT = "delete from CON_ALERTABLE_EVENT where DB_ID=?";
    private static final String SQL_DELETE_CON_AG_SUMMARY = "delete from CON_AG_STATUS_SUMMARY where DB_ID=?";
    private static final String SQL_DELETE_CON_AG_DATABASE = "delete from CON_AG_DATABASE where DB_ID=?";
    private static final String SQL_DELETE_CON_AG_REPLICA = "delete from CON_AG_REPLICA where DB_ID=?";
    /**
     * Returns groups marked 'Any' together with those for the given type, sorted by NAME.
     */
    private static final String SQL_GET_ALERT_GROUPS_FOR_DB_TYPE = "select * from CON_ALERT_GROUP where DB_TYPE = 'Any' or DB_TYPE = ? order by NAME";
    private static final String SQL_DELETE_CON_ANOMALY_DETECTION = "delete from CON_ANOMALY_DETECTION where DB_ID=?";
    private static final String SQL_DELETE_COND_CPROPS = "delete from COND_CPROPS where DB_ID = ?";

    /**
     * The seven placeholders are filled by EventLogBatchPreparedStatementSetter.setValues at
     * indexes 1 to 7 in this same order.
     */
    private static final String SQL_INSERT_LOGGING_EVENT_PARM = "insert into CONLOG (ID,PRIORITY,MESSAGE,MODULE,STACKTRACE,LOG_DATE,CONTEXT)" +
            " values (?,?,?,?,?,?,?)";

    /**
     * The patch level is bound twice, once for each end of the range; MAX picks the latest upgrade
     * among all rows whose PATCH_START..PATCH_END range covers it.
     */
    private static final String SQL_GET_CON_UPGRADE_DATE = "select MAX(UPGRADE_DATE) from CON_UPGRADE where PATCH_START <= ? and PATCH_END >= ?";
    private static final String SQL_GET_REPO_VERSION = "select VERSION from CON_VERSION where ARTIFACT='REPOVERSION'";
    private static final String MYSQL_CHAR_SET = "SELECT default_character_set_name FROM information_schema.SCHEMATA " +
                                                "WHERE schema_name = (select database())";
    private static final String SQL_SERVER_CHAR_SET = "select convert(nvarchar(128), serverproperty('SqlCharSetName'))";
    private static final String AZURE_DB_CHAR_SET = "select convert(sysname, serverproperty('SqlCharSetName'))";
    private static final String ORACLE_CHAR_SET =
        "select parameter, value from nls_database_parameters where parameter in ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')";
    private static final String SQL_DELETE_VSPHERE_SERVER_PARM = "delete from CONVPRM where ID = ?";
    private static final String SQL_REPO_TIME_ORACLE = "select sysdate REPO_DATE from dual";
    private static final String SQL_REPO_TIME_SQL_SERVER = "select CURRENT_TIMESTAMP REPO_DATE";
    private static final String SQL_REPO_TIME_MYSQL = "select NOW() REPO_DATE";
    /**
     * Shared GMT calendar handed to ResultSet.getTimestamp so the driver reads the repository
     * clock value as GMT wall time.
     */
    private static final Calendar GMT_CAL = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    /**
     * TOP 1 with ORDER BY end_time DESC takes the newest resource-stats row, so the result is the
     * most recently reported DTU limit.
     */
    private static final String SQL_REPO_GET_CURRENT_DTU_LIMIT =
        "select top 1 dtu_limit from sys.dm_db_resource_stats order by end_time desc";

    /**
     * Used by isSqlStatsRunningSlow and by the log setter's length limits; it has to be injected
     * before either runs.
     */
    private IgniteParameterService parameterService;
    /**
     * Source of CONLOG row keys; the log batch setter calls getKeyGeneratorDao() once per event.
     */
    private KeyGeneratorDao keyGeneratorDao;
    /**
     * Target of deleteDatabaseFromAlertBlackouts, which only delegates to it.
     */
    private AlertBlackoutDao alertBlackoutDao;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public KeyGeneratorDao getKeyGeneratorDao() {
        return keyGeneratorDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setAlertBlackoutDao(AlertBlackoutDao alertBlackoutDao) {
        this.alertBlackoutDao = alertBlackoutDao;
    }

    /**
     * Returns the V text of the DOUBLE_BYTE_SYSTEM row in CONPRM, or null when no such row exists;
     * only the empty result is caught, so more than one matching row still throws.
     */
    @Override
    public String getDoubleByteParameterValue() {
        String query = "select V from CONPRM where P='DOUBLE_BYTE_SYSTEM'";
        String param = null;
        try {
            param = getJdbcTemplate().queryForObject(query, String.class);
        } catch (EmptyResultDataAccessException e) {
            // Value hasn't been set.
        }

        return param;
    }

    /**
     * The answer comes from the catalog type of one column: COND.NAME on Oracle and the SQL Server
     * family, CONPRM.V on MySQL. Any type text containing NVARCHAR after upper-casing counts as
     * true, so "nvarchar " and "NVARCHAR2" both give true and "VARCHAR2" gives false.
     */
    @Override
    public boolean isUsingNVarChar(DatabaseType repoType) {
        String sql = "";

        switch(repoType) {
            case ORACLE:
                sql = "SELECT DATA_TYPE FROM USER_TAB_COLUMNS WHERE table_name = 'COND' and column_name = 'NAME'";
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='COND' and COLUMN_NAME='NAME'";
                break;
            case MYSQL:
                // MySQL reports no NVARCHAR type here, so the query itself turns a varchar(2000)
                // definition of CONPRM.V into the text 'NVARCHAR' and anything else into
                // 'VARCHAR', letting the shared contains check below decide.
                sql = "SELECT CASE WHEN COLUMN_TYPE = 'varchar(2000)' then 'NVARCHAR' ELSE 'VARCHAR' END as DATA_TYPE " +
                      "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='CONPRM' and COLUMN_NAME='V' and TABLE_SCHEMA = DATABASE()";
                break;
            default:
                LOGGER.warn("Unable to determine if the repository is using nvarchar, the repository database type is not supported.",
                            new Throwable());
        }
        boolean result = false;
        try {
            String columnType = getJdbcTemplate().queryForObject(sql, String.class);
            assert columnType != null;
            // Upper-casing and trimming let a lower-case or padded type name from the catalog
            // still match.
            columnType = columnType.toUpperCase().trim();
            result = columnType.contains("NVARCHAR");
        } catch (EmptyResultDataAccessException e) {
            LOGGER.warn("Unable to determine if the repository is using nvarchar.", new Throwable());
        }

        return result;
    }

    @Override
    public String getDatabaseCharacterEncoding(DatabaseType repoType) {
        String charset;

        switch (repoType) {
            case ORACLE:
                // Oracle returns the database and national character sets as two separate rows,
                // which are joined into one string below.
                List<NameValuePair> results = getJdbcTemplate().query(ORACLE_CHAR_SET, new RowMapper<NameValuePair>() {
                    @Override
                    public NameValuePair mapRow(ResultSet resultSet, int arg1) throws SQLException {
                        String nvp = resultSet.getString("PARAMETER");
                        String val = resultSet.getString("VALUE");
                        return new NameValuePair(nvp, val);
                    }
                });

                String value = "";
                // The first non-blank value starts the string and each later row is appended with
                // an NCHAR label: rows AL32UTF8 then AL16UTF16 give "AL32UTF8, NCHAR:AL16UTF16".
                // The query has no ORDER BY, so the order of the two parts follows the order the
                // rows come back in.
                for (NameValuePair pair : results) {
                    if (StringUtils.hasText(value)) {
                        value += ", NCHAR:" + pair.getValue();
                    } else {
                        value = pair.getValue();
                    }
                }

                charset = value;
                break;
            case AZURESQLMI:
            case SQLSERVER:
                // SQL Server and managed instance use the nvarchar conversion, while Azure SQL
                // Database below uses the sysname conversion; each query returns one value.
                charset = getJdbcTemplate().queryForObject(SQL_SERVER_CHAR_SET, String.class);
                break;
            case AZURESQLDB:
                charset = getJdbcTemplate().queryForObject(AZURE_DB_CHAR_SET, String.class);
                break;
            case MYSQL:
                charset = getJdbcTemplate().queryForObject(MYSQL_CHAR_SET, String.class);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Repository type" + repoType.toString());
        }
        return charset;
    }

    @Override
    public List<AlertGroup> getAlertGroups(DatabaseType dbType) {
        // The type is bound by its getString() text, which is the form the DB_TYPE column is
        // compared against.
        return getJdbcTemplate().query(SQL_GET_ALERT_GROUPS_FOR_DB_TYPE, new AlertGroupRowMapper(), new Object[] { dbType.getString() });
    }

    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "CONN_ADD_PROPS",
                  tableName = "COND", properties = "encryptedAdditionalProperties",
                  encryptedValueGetterName = "getEncryptedAdditionalProperties")
    public MonitoredDatabaseProperties getMonitoredDatabase(Integer monitoredDatabaseId) {
        // A single ID goes through the list query, so both share one row mapper; with no matching
        // row the result is null.
        List<MonitoredDatabaseProperties> props = getMonitoredDatabases(Collections.singletonList(monitoredDatabaseId));
        return !props.isEmpty() ? props.get(0) : null;
    }

    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "CONN_ADD_PROPS",
                  tableName = "COND", properties = "encryptedAdditionalProperties",
                  encryptedValueGetterName = "getEncryptedAdditionalProperties")
    @SuppressWarnings("SqlDialectInspection")
    public List<MonitoredDatabaseProperties> getMonitoredDatabases(Collection<Integer> dbIDs) {
        // A query by empty or null collection should return an empty list.
        if (dbIDs == null || dbIDs.isEmpty()) {
            return Collections.emptyList();
        }

        // use SQL_GET_DATABASES_WHERE_ID_IN_CLAUSE with the "?" replaced with a list of ID's
        StringBuilder sql = new StringBuilder(SQL_GET_DATABASES);
        // Builds the IN list as text: IDs 4, 7 and 9 give "4, 7, 9", which turns the clause into
        // "where ID in (4, 7, 9) ". Each ID goes through Integer.toString, so only digits and a
        // minus sign reach the SQL, and a null element throws NullPointerException here.
        StringBuilder idList = new StringBuilder();
        Iterator<Integer> iter = dbIDs.iterator();
        while (iter.hasNext()) {
            Integer id = iter.next();
            idList.append(id.toString());
            if (iter.hasNext()) {
                idList.append(", ");
            }
        }

        sql.append(SQL_GET_DATABASES_WHERE_ID_IN_CLAUSE.replace("?", idList.toString()));

        // No ORDER clause is added on this path, so rows come back in whatever order the database
        // returns them.
        return getJdbcTemplate().query(sql.toString(), new CondRowMapper());
    }

    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "CONN_ADD_PROPS",
                  tableName = "COND", properties = "encryptedAdditionalProperties",
                  encryptedValueGetterName = "getEncryptedAdditionalProperties")
    @SuppressWarnings("SqlDialectInspection")
    public List<MonitoredDatabaseProperties> getMonitoredDatabases() {
        // The no-argument form leaves disabled databases out.
        return getMonitoredDatabases(false);
    }

    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "CONN_ADD_PROPS",
                  tableName = "COND", properties = "encryptedAdditionalProperties",
                  encryptedValueGetterName = "getEncryptedAdditionalProperties")
        @SuppressWarnings("SqlDialectInspection")
    public List<MonitoredDatabaseProperties> getMonitoredDatabases(boolean includeDisabledDbs) {
        // With includeDisabledDbs false the SQL ends "where F='Y' order by NAME"; with true only
        // "order by NAME" is appended, so both forms come back sorted by name.
        StringBuilder sql = new StringBuilder(SQL_GET_DATABASES);

        if (!includeDisabledDbs) {
            // only enabled databases (F='Y')
            sql.append(SQL_GET_DATABASES_WHERE_CLAUSE);
        }

        sql.append(SQL_GET_DATABASES_ORDER_CLAUSE);

        return getJdbcTemplate().query(sql.toString(), new CondRowMapper());
    }

    @Override
    @SuppressWarnings("SqlDialectInspection")
    public Map<String, Object> getDatabaseSettings(DatabaseType repoType) {
        Map<String, Object> settings = new HashMap<>();

        if (repoType == DatabaseType.MYSQL) {
            // check the settings for InnoDB tables
            String sql = "select @@GLOBAL.innodb_file_per_table as FILE_PER_TABLE, @@GLOBAL.innodb_log_file_size as INNODB_LOG_FILE_SIZE, "
                    + "@@GLOBAL.innodb_flush_log_at_trx_commit as INNODB_FLUSH_LOG_AT_TRX_COMMIT, SUPPORT as INNODB_SUPPORT "
                    + "from information_schema.ENGINES where ENGINE = 'InnoDB'";
            try {
                settings = getJdbcTemplate().queryForMap(sql);
            } catch (DataAccessException e) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.error("Error retrieving database options for repository database.", e);
                }
            }
        }

        return settings;
    }

    @Override
    @SecurityRead(type = 2)
    public List<MonitoredDatabaseProperties> getMonitoredDatabasesForPatchLowerThan110104() {
        return getJdbcTemplate().query(SQL_GET_DATABASES_FOR_PATCH_LOWER_THAN_110104 + SQL_GET_DATABASES_WHERE_CLAUSE +
                                           SQL_GET_DATABASES_ORDER_CLAUSE, new CondRowMapperForPatchLowerThan110104());
    }

    @Override
    public DatabaseStatus getMonitoredDatabaseStatus(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        int[] types = new int[] { Types.INTEGER };
        // The STATUS text is handed to DatabaseStatus.valueOf; when no row matches the ID, the
        // text passed is an empty string.
        return getJdbcTemplate().query(SQL_GET_DB_STATUS, params, types, new ResultSetExtractor<DatabaseStatus>() {
            public DatabaseStatus extractData(ResultSet rs) throws SQLException, DataAccessException {
                String status = "";

                if (rs.next()) {
                    status = rs.getString("STATUS");
                }

                return DatabaseStatus.valueOf(status);
            }
        });
    }

    @Override
    public void setMonitoredDatabaseIP(Integer monitoredDatabaseId, String ip) {
        // Each single-column setter from here on binds the new value first and the ID second,
        // matching "set X=? where ID=?", and gives explicit JDBC types so a null value is still
        // bound with a known SQL type.
        Object[] params = new Object[] { ip, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_IP, params, types);
    }

    @Override
    public void setMonitoredDatabasePort(Integer monitoredDatabaseId, String port) {
        Object[] params = new Object[] { port, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_PORT, params, types);
    }

    @Override
    public void setMonitoredDatabaseCommand(Integer monitoredDatabaseId, DatabaseCommand command) {
        // The command is stored as its toString text, the same form CondRowMapper hands back
        // through setCommandString; a null command throws NullPointerException before any update
        // runs.
        Object[] params = new Object[] { command.toString(), monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_COMMAND, params, types);
    }

    @Override
    public void setMonitoredDatabaseEnabledFlag(Integer monitoredDatabaseId, DatabaseEnabledFlag enabledFlag) {
        // The flag's toString text goes into the F column, which the enabled-only query compares
        // with 'Y'.
        Object[] params = new Object[] { enabledFlag.toString(), monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_F, params, types);
    }

    @Override
    public void setMonitoredDatabaseStatus(Integer monitoredDatabaseId, DatabaseStatus status) {
        Object[] params = new Object[] { status.toString(), monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_STATUS, params, types);
    }

    @Override
    @SecurityWrite(type = 10, argIndex = 1)
    public void setMonitoredDatabaseLicense(Integer monitoredDatabaseId, String sp) {
        Object[] params = new Object[] { sp, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_LICENSE, params, types);
    }

    @Override
    public void setMonitoredDatabaseInstanceName(Integer monitoredDatabaseId, String instanceName) {
        Object[] params = new Object[] { instanceName, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_INSTANCE_NAME, params, types);
    }

    @Override
    public void setMonitoredDatabaseName(Integer monitoredDatabaseId, String name) {
        Object[] params = new Object[] { name, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_NAME, params, types);
    }

    @Override
    public void setMonitoredDatabaseVersion(Integer monitoredDatabaseId, DatabaseVersion version) {
        // Only the version string is stored; the row mapper rebuilds the version from MONDBVERSION
        // through setVersionString.
        Object[] params = new Object[] { version.getVersionString(), monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_VERSION, params, types);
    }

    @Override
    public void setMonitoredDatabaseQuickPollInterval(Integer monitoredDatabaseId, int interval) {
        // Both poll-interval setters bind int values as INTEGER; these are the QP and SQLTEXT
        // columns that CondRowMapper reads back with getInt.
        Object[] params = new Object[] { interval, monitoredDatabaseId };
        int[] types = new int[] { Types.INTEGER, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_QP, params, types);
    }

    @Override
    public void setMonitoredDatabaseTextPollInterval(Integer monitoredDatabaseId, int interval) {
        Object[] params = new Object[] { interval, monitoredDatabaseId };
        int[] types = new int[] { Types.INTEGER, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_DB_SQLTEXT, params, types);
    }

    @Override
    public void setMonitoredDatabaseEdition(Integer monitoredDatabaseId, String edition) {
        Object[] params = new Object[] { edition, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_EDITION, params, types);
    }

    @Override
    public void setMonitoredDatabaseMachineName(Integer monitoredDatabaseId, String machineName) {
        Object[] params = new Object[] { machineName, monitoredDatabaseId };
        int[] types = new int[] { Types.VARCHAR, Types.INTEGER };
        getJdbcTemplate().update(SQL_UPDATE_MACHINE_NAME, params, types);
    }

    @Override
    public void removeMonitoredDatabaseCredentials(int monitoredDatabaseId) {
        // The database stays registered with blank credentials; nothing else in the row changes.
        getJdbcTemplate().update(SQL_DELETE_DB_CREDENTIALS, new Object[] { monitoredDatabaseId }, new int[] { Types.INTEGER });
    }

    @Override
    public void removeVsphereCredentials(int vSphereServiceId) {
        getJdbcTemplate().update(SQL_DELETE_VSPHERE_CREDENTIALS, new Object[] { vSphereServiceId }, new int[] { Types.INTEGER });
    }

    @Override
    public void setDatabaseType(Integer monitoredDatabaseId, DatabaseType dbType) {
        // The type is stored as its getString() text, the same form used by getAlertGroups and
        // read back by setDatabaseTypeString.
        getJdbcTemplate().update(SQL_UPDATE_DB_TYPE, new Object[] { dbType.getString(), monitoredDatabaseId },
                                 new int[] { Types.VARCHAR, Types.INTEGER });
    }

    @Override
    public void setRepositoryPassword(DatabaseType dtype, String user, String password, String oldPass) {
        String bounceSql;

        switch (dtype) {
            case ORACLE:
                // The user name is upper-cased with Locale.ROOT before quoting because quoted
                // Oracle identifiers are case-sensitive; user "scott" with new "n" and old "o"
                // gives ALTER USER "SCOTT" IDENTIFIED BY "n" REPLACE "o".
                bounceSql = "ALTER USER " + quoteOracle(String.valueOf(user).toUpperCase(Locale.ROOT)) +
                            " IDENTIFIED BY " + quoteOracle(password) + " REPLACE " + quoteOracle(oldPass);
                break;
            case SQLSERVER:
            case AZURESQLMI:
                // Server-level logins are changed with ALTER LOGIN; the bracketed name and the
                // doubled quotes keep the values inside their identifier and string literals.
                bounceSql = "ALTER LOGIN " + quoteSqlServerIdentifier(user) + " WITH PASSWORD = '" + escapeSqlLiteral(password) +
                            "' OLD_PASSWORD = '" + escapeSqlLiteral(oldPass) + "'";
                break;
            case AZURESQLDB:
                // Azure SQL Database takes the same WITH PASSWORD / OLD_PASSWORD form, but on
                // ALTER USER instead of ALTER LOGIN.
                bounceSql = "ALTER USER " + quoteSqlServerIdentifier(user) + " WITH PASSWORD = '" + escapeSqlLiteral(password) +
                            "' OLD_PASSWORD = '" + escapeSqlLiteral(oldPass) + "'";
                break;
            case MYSQL:
                // On MySQL the new password is a bind parameter and SET PASSWORD applies to the
                // user of the current connection, so user and oldPass are not used and the method
                // returns here without reaching the shared update.
                getJdbcTemplate().update("SET PASSWORD = PASSWORD(?)", password);
                return;
            default:
                throw new IllegalArgumentException(
                        "Unable to set the Repository password, the specified Repository database type [" +
                        dtype + "] is not supported.");
        }

        getJdbcTemplate().update(bounceSql);
    }

    /**
     * Doubles every single quote so the value stays one SQL string literal: O'Neil becomes
     * O''Neil. A null value turns into the text "null" through String.valueOf.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Wraps the name in brackets and doubles any closing bracket inside it: a]b becomes [a]]b].
     */
    private static String quoteSqlServerIdentifier(String name) {
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * Rejects any text containing a double quote instead of escaping it, and wraps everything else
     * in double quotes; null turns into "null" before the check.
     */
    private static String quoteOracle(String value) {
        String text = String.valueOf(value);
        if (text.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Oracle user names and passwords cannot contain double quotes.");
        }
        return "\"" + text + "\"";
    }

    @Override
    public long getRepositoryTimeInGMT(DatabaseType dtype) {
        String sql;
        switch(dtype) {
            case ORACLE:
                sql = SQL_REPO_TIME_ORACLE;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = SQL_REPO_TIME_SQL_SERVER;
                break;
            case MYSQL:
                sql = SQL_REPO_TIME_MYSQL;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unable to get the Repository time, the specified Repository database type [" +
                                dtype + "] is not supported.");
        }

        return getJdbcTemplate().query(sql, new ResultSetExtractor<Long>() {
            @Override
            public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
                long millis = 0;
                if (rs.next()) {
                    // Passing GMT_CAL makes the driver read the timestamp as GMT, so the
                    // millisecond value does not depend on the JVM's default time zone.
                    Timestamp ts = rs.getTimestamp(1, GMT_CAL);
                    millis = ts.getTime();
                }
                return millis;
            }
        });
    }

    @Override
    public boolean updateEventLog(List<LogEvent> logEventList)
    {
        boolean retVal = true;

        try
        {
            /* expects event is over default threshold....no duplicate checking */
            int[] resultsArray =
                    getJdbcTemplate().batchUpdate(SQL_INSERT_LOGGING_EVENT_PARM,
                            new EventLogBatchPreparedStatementSetter(logEventList));

            // verify statuses are all valid and there is the correct number of return values
            boolean valid = resultsArray.length == logEventList.size();
            for (int result : resultsArray)
            {
                // -2 (SUCCESS_NO_INFO) counts as a successful update without a row count
                if (!valid || (result < 1 && result != -2))
                {
                    LOGGER.debug("The insert log batch failed. expected: {} actual: {}", logEventList.size(), resultsArray.length);
                    return retVal;
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.debug("Unable to insert logs due to [{}].", ex.toString());
            retVal = false;
        }

        return retVal;
    }

    @Override
    @SecurityWrite(properties = "encryptedAdditionalProperties")
    public void updateDatabaseRow(MonitoredDatabaseRepointProperties db) {
        Object[] params = new Object[17];
        params[0] = db.getDisplayName();
        params[1] = db.getServerName();
        boolean isDirectConnection = db.isDirectConnect();
        params[2] = isDirectConnection ? db.getPort() : null;
        params[3] = isDirectConnection ? db.getHost() : null;
        params[4] = db.getDatabaseName();
        params[5] = db.getMachineName();
        params[6] = isDirectConnection ? db.getServiceName() : null;
        params[7] = isDirectConnection ? db.getOracleSID() : null;
        params[8] = db.getEncryptedAdditionalProperties();
        params[9] = JdbcUtils.serializeProperties(db.getJdbcDriverProperties());
        params[10] = isDirectConnection ? null: db.getOracleConnectionString();
        params[11] = null;
        params[12] = null;
        // The Oracle DBID and name are written only for Oracle; a DBID of 0 is stored as null, and
        // for other types both columns become null.
        if (db.getDatabaseType() == DatabaseType.ORACLE) {
            if (db.getOracleDatabaseNumber() != 0) {
                params[11] = db.getOracleDatabaseNumber();
            }

            params[12] = db.getOracleDatabaseName();
        }

        params[13] = db.getAuthenticationSchema().getDbKey();
        params[14] = null;
        DatabaseType dbType = db.getDatabaseType();
        // SSL_MODE is kept for PostgreSQL, Oracle and Sybase, and for SQL Server only when the
        // driver class equals the MS_SQL class name ignoring case; SQL Server with any other
        // driver, or any other type, stores null.
        if (dbType == DatabaseType.POSTGRESQL || dbType == DatabaseType.ORACLE || dbType == DatabaseType.SYBASE ||
           (dbType == DatabaseType.SQLSERVER &&
            JdbcDriver.MS_SQL.getDriverClassName().equalsIgnoreCase(db.getJdbcDriverClassName()))) {
            params[14] = db.getSslMode();
        }
        params[15] = db.getJdbcDriverClassName();
        params[16] = db.getDatabaseID();

        // Values are passed without a types array, so Spring picks each SQL type from the Java
        // value, including the null entries.
        getJdbcTemplate().update(SQL_UPDATE_COND_ROW, params);
    }

    @Override
    public List<Integer> getNeighborPdbForCdb(int pdbId, long cdbDbid) {
        // cdbDbid is bound to V and pdbId to the excluded ID, following the placeholder order in
        // SQL_GET_PDB_NEIGHBOR.
        return getJdbcTemplate().queryForList(SQL_GET_PDB_NEIGHBOR,
                                                             new Object[] { cdbDbid, pdbId },
                                                             new int[] { Types.NUMERIC, Types.NUMERIC },
                                                             Integer.class);
    }

    @Override
    public List<Integer> getNonGroupedPdbInstancesForCDB(Long dbId, int cdbId) {
            // dbId is bound to the CDB DBID value in V and cdbId to the ID that is excluded;
            // swapping them would search for the wrong container.
            return getJdbcTemplate().queryForList(SQL_GET_NON_GROUPED_PDB_INSTANCES_FOR_CDB,
                                                  new Object[] { dbId, cdbId },
                                                  new int[] { Types.NUMERIC, Types.NUMERIC },
                                                  Integer.class);
    }

    @Override
    public void updateDatabaseRowOracle(Integer dbID, Long dbid, String pdbName, Timestamp createDate) {
        // The Integer dbID selects the COND row and is bound last, while the Long dbid is the
        // Oracle DBID stored in ORACLE_DBID.
        Object[] params = new Object[4];
        params[0] = dbid;
        params[1] = pdbName;
        params[2] = createDate;
        params[3] = dbID;
        getJdbcTemplate().update(SQL_UPDATE_ORACLE_COND_PARAM, params);
    }

    @Override
    public void deleteDatabaseRow(Integer monitoredDatabaseId) {
        // Removes only the COND row; rows in other tables for the same ID are cleared by the
        // separate delete methods of this class.
        getJdbcTemplate().update(SQL_DELETE_COND_ROW, monitoredDatabaseId);
    }

    @Override
    public void deleteRepoDataForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_MON_DB_PARMS, params);
        getJdbcTemplate().update(SQL_DELETE_CONBLACKOUT, params);
        getJdbcTemplate().update(SQL_DELETE_CON_QP_EXCLUDE, params);

        // Delete threshold on metrics and metrics disabled entries for this db.
        getJdbcTemplate().update(SQL_DELETE_METRICS_THRESHOLDS, params);
        getJdbcTemplate().update(SQL_DELETE_METRICS_DISABLED, params);

        getJdbcTemplate().update(CON_HASH_REFRESH, params);
    }

    @Override
    public int deleteDatabaseParameter(Integer monitoredDatabaseId, String param) {
        Object[] params = new Object[] { monitoredDatabaseId, param };

        // Returns the number of rows removed, 0 when the database has no parameter of that name.
        return getJdbcTemplate().update(SQL_DELETE_MON_DB_PARMS_ROW, params);
    }

    @Override
    public void deleteReportsForDatabase(Integer monitoredDatabaseId) {
        // Report IDs are read from CONR first because CONR_GROUP_MAP is keyed by report ID rather
        // than database ID; if the reports were deleted first, their map rows could no longer be
        // found.
        List<Integer> reports = getJdbcTemplate().query(SQL_GET_MON_DB_REPORTS, new Object[] { monitoredDatabaseId }, new RowMapper<Integer>() {
                public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return rs.getInt("ID");
                }
            });

        for (Integer reportId : reports) {
            getJdbcTemplate().update(SQL_DELETE_MON_DB_REPORTS_FROM_GROUPS, new Object[] { reportId });
        }

        // Only after every group mapping is gone are the reports themselves removed.
        getJdbcTemplate().update(SQL_DELETE_MON_DB_REPORTS, monitoredDatabaseId);
    }

    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public void deleteAlertsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };

        getJdbcTemplate().update(SQL_DELETE_DATABASE_ALERT_GROUPS, params);
        getJdbcTemplate().update(SQL_DELETE_DATABASE_ALERTS, params);
        getJdbcTemplate().update(SQL_DELETE_DATABASE_ALERT_RESULTS, params);
        getJdbcTemplate().update(SQL_DELETE_DATABASE_ALERT_STATUS_HISTORY, params);
        getJdbcTemplate().update(SQL_DELETE_DATABASE_ALERT_ACKNOWLEDGE, params);
    }
    
    @Override
    public void deleteDatabaseFromAlertBlackouts(Integer monitoredDatabaseId) {
    	// Needs setAlertBlackoutDao to have run; the blackout schedules are changed by that DAO,
    	// not by SQL in this class.
    	alertBlackoutDao.deleteDatabaseFromBlackoutSchedules(monitoredDatabaseId);
    }

    @Override
    public void deleteDatabaseResidencyTimeline(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_DB_RESIDENCY_TIMELINE, params);
    }

    @Override
    public void deletePlanCollectionForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_DB_PLAN_COLLECTION_SCHEDULE, params);
        getJdbcTemplate().update(SQL_DELETE_DB_PLAN_COLLECTION_SCHEMAS, params);
    }

    @Override
    public void deleteIOThresholdsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_IO_THRESHOLDS, params);
        getJdbcTemplate().update(SQL_DELETE_IO_EXCLUSIONS, params);
    }

    @Override
    public void deleteCustomEventsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_CON_EVENTS, params);
    }

    @Override
    public void deleteAlertableEventsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_CON_ALERTABLE_EVENT, params);
    }

    @Override
    public void deleteAvailabilityGroupsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_CON_AG_SUMMARY, params);
        getJdbcTemplate().update(SQL_DELETE_CON_AG_DATABASE, params);
        getJdbcTemplate().update(SQL_DELETE_CON_AG_REPLICA, params);
    }

    @Override
    public void deleteAnomalyDetectionsForDatabase(Integer monitoredDatabaseId) {
        Object[] params = new Object[] { monitoredDatabaseId };
        getJdbcTemplate().update(SQL_DELETE_CON_ANOMALY_DETECTION, params);
    }

    @Override
    @CacheEvict(value = "customDatabasePropertiesCache", allEntries = true)
    public void deleteCustomDatabaseProperties(Integer monitoredDatabaseId) {
        getJdbcTemplate().update(SQL_DELETE_COND_CPROPS, monitoredDatabaseId);
    }

    @Override
    public void migrateUnregisteredDatabaseInformation(Integer id) {
        try {
            String checkForMUD = "select count(*) from CON_MUD where MUID=" + id;
            int countMUD = SpringJdbcUtils.queryForInt(getJdbcTemplate(), checkForMUD);
            if (countMUD > 0) {
                String deleteMUD = "delete from CON_MUD where MUID=" + id;
                getJdbcTemplate().update(deleteMUD);
            }

            String moveToMUD = "insert into CON_MUD (MUID,MUNM,MUDBT,MUDIRT,MUDT) "
                    + "select ID,NAME,DB_TYPE,LICENSE,? from COND where ID=?";

            // A Calendar is bound for MUDT, which Spring sets as a timestamp of the current time;
            // the ID is the second parameter, for the WHERE clause.
            Object[] params = new Object[] { new GregorianCalendar(), id };
            getJdbcTemplate().update(moveToMUD, params);
        } catch (Exception e) {
            LOGGER.debug("Error migrating unregistered information for database ID [{}]", id, e);
        }
    }

    @Override
    public int getNumberOfRegisteredDatabases() {
        // Counts every COND row, enabled or disabled.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from COND");
    }

    @Override
    public boolean isLicensedByFreeKeyOnly() {
        // Returns false in every case; no query is made.
        return false;
    }

    @Override
    public Date getRepoUpgradeDate(Long patchLevel) {
        try {
            Object[] params = { patchLevel, patchLevel };
            return getJdbcTemplate().queryForObject(SQL_GET_CON_UPGRADE_DATE, params, Date.class);
        } catch (EmptyResultDataAccessException e) {
            // no upgrade rows matching the patch level of the repo
        }

        return null;
    }

    /**
     * Find and return the latest patch level of the repository. Does not reflect the patch level of any databases being viewed.
     *
     * @return the CON_VERSION:VERSION value from the repository database
     */
    @Override
    public int getPatchLevel() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_REPO_VERSION);
    }

    /**
     * @return true if more than a certain number of databases run slow during SQL stats collection in the past hour.
     */
    @Override
    public boolean isSqlStatsRunningSlow() {
        int fetchTimeLimitSecs = parameterService.getRepositoryParameterValue(Parameter.MASS_REG_SQLSTATS_FETCH_TIME_LIMIT_IN_SECS).getInteger();

        // The fetch time limit is capped at 560 seconds, so a larger parameter value still uses
        // 560.
        if (fetchTimeLimitSecs > 560) {
            fetchTimeLimitSecs = 560;
        }

        int minDbCount = parameterService.getRepositoryParameterValue(Parameter.MASS_REG_SQLSTATS_MIN_DB_COUNT).getInteger();
        int minPercentFailing = parameterService.getRepositoryParameterValue(Parameter.MASS_REG_SQLSTATS_MIN_PERCENT_FAILING).getInteger();

        @Language("SQL")
        StringBuilder sb = new StringBuilder(256);
        sb.append("select coalesce");
        sb.append("(count(1),0) ");

        sb.append("from ");
        sb.append("(");

        // Get failed Large Stats collections
        sb.append("select s1.D, TOTAL_STATS, BIGTIME_STATS, (BIGTIME_STATS * 100 / TOTAL_STATS) as BIGTIME_PERCENT from ");
        sb.append("(select D,count(1) TOTAL_STATS from CONTIME where D >= ? and ACTIVITY='SQLSTATS-FETCH' group by D) s1, ");
        sb.append("(select D,count(1) BIGTIME_STATS from CONTIME where D >= ? and ACTIVITY='SQLSTATS-FETCH' and TOTALTIME >= ");
        // The three thresholds are ints from the parameter service and are appended to the SQL as
        // numbers; only the two timestamps are bound.
        sb.append(fetchTimeLimitSecs);
        sb.append(" group by D) s2 where s1.D = s2.D ");
        sb.append("and TOTAL_STATS >= ");
        sb.append(minDbCount);
        sb.append(") x ");
        sb.append("where BIGTIME_PERCENT >= ");
        sb.append(minPercentFailing);

        // one hour ago
        long cutoff = System.currentTimeMillis() - 3600000L;

        // The same one-hour cutoff is bound to both subqueries so the total and the slow count
        // cover the same window.
        Object[] params = new Object[2];
        params[0] = new Timestamp(cutoff);
        params[1] = new Timestamp(cutoff);

        Integer count = getJdbcTemplate().queryForObject(sb.toString(), Integer.class, params);

        return count != null && count > 0;
    }

    /**
     * Get the name of the repository database
     * @return String value of repository name
     */
    @Override
    public String getRepoName(DatabaseType type) {
        String serverName = null;

        switch(type) {
            case ORACLE:
                serverName = getJdbcTemplate().queryForObject("select name from v$database", String.class);
                break;
            case SQLSERVER:
            case AZURESQLMI:
                serverName = getJdbcTemplate().queryForObject("select convert(nvarchar(128), serverproperty('ServerName'))", String.class);
                break;
            case AZURESQLDB:
                serverName = getJdbcTemplate().queryForObject("select convert(sysname, serverproperty('ServerName'))", String.class);
                break;
            case MYSQL:
                break; // no valid/useful name to return for MySQL repo
            default:
                LOGGER.warn("Unable to determine the repository name, the repository database type is not supported.", new Throwable());
        }

        return serverName;
    }

    @Override
    public int deleteVsphereServerParameters(Integer vSphereServiceId) {
        Object[] params = new Object[]{vSphereServiceId};
        // Returns the number of CONVPRM rows removed for the vSphere service.
        return getJdbcTemplate().update(SQL_DELETE_VSPHERE_SERVER_PARM, params);
    }

    @Override
    public int getCurrentDtuLimit() {
        // Returns dtu_limit from the newest resource-stats row.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_REPO_GET_CURRENT_DTU_LIMIT);
    }

    /**
     * Maps one row of SQL_GET_DATABASES into MonitoredDatabaseProperties by column name.
     * CONN_URL_PROPS is deserialized into driver properties, a blank EDITION becomes
     * DatabaseEdition.NOT_COLLECTED, and getInt turns an SQL NULL in QP or SQLTEXT into 0.
     */
    private class CondRowMapper implements RowMapper<MonitoredDatabaseProperties> {
        public MonitoredDatabaseProperties mapRow(ResultSet rs, int rowNum) throws SQLException {
            MonitoredDatabaseProperties mdp = new MonitoredDatabaseProperties();

            mdp.setId(rs.getInt("ID"));
            mdp.setName(rs.getString("NAME"));
            mdp.setHost(rs.getString("CONN_HOST"));
            mdp.setCommandString(rs.getString("COMMAND"));
            mdp.setStatusString(rs.getString("STATUS"));
            mdp.setMachineName(rs.getString("MACHINE_NAME"));
            mdp.setInstanceName(rs.getString("INSTANCE_NAME"));
            mdp.setF(rs.getString("F"));
            mdp.setSecurityModel(rs.getString("SECURITY_MODEL"));
            mdp.setErpFlag(rs.getString("ORACLE_ERP"));
            mdp.setAlertFlag(rs.getString("ALERTFLAG"));
            mdp.setDatabaseTypeString(rs.getString("DB_TYPE"));
            mdp.setVersionString(rs.getString("MONDBVERSION"));
            mdp.setServerProperties(rs.getString("SP"));

            mdp.setPort(rs.getString("CONN_PORT"));
            mdp.setServiceName(rs.getString("CONN_SERVICE_NAME"));
            mdp.setOracleSID(rs.getString("CONN_SID"));
            mdp.setOracleConnectionString(rs.getString("CONN_STRING"));
            mdp.setDatabaseName(rs.getString("CONN_DATABASE"));
            mdp.setEncryptedAdditionalProperties(rs.getString("CONN_ADD_PROPS"));
            mdp.setJdbcDriverProperties(JdbcUtils.deserializeProperties(rs.getString("CONN_URL_PROPS")));

            mdp.setQuickPollInterval(rs.getInt("QP"));
            mdp.setTextPollInterval(rs.getInt("SQLTEXT"));
            mdp.setCleanStartHour(rs.getString("CLEAN_START_HOUR"));
            mdp.setCleanEndHour(rs.getString("CLEAN_END_HOUR"));
            mdp.setCleanIntervalDays(rs.getString("CLEAN_INTERVAL_DAYS"));
            mdp.setIP(rs.getString("IP_ADDRESS"));
            mdp.setVmID(rs.getString("VMID"));
            mdp.setVmName(rs.getString("VMNAME"));
            mdp.setOracleDBName(rs.getString("ORACLE_DBNAME"));
            mdp.setAuthenticationScheme(rs.getString("AUTH_SCHEMA"));
            mdp.setSslMode(rs.getString("SSL_MODE"));
            mdp.setJdbcDriverClassName(rs.getString("JDBC_DRIVER"));

            String edition = rs.getString("EDITION");
            if (!StringUtils.hasText(edition)) {
                edition = DatabaseEdition.NOT_COLLECTED.toString();
            }
            mdp.setEditionString(edition);

            return mdp;
        }
    }

    /**
     * Maps rows of the pre-patch query; it reads neither ALERTFLAG, SSL_MODE nor JDBC_DRIVER,
     * since that query lacks them, and takes AUTH_SCHEMA from the literal column.
     */
    private static class CondRowMapperForPatchLowerThan110104 implements RowMapper<MonitoredDatabaseProperties> {
        public MonitoredDatabaseProperties mapRow(ResultSet rs, int rowNum) throws SQLException {
            MonitoredDatabaseProperties mdp = new MonitoredDatabaseProperties();

            mdp.setId(rs.getInt("ID"));
            mdp.setName(rs.getString("NAME"));
            mdp.setHost(rs.getString("CONN_HOST"));
            mdp.setCommandString(rs.getString("COMMAND"));
            mdp.setStatusString(rs.getString("STATUS"));
            mdp.setMachineName(rs.getString("MACHINE_NAME"));
            mdp.setInstanceName(rs.getString("INSTANCE_NAME"));
            mdp.setF(rs.getString("F"));
            mdp.setSecurityModel(rs.getString("SECURITY_MODEL"));
            mdp.setErpFlag(rs.getString("ORACLE_ERP"));
            mdp.setDatabaseTypeString(rs.getString("DB_TYPE"));
            mdp.setVersionString(rs.getString("MONDBVERSION"));
            mdp.setServerProperties(rs.getString("SP"));

            mdp.setPort(rs.getString("CONN_PORT"));
            mdp.setServiceName(rs.getString("CONN_SERVICE_NAME"));
            mdp.setOracleSID(rs.getString("CONN_SID"));
            mdp.setOracleConnectionString(rs.getString("CONN_STRING"));
            mdp.setDatabaseName(rs.getString("CONN_DATABASE"));
            mdp.setEncryptedAdditionalProperties(rs.getString("CONN_ADD_PROPS"));
            mdp.setJdbcDriverProperties(JdbcUtils.deserializeProperties(rs.getString("CONN_URL_PROPS")));

            mdp.setQuickPollInterval(rs.getInt("QP"));
            mdp.setTextPollInterval(rs.getInt("SQLTEXT"));
            mdp.setCleanStartHour(rs.getString("CLEAN_START_HOUR"));
            mdp.setCleanEndHour(rs.getString("CLEAN_END_HOUR"));
            mdp.setCleanIntervalDays(rs.getString("CLEAN_INTERVAL_DAYS"));
            mdp.setIP(rs.getString("IP_ADDRESS"));
            mdp.setVmID(rs.getString("VMID"));
            mdp.setVmName(rs.getString("VMNAME"));
            mdp.setOracleDBName(rs.getString("ORACLE_DBNAME"));
            mdp.setAuthenticationScheme(rs.getString("AUTH_SCHEMA"));

            String edition = rs.getString("EDITION");
            if (!StringUtils.hasText(edition)) {
                edition = DatabaseEdition.NOT_COLLECTED.toString();
            }
            mdp.setEditionString(edition);

            return mdp;
        }
    }

    /**
     * Feeds one LogEvent per batch index into SQL_INSERT_LOGGING_EVENT_PARM. It holds the list it
     * was given, so the list must not change while batchUpdate runs. It is an inner class because
     * key generation and length limits come from the outer DAO's collaborators.
     */
    private class EventLogBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private final List<LogEvent> loggingEvents;

        public EventLogBatchPreparedStatementSetter(List<LogEvent> events)
        {
            loggingEvents = events;
        }

        /**
         * Return the size of the batch.
         */
        @Override
        public int getBatchSize()
        {
            return loggingEvents.size();
        }

        /** Set values for parameterized batch update. */
        public void setValues(PreparedStatement preparedStatement, int i) throws SQLException
        {
            final LogEvent event = loggingEvents.get(i);
            // Holds the logger name, not a thread name; it feeds both the location text below and
            // the module column.
            final String threadName = event.getLoggerName();
            String stackTraceVal = null;

            // A stack trace is only stored for WARN/ERROR/FATAL events, and it is kept brief.
            if (Level.WARN.isLessSpecificThan(event.getLevel()))
            {
                Throwable throwable = event.getThrown();

                if (throwable != null)
                {
                    stackTraceVal = Utils.getStackTrace(throwable);

                    final int maxStacktraceLength = 2000;

                    if (stackTraceVal.length() > maxStacktraceLength)
                    {
                        stackTraceVal = stackTraceVal.substring(0, maxStacktraceLength);
                    }
                }
                else
                {
                    // The throwable is missing. Log location for this exception
                    // and use the FullyQualifiedClassName.method:line as the stacktrace
                    if (event.getSource() != null)
                    {
                        stackTraceVal = threadName + "." + event.getSource().getMethodName() + ":" + event.getSource().getLineNumber();
                    }
                    else
                    {
                        stackTraceVal = event.getLoggerFqcn();
                    }

                    final int maxStacktraceLength = 500;

                    if (stackTraceVal.length() > maxStacktraceLength)
                    {
                        stackTraceVal = stackTraceVal.substring(0, maxStacktraceLength);
                    }
                }
            }

            // keep only the simple class name of the logger as the module
            String source = threadName.substring(threadName.lastIndexOf('.') + 1);

            // The calendar is in the JVM's default time zone and set to the event time, so
            // setTimestamp below converts with that zone.
            Calendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTimeInMillis(event.getTimeMillis());

            String context;
            // The context comes from the "name" entry of the event's context data: trimmed, cut to
            // 250 characters, then stripped of one leading "[" and one trailing "]", so
            // "[worker-7]" is stored as "worker-7". Cutting happens before stripping, so a value
            // cut at 250 keeps no closing bracket to strip. Without the entry, CONTEXT is null.
            String name = event.getContextData().getValue("name");
            if (name != null) {
                context = name.trim();
                final int contextLength = 250;
                if (context.length() > contextLength)
                {
                    context = context.substring(0, contextLength);
                }

                if (context.startsWith("["))
                {
                    context = context.substring(1);
                }

                if (context.endsWith("]"))
                {
                    context = context.substring(0, context.length() - 1);
                }
            }
            else
            {
                context = null;
            }

            String message = event.getMessage().getFormattedMessage();

            // truncate the message to what can be stored in the DB
            final int messageLength = getMaxMessageLength();
            if (message != null && message.length() > messageLength)
            {
                message = message.substring(0, messageLength);
            }

            // This second cap uses the double-byte chunk length whatever the character set is, and
            // applies after the 2000 or 500 cap above, so the smaller limit wins.
            final int stackTraceLength = getMaxStackTraceLength();
            if (stackTraceVal != null && stackTraceVal.length() > stackTraceLength)
            {
                stackTraceVal = stackTraceVal.substring(0, stackTraceLength);
            }

            // A new key is drawn from the generator each time setValues runs, one per event in the
            // batch.
            preparedStatement.setLong(1, getKeyGeneratorDao().generateKey(CONLOG));
            preparedStatement.setString(2, event.getLevel().toString());
            preparedStatement.setString(3, message);
            preparedStatement.setString(4, source); // module
            preparedStatement.setString(5, stackTraceVal);
            preparedStatement.setTimestamp(6, new java.sql.Timestamp(event.getTimeMillis()), gregorianCalendar);
            preparedStatement.setString(7, context);
        }

        /**
         * Chooses between DOUBLE_BYTE_CHUNK_LENGTH and NON_DOUBLE_BYTE_CHUNK_LENGTH from
         * ServerInfoUtils.isUsingDoubleByteCharacters().
         */
        private int getMaxMessageLength()
        {
            int messageLength;

            if (ServerInfoUtils.isUsingDoubleByteCharacters())
            {
                messageLength = parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
            }
            else
            {
                messageLength = parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
            }

            return messageLength;
        }

        /**
         * Always reads DOUBLE_BYTE_CHUNK_LENGTH, whether or not double-byte characters are in use.
         */
        private int getMaxStackTraceLength()
        {
            return parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }
}
