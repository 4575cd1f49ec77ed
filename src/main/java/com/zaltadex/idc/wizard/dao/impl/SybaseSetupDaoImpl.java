/*
 * Sets up a Sybase server for monitoring. It checks the current login's roles, manages logins,
 * users, grants and the loopback server, runs sp_configure and system procedures, and builds proxy
 * tables over the MDA monitoring tables. Monitoring setup first ensures a monTableColumns proxy
 * exists in master. It then reads each table's column list from it, checks any existing proxy's
 * column names, drops and recreates a table that does not match, and grants select to mon_role.
 * All SQL runs through the JdbcTemplate of the base class.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.SybaseUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.idc.wizard.dao.SybaseSetupDao;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlRowSetResultSetExtractor;
import org.springframework.util.StringUtils;

public class SybaseSetupDaoImpl extends ThreadLocalDataSourceDao implements SybaseSetupDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(SybaseSetupDaoImpl.class);
    private static final String DBO_SCHEMA = "dbo";
    private static final String MASTER_DATABASE = "master";
    private static final String MON_ROLE = "mon_role";
    /**
     * Rows come back in ColumnID order, and both the generated DDL and the positional column check
     * in verifyMonitoringTable depend on that order.
     */
    private static final String SELECT_MON_TABLE_DEFINITION = "SELECT ColumnName, TypeName, Length FROM monTableColumns WHERE TableName = ? ORDER BY ColumnID ASC";
    /**
     * Appended straight after the root SQL message with no separator when a login failure is
     * turned into a resource-failure exception.
     */
    private static final String LOGIN_FAILED_MESSAGE = "Sometimes this error occurs because 'cis packet size' is set incorrectly.  It needs to be <= 'max network packet size' and >= 'default network packet size'.";
    private static final String MON_TABLE_COLUMNS = "monTableColumns";

    @Override
    public String getMachineName() {
        try {
            // The srvid 0 row of sysservers is the local server entry, so this yields the local
            // server's name.
            return getJdbcTemplate().queryForObject("select srvname from sysservers where srvid=0", String.class);
        } catch (EmptyResultDataAccessException e) {
            // ignore.
        }
        // When no row is found the result is null rather than an exception.
        return null;
    }

    @Override
    public boolean isSARoleMember() {
        // show_role() lists the session's active roles, and charindex returns a 1-based position
        // or 0, so any value of 1 or more means the role name occurs in that list.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select charindex('sa_role', show_role())") >= 1;
    }

    @Override
    public boolean isSSORoleMember() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select charindex('sso_role', show_role())") >= 1;
    }

    @Override
    public boolean isMonRoleMember() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select charindex('mon_role', show_role())") >= 1;
    }

    @Override
    public boolean isExistingLogin(String loginName) {
        int loginCount = getJdbcTemplate().queryForObject("select count(*) from syslogins where name = ?", Integer.class, loginName);

        return loginCount > 0;
    }

    @Override
    public void createLogin(String loginName, String password, String defaultDatabase) {
        // Arguments are bound in the order sp_addlogin expects: login name, password, default
        // database.
        getJdbcTemplate().update("sp_addlogin ?, ?, ?", new Object[]{loginName, password, defaultDatabase});
    }

    @Override
    public void dropLogin(String loginName) {
        String sql = "sp_droplogin ?";
        getJdbcTemplate().update(sql, loginName);
    }


    @Override
    public boolean isDatabaseUser(String databaseName, String userName) {
        // The database name is joined into the text with '..', so the lookup hits that database's
        // sysusers under its default owner, while the user name stays a bound parameter.
        String sql = "select count(*) from " + databaseName + "..sysusers where name = ?";
        int loginCount = getJdbcTemplate().queryForObject(sql, Integer.class, userName);
        return loginCount > 0;
    }

    @Override
    public void createDatabaseUser(String userName) {
        // sp_adduser works on the connection's current database; no database is named here.
        String sql = "sp_adduser ?";
        getJdbcTemplate().update(sql, userName);
    }

    @Override
    public void dropDatabaseUser(String userName) {
        String sql = "sp_dropuser ?";
        getJdbcTemplate().update(sql, userName);
    }

    @Override
    public void grantRole(String role, String grantee, boolean ignoreDuplicateKey) {
        try {
            // Role and grantee are joined into the statement unquoted, so each must be usable as a
            // bare identifier.
            String sql = "grant role " + role + " to " + grantee;
            getJdbcTemplate().update(sql);
        } catch (DataAccessException e) {
            // With ignoreDuplicateKey set, only a message containing "attempt to insert duplicate
            // key row" (any case) is logged and swallowed; any other failure, or any failure when
            // the flag is false, is rethrown unchanged.
            boolean shouldRethrow = true;
            if (ignoreDuplicateKey) {
                String message = e.getMessage();
                if (message != null && message.toLowerCase().indexOf("attempt to insert duplicate key row") > -1) {
                    LOGGER.warn("Received 'attempt to insert duplicate key row' error when granting [{}] to [{}]", role, grantee);
                    shouldRethrow = false;
                }
            }
            if (shouldRethrow) {
                throw e;
            }
        }
    }

    @Override
    public void grantRole(String role, String grantee) {
        // Strict form: a duplicate-key failure is rethrown.
        grantRole(role, grantee, false /* ignore duplicate key */);
    }

    @Override
    public void grantSelect(String objectName, String grantee, boolean ignoreDuplicateKey) {
        try {
            String sql = "grant select on " + objectName + " to " + grantee;
            getJdbcTemplate().update(sql);
        } catch (DataAccessException e) {
            boolean shouldRethrow = true;

            if (ignoreDuplicateKey) {
                String message = e.getMessage();
                // Same rule as grantRole, which lets grantSelectToMonRole repeat a grant on a
                // recreated table without failing.
                if (message != null && message.toLowerCase().indexOf("attempt to insert duplicate key row") > -1) {
                    LOGGER.warn("Received 'attempt to insert duplicate key row' error when granting select on [{}] to [{}]", objectName, grantee);
                    shouldRethrow = false;
                }
            }
            if (shouldRethrow) {
                throw e;
            }
        }
    }

    @Override
    public void grantSelect(String objectName, String grantee) {
        grantSelect(objectName, grantee, false /* ignore duplicate key */);
    }

    @Override
    public void setParameterOn(String parameter) {
        // For example, "quoted_identifier" becomes the statement "set quoted_identifier on".
        String sql = "set " + parameter + " on";
        getJdbcTemplate().update(sql);
    }

    @Override
    public boolean loopbackServerExists() {
        // A loopback entry counts only when its srvnetname equals the local server name, so a
        // loopback row that points at another server gives false.
        int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from master.dbo.sysservers where srvname='loopback' and srvnetname=(select srvname from sysservers where srvid=0)");
        return count > 0;
    }

    @Override
    public void addLoopbackServer() {
        String machineName = getMachineName();
        // Registers loopback with the local server name as its network name, which is the value
        // loopbackServerExists compares against.
        getJdbcTemplate().update("sp_addserver loopback,null," + machineName);
    }

    @Override
    public void dropLoopbackServer() {
        getJdbcTemplate().update("sp_dropserver loopback");
    }


    @Override
    public boolean tableExists(String databaseName, String tableName, String userName) {
        // Three-part names read the target database's catalog, and the join on uid matches the
        // owner by name. type 'U' limits the count to user tables.
        String sql = "select count(*) from "
                + databaseName + "." + DBO_SCHEMA + ".sysobjects o, " // database
                + databaseName + "." + DBO_SCHEMA + ".sysusers u " // database
                + "where o.uid=u.uid and o.name=? "
                + "and u.name=? "
                + "and type='U'"; // USER table
        Integer count = getJdbcTemplate().queryForObject(sql, Integer.class, tableName, userName);
        // A null count is treated the same as zero.
        return (count != null && count > 0);
    }

    @Override
    public void configure(String name, int value, boolean ignoreWarning) {
        // The name is quoted with quoteLiteral and the value is written as a number, e.g. ("enable
        // monitoring", 1) becomes exec sp_configure 'enable monitoring', 1.
        String sql = "exec sp_configure " + quoteLiteral(name) + ", " + value;
        try {
            if (JdbcConnectionUtils.USE_SYBASE_JCONNECT_DRIVER) {
                //with the jconnect driver the configure statement is executed as a query.
                getJdbcTemplate().query(sql, new RowMapper<Void>() {
                    @Override
                    public Void mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return null;
                    }
                });
            } else {
                getJdbcTemplate().update(sql);
            }
        } catch (DataAccessException e) {
            boolean shouldRethrow = true;
            // Only a root SQLException with error code 5806 is tolerated, and only when
            // ignoreWarning is true; everything else is rethrown.
            if (ignoreWarning) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException) {
                    SQLException e1 = (SQLException) cause;
                    int ERROR_CODE_CONFIGURATION_PARAMETER_OVERWRITE_FAILED = 5806;
                    if (e1.getErrorCode() == ERROR_CODE_CONFIGURATION_PARAMETER_OVERWRITE_FAILED) {
                        LOGGER.warn("Sybase Warning for configuration backup file overwrite encountered. Ignite is currently configured to ignore this warning. Contact DPA Support to change this behavior [{}]", e1.toString());
                        shouldRethrow = false;
                    }
                }
            }
            if (shouldRethrow) {
                throw e;
            }
        }
    }

    //arguments.length==0 implies 0 arguments to the stored procedure
    @Override
    public void execSystemStoredProcedure(String procedureName, String[] arguments) {
        // Builds "exec name" and then a comma-separated list of quoted arguments. For example,
        // ("sp_x", {"a", "b'c"}) gives exec sp_x 'a', 'b''c', while a null or empty array gives
        // just exec sp_x.
        StringBuilder builder = new StringBuilder();

        builder.append("exec " + procedureName);

        if (arguments != null) {
            int index = 0;
            for (String argument : arguments) {
                // The comma goes before every argument except the first, because index is checked
                // before it is incremented.
                if (index++ > 0) {
                    builder.append(",");
                }
                builder.append(" ");
                builder.append(quoteLiteral(argument));
            }
        }
        // execute is used rather than update or query, so no result or update count is read back.
        getJdbcTemplate().execute(builder.toString());
    }

    @Override
    public int getConfigurationValue(String name) {
        // Reads sysconfigures in the connection's current database.
        String sql = "select value from sysconfigures where name=?";
        int value = 0;
        try {
            Integer result = getJdbcTemplate().queryForObject(sql, Integer.class, name);
            // A missing row and a null value both give 0, so the result cannot tell an absent
            // parameter from one set to zero.
            value = (result != null) ? result : 0;
        } catch (EmptyResultDataAccessException e) {
            // value will be zero.
        }
        return value;
    }

    @Override
    public void createMonitoringTables(DatabaseVersion version) {
        try {
            // Create table definitions if they do not exist.
            if (!tableExists(MASTER_DATABASE, MON_TABLE_COLUMNS, DBO_SCHEMA)) {
                createMonTableColumnsTable(version);
            }
            createMonitoringTable("monProcess", version);
            createMonitoringTable("monProcessProcedures", version);
            createMonitoringTable("monProcessLookup", version);
            createMonitoringTable("monProcessSQLText", version);
            createMonitoringTable("monWaitEventInfo", version);
            createMonitoringTable("monEngine", version);
            createMonitoringTable("monDataCache", version);
            createMonitoringTable("monProcedureCache", version);
            createMonitoringTable("monDeviceIO", version);
            createMonitoringTable("monNetworkIO", version);
        } catch (DataAccessResourceFailureException e) {
            throw e;
        } catch (DataAccessException e) {
            SQLException rootSQLException = Utils.getRootSQLException(e);
            if (rootSQLException != null) {
                String message = rootSQLException.getMessage();
                if (message != null && message.toLowerCase().indexOf("login failed") > -1) {
                    // The root exception becomes the cause, and the packet-size hint is added to
                    // its message.
                    throw new DataAccessResourceFailureException(message + LOGIN_FAILED_MESSAGE, rootSQLException);
                }
            }
            throw e;
        }
    }

    @Override
    public void createMonitoringTable(String tableName, DatabaseVersion version) {
        try {
            boolean create = true;
            // The column definition is read before the existence check, because both verification
            // and DDL generation use it.
            TableColumn tableDefinition[] = getMonitoringTableDefinition(tableName);
            // Table exists, verify its definition
            if (tableExists(MASTER_DATABASE, SybaseUtils.getMonitoringTableName(tableName, false), DBO_SCHEMA)) {
                // An existing table that passes verification is kept. One that fails is dropped
                // and recreated.
                create = false;
                if (!verifyMonitoringTable(tableName, tableDefinition)) {
                    dropMonitoringTable(tableName);
                    create = true;
                }
            }
            if (create) {
                String ddl = getMonitoringTableCreateStatement(tableName, tableDefinition, version);
                LOGGER.debug("Executing DLL [{}]", ddl);
                getJdbcTemplate().update(ddl);
                // The grant only runs after a create, so a table that was kept keeps its current
                // grants.
                grantSelectToMonRole(tableName);
            }
        } catch (DataAccessException e) {
            SQLException rootSQLException = Utils.getRootSQLException(e);
            if (rootSQLException != null) {
                String message = rootSQLException.getMessage();
                if (message != null && message.toLowerCase().indexOf("login failed") > -1) {
                    throw new DataAccessResourceFailureException(message + LOGIN_FAILED_MESSAGE, rootSQLException);
                }
            }
            throw e;
        }
    }

    @Override
    public boolean monSysStatementExists() {
        boolean sysStatementExists = true;
        try {
            Object[] args = {};
            int[] argTypes = {};
            SqlRowSetResultSetExtractor rse = new SqlRowSetResultSetExtractor();
            // SET ROWCOUNT 1 limits the probe to one row, and SET ROWCOUNT 0 in the same batch
            // removes that limit for later statements on the session. Rows are not examined; only
            // whether the statement succeeds matters.
            getJdbcTemplate().query("SET ROWCOUNT 1\n" +
                    "select SPID " +
                    "from master..monSysStatement\n" +
                    "SET ROWCOUNT 0",
                    args, argTypes, rse);
        } catch (UncategorizedSQLException e) {
            SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
            // Error 12036 with SQL state S1000 is read as the table being unavailable; any other
            // uncategorized error is rethrown.
            if (rootSQLException.getErrorCode() == 12036 && rootSQLException.getSQLState().equals("S1000")) {
                sysStatementExists = false;
            } else {
                throw e;
            }
        } catch (BadSqlGrammarException e) {
            sysStatementExists = false;
            SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
            if (rootSQLException != null) {
                // Only the pairs 208/42S02 and 2812/37000 map to false. Any other grammar error,
                // or one with no root SQLException, is rethrown.
                if (rootSQLException.getErrorCode() == 208 && rootSQLException.getSQLState().equals("42S02")) {
                    sysStatementExists = false;
                } else if (rootSQLException.getErrorCode() == 2812 && rootSQLException.getSQLState().equals("37000")) {
                    sysStatementExists = false;
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
        return sysStatementExists;
    }

    @Override
    public boolean rowsAffectedExists() {
        boolean sysStatementExists = true;
        try {
            // The queried value is discarded; the call only tests whether the RowsAffected column
            // of monSysStatement can be selected.
            SpringJdbcUtils.queryForInt(getJdbcTemplate(), "SET ROWCOUNT\n" +
                    "1 select RowsAffected " +
                    "from master..monSysStatement\n" +
                    "SET ROWCOUNT 0");
        } catch (BadSqlGrammarException e) {
            SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
            // Only error 207 with SQL state 42S22 (column not found in the SQL standard) gives
            // false; other grammar errors are rethrown and other exception types propagate.
            if (rootSQLException != null &&
                    rootSQLException.getErrorCode() == 207 &&
                    rootSQLException.getSQLState().equals("42S22")) {
                sysStatementExists = false;
            } else {
                throw e;
            }
        }
        return sysStatementExists;
    }

    private static String quoteLiteral(String value) {
        // Doubles each single quote and wraps the result in quotes, e.g. it's becomes 'it''s'. A
        // null value becomes the literal 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private void createMonTableColumnsTable(DatabaseVersion version) {
        String ddl = getMonTableColumnsCreateStatement(version);
        LOGGER.debug("Executing DLL [{}]", ddl);
        getJdbcTemplate().update(ddl);
        grantSelectToMonRole(MON_TABLE_COLUMNS);
    }

    private String getMonTableColumnsCreateStatement(DatabaseVersion version) {
        // A non-blank system property replaces the whole built-in statement, and the version
        // suffix is then not applied.
        String ddl = System.getProperty("com.zaltadex.idc.wizard.sybase.monTableColumnsCreateStatement");
        if (!StringUtils.hasText(ddl)) {
            StringBuffer sb = new StringBuffer();
            sb.append("create existing table ").append(MON_TABLE_COLUMNS).append('(');

            sb.append("TableID int, ");
            sb.append("ColumnID int, ");
            sb.append("TypeID int, ");
            sb.append("Precision tinyint, ");
            sb.append("Scale tinyint, ");
            sb.append("Length smallint, ");
            sb.append("Indicators int, ");
            sb.append("TableName varchar(30) NULL, ");
            sb.append("ColumnName varchar(30) NULL, ");
            sb.append("TypeName varchar(20) NULL, ");
            sb.append("Description varchar(255) NULL,)");

            // The server location is chosen from the server version, as in the monitoring tables.
            appendCreateMonitoringTableSuffix(version, sb, MON_TABLE_COLUMNS);

            ddl = sb.toString();
        }

        return ddl;
    }

    private String getMonitoringTableCreateStatement(String tableName, TableColumn tableDefinition[], DatabaseVersion version) {
        StringBuffer sb = new StringBuffer();
        sb.append("create existing table ");
        // Each column fragment from getColumnTypeDefinition ends in ", ", so the list is written
        // without separators of its own.
        sb.append(SybaseUtils.getMonitoringTableName(tableName)).append('(');

        for (int i = 0; i < tableDefinition.length; ++i) {
            sb.append(tableDefinition[i].getColumnName());
            sb.append(' ');
            sb.append(getColumnTypeDefinition(tableDefinition[i]));
        }
        sb.append(')');

        appendCreateMonitoringTableSuffix(version, sb, tableName);

        return sb.toString();
    }

    private void appendCreateMonitoringTableSuffix(DatabaseVersion version, StringBuffer sb, String tableName) {
        // Version 15.0.1 or later gives " materialized at '$name'", and older versions give "
        // external procedure at 'loopback...$name'", which routes through the loopback server. For
        // example, 12.5 and monProcess give external procedure at 'loopback...$monProcess'. The
        // raw table name is used here, not the mapped one.
        if (version.equalsOrGreater(new int[]{15, 0, 1})) {
            sb.append(" materialized at '$");
        } else {
            sb.append(" external procedure at 'loopback...$");
        }
        sb.append(tableName);
        sb.append("'");
    }

    private String getColumnTypeDefinition(TableColumn column) {
        StringBuffer sb = new StringBuffer();
        boolean nullable = false;
        String typeName = column.getTypeName();
        int length = column.getLength();
        // intn maps by length: 1 gives tinyint, 2 gives smallint, any other length gives int,
        // always nullable. For example, intn with length 4 gives "int NULL, ".
        if ("intn".equalsIgnoreCase(typeName)) {
            nullable = true;
            switch (length) {
                case 1:
                    typeName = "tinyint";
                    break;
                case 2:
                    typeName = "smallint";
                    break;
                default:
                    typeName = "int";
                    break;
            }
        } else if ("datetimn".equalsIgnoreCase(typeName)) {
            nullable = true;
            typeName = "datetime";
        } else if (typeName.charAt(typeName.length() - 1) == 'n') {
            nullable = true;
            typeName = typeName.substring(0, typeName.length() - 1);
        }
        sb.append(typeName);
        // varchar always gets its length and NULL, e.g. length 30 gives "varchar(30) NULL, ".
        // Types not matched above, such as int, give "int, ".
        if ("varchar".equalsIgnoreCase(typeName)) {
            nullable = true;
            sb.append('(').append(length).append(')');
        }
        if (nullable) {
            sb.append(" NULL");
        }
        sb.append(", ");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private boolean verifyMonitoringTable(String tableName, TableColumn tableDefinition[]) {
        Boolean isValid = Boolean.TRUE;

        final String monitoringTableName = SybaseUtils.getMonitoringTableName(tableName);
        int finalTableDefinitionColumnCount = 0;

        List tableDefinitionNames = new ArrayList();
        // Make sure the number of elements in the table definition list maps
        // the columnIndex returned from the result set 1:1 by setting the
        // first element in the list to null since the index of the column
        // names returned from the result set starts with 1.
        tableDefinitionNames.add(0, null);
        for (int i = 0; i < tableDefinition.length; ++i) {
            finalTableDefinitionColumnCount++;
            tableDefinitionNames.add(finalTableDefinitionColumnCount, tableDefinition[i].getColumnName());
        }

        try {
            // Final copies let the anonymous extractor capture them.
            final int expectedColumnCount = finalTableDefinitionColumnCount;
            final List tableDefinitionColumnNames = tableDefinitionNames;

            String sql = "SELECT * FROM " + monitoringTableName;

            // Only result set metadata is read, and the rows are never advanced, so only the
            // table's column list is tested.
            isValid = getJdbcTemplate().query(sql, new ResultSetExtractor<Boolean>() {
                public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    // The count is checked first, so the lookup by position below always stays
                    // inside the list.
                    if (columnCount != expectedColumnCount) {
                        LOGGER.debug("Sybase MDA table [{}] is invalid, has [{}] columns but expected [{}].",
                                new Object[]{monitoringTableName, columnCount, expectedColumnCount});
                        return Boolean.FALSE;
                    }
                    for (int i = 1; i <= columnCount; ++i) {
                        String columnName = metaData.getColumnName(i);
                        // Names must match exactly and by position, with case counting.
                        if (!columnName.equals(tableDefinitionColumnNames.get(i))) {
                            LOGGER.debug("Sybase MDA table [{}] is invalid, has column name [{}] but expected [{}].",
                                    new Object[]{monitoringTableName, columnName, tableDefinitionColumnNames.get(i)});
                            return Boolean.FALSE;
                        }
                    }
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            LOGGER.debug("Sybase MDA table [{}] is invalid due to [{}]", monitoringTableName, e.getMessage());
            isValid = Boolean.FALSE;
        }


        return isValid.booleanValue();
    }

    @SuppressWarnings("unchecked")
    private TableColumn[] getMonitoringTableDefinition(String tableName) {
        List<TableColumn> result = getJdbcTemplate().query(SELECT_MON_TABLE_DEFINITION,
                new Object[]{tableName},
                new RowMapper<TableColumn>() {
                    public TableColumn mapRow(ResultSet rs, int row) throws SQLException {
                        return new TableColumn(
                                rs.getString("ColumnName"),
                                rs.getString("TypeName"),
                                rs.getInt("Length"));
                    }
                });
        // When monTableColumns has no rows for the name, an empty array is returned rather than
        // null.
        if (result == null || result.isEmpty())
            return new TableColumn[]{};
        return result.toArray(new TableColumn[result.size()]);
    }

    private void dropMonitoringTable(String tableName) {
        // Uses the same name mapping as the create and verify steps.
        String ddl = "DROP TABLE " + SybaseUtils.getMonitoringTableName(tableName);
        LOGGER.debug("Executing DLL [{}]", ddl);
        getJdbcTemplate().update(ddl);
    }

    private void grantSelectToMonRole(String tableName) {
        String monitoringTableName = SybaseUtils.getMonitoringTableName(tableName);
        LOGGER.debug("Granting select on MDA table [{}] to [{}] role.", monitoringTableName, MON_ROLE);
        // Duplicate-key errors are tolerated, so re-granting to mon_role on a recreated table does
        // not fail.
        grantSelect(monitoringTableName, MON_ROLE, true);
    }

    /**
     * Holds one monTableColumns row: column name, server type name and length, which drive both
     * DDL generation and verification.
     */
    private static class TableColumn {
        private String columnName;
        private String typeName;
        private int length;

        public TableColumn(String columnName, String typeName, int length) {
            super();
            this.columnName = columnName;
            this.typeName = typeName;
            this.length = length;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getTypeName() {
            return typeName;
        }

        public int getLength() {
            return length;
        }
    }
}
