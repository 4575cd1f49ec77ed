/*
 * Wraps a Spring JdbcTemplate from the base class to inspect and set up a SQL Server instance for
 * the setup wizard: server properties, logins, database users, schemas, role membership, server
 * permissions, configuration options and whole databases. Every statement is built as a string,
 * and names and values pass through escapeLiteral or escapeIdentifier before they are spliced in.
 * Some methods switch the session with "use [db]" and then switch back to the master database name
 * they are given, so the two steps must stay in that order. Version-dependent methods pick modern
 * DDL or older system procedures from the major version number. Login lookups feed into isSysAdmin
 * through getLoginInfo, and the permission checks feed the grant methods through
 * hasEffectivePermission.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLoginInfo;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLogins;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Adds no state of its own; all queries run on the template and database version supplied by
 * AbstractBaseSqlServerSetupDao.
 */
public class SQLServerSetupDaoImpl extends AbstractBaseSqlServerSetupDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(OracleTablespaceDaoImpl.class);
  private static final String ALTER_SERVER_ROLE_SQL = "ALTER SERVER ROLE [{0}] ADD MEMBER [{1}]";
  /**
   * Pattern for MessageFormat, where {0} is the permission name and {1} the login name, and each
   * doubled quote becomes one quote after formatting. The first SELECT finds permissions granted
   * directly to the login. The second finds permissions held by any server role whose member is
   * that login.
   */
  private static final String HAS_EFFECTIVE_SERVER_PERMISSION_SQL = "SELECT " +
                                                                    "p.state_desc " +
                                                                    "   FROM sys.server_permissions AS p " +
                                                                    "JOIN sys.server_principals AS l " +
                                                                    "ON p.grantee_principal_id = l.principal_id " +
                                                                    "    WHERE l.name = N''{1}'' " +
                                                                    "AND p.permission_name = N''{0}'' " +
                                                                    "UNION ALL " +
                                                                    "SELECT p.state_desc " +
                                                                    "   FROM sys.server_permissions AS p " +
                                                                    "WITH (NOLOCK) " +
                                                                    "JOIN sys.server_principals AS l " +
                                                                    "WITH (NOLOCK) ON p.grantee_principal_id = " +
                                                                    "l.principal_id " +
                                                                    "   WHERE p.grantee_principal_id in ( " +
                                                                    "       SELECT " +
                                                                    "role_principal_id AS 'RolePrincipalId' " +
                                                                    "            FROM sys.server_role_members WITH (NOLOCK) " +
                                                                    "               WHERE member_principal_id=(SELECT " +
                                                                    "principal_id FROM " +
                                                                    "sys.server_principals WHERE name=''{1}'')) " +
                                                                    "AND p.permission_name = N''{0}''";

  @Override
  public String getServerCollation() {
    try {
      return getJdbcTemplate().queryForObject("select convert(nvarchar(128), serverproperty('collation'))", String.class);
    } catch (EmptyResultDataAccessException e) {
      return null;
    }
  }

  @Override
  public String getServerName() {
    // No exception is caught here, so a failing query reaches the caller.
    return getJdbcTemplate().queryForObject("select convert(nvarchar(128), serverproperty('ServerName'))",
                                            String.class);
  }

  @Override
  public String getDatabaseUserForLogin(final String databaseName, final String loginName) {
    // The database name is bracket-quoted and the login name quoted as a literal, so a name like
    // a]b becomes [a]]b] and a'b becomes 'a''b'.
    String sql = "select u.name username from [" + escapeIdentifier(databaseName) + "]..sysusers u with (NOLOCK), " +
                 "master..syslogins l with (NOLOCK) where u.sid = l.sid and l.name='" + escapeLiteral(loginName) + "'";
    try {
      return getJdbcTemplate().queryForObject(sql, String.class);
    } catch (IncorrectResultSizeDataAccessException e) {
      return null;
    }
  }

  @Override
  public String getLoginForDatabaseUser(final String databaseName, final String userName) {
    // The query mirrors getDatabaseUserForLogin, joining on sid but filtering by the database user
    // name and returning the login.
    String sql = "select l.name loginname from [" + escapeIdentifier(databaseName) + "]..sysusers u with (NOLOCK), " +
                 "master..syslogins l with (NOLOCK) where u.sid = l.sid and u.name = '" + escapeLiteral(userName) + "'";
    try {
      return getJdbcTemplate().queryForObject(sql, String.class);
    } catch (IncorrectResultSizeDataAccessException e) {
      return null;
    }
  }

  @Override
  public SQLServerLogins getLoginInfo(final String loginName) {
    // The result is created before the query, so callers get an object holding only the login name
    // when xp_logininfo returns no rows or a suppressed failure occurs.
    SQLServerLogins result = new SQLServerLogins(loginName);

    // The 'all' option asks xp_logininfo for every permission path through which the account gains
    // access, which can return several rows for one Windows account.
    String sql = "xp_logininfo '" + escapeLiteral(loginName) + "','all'";
    try {
      List<SQLServerLoginInfo> list = getJdbcTemplate().query(sql, new RowMapper<SQLServerLoginInfo>() {
        @Override
        public SQLServerLoginInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
          SQLServerLoginInfo item = new SQLServerLoginInfo();
          // Columns are read by the names xp_logininfo reports, including the spaces in "account
          // name", "mapped login name" and "permission path".
          item.setAccountName(rs.getString("account name"));
          item.setType(rs.getString("type"));
          item.setPrivilege(rs.getString("privilege"));
          item.setMappedLoginName(rs.getString("mapped login name"));
          item.setPermissionPath(rs.getString("permission path"));
          return item;
        }
      });
      // Nothing is added on an empty list, so loginPathExists on the result can decide whether any
      // access path was found.
      if (!list.isEmpty()) {
        SQLServerLoginInfo[] logins = list.toArray(new SQLServerLoginInfo[list.size()]);
        result.addSQLServerLoginInfo(logins);
      }
    } catch (DataAccessException e) {
      boolean throwException = true;
      // Only failures whose cause is a SQLException are examined; any other DataAccessException is
      // rethrown unchanged.
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) {
        SQLException exc = (SQLException) cause;
        String msg = "Could not obtain information about Windows NT group/user";
        String exceptionMsg = exc.getMessage();
        // A null message is replaced by a single space so the contains check below cannot throw.
        if (exceptionMsg == null) {
          exceptionMsg = " ";
        }
        int sqlCode = exc.getErrorCode();
        // Known xp_logininfo failures (missing rights, unknown Windows account) are logged and ignored
        if ((sqlCode == 8198 || sqlCode == 15404) && ("S1000".equals(exc.getSQLState()) || "S0011".equalsIgnoreCase(
            exc.getSQLState()))) {
          throwException = false; // Suppress exception
        } else if (sqlCode == 229 && ("42000".equals(exc.getSQLState()) || "S0005".equalsIgnoreCase(exc.getSQLState()))) {
          throwException = false; // Suppress exception
        } else if (exceptionMsg.contains(msg)) {
          throwException = false; // Suppress exception
        }
        // This warning is logged for every SQLException cause, including the ones rethrown below.
        LOGGER.warn("xp_logininfo failed to return login information: {}", exc.toString());
      }
      if (throwException) {
        throw e;
      }
    }
    return result;
  }

  @Override
  public boolean isExistingLogin(final String loginName) {
    // syslogins is read without a database prefix, so it resolves in the session's current
    // database.
    String sql = "select count(*) from syslogins with (NOLOCK) where name = '" + escapeLiteral(loginName) + "'";
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
  }

  @Override
  public String getMachineName() {
    try {
      // The physical NetBIOS name is tried first; a null or empty value or any exception moves on
      // to the MachineName property.
      String computerName = getJdbcTemplate().queryForObject("select convert(nvarchar(128), " +
                                                             "serverproperty('ComputerNamePhysicalNetBIOS'))",
                                                             String.class);
      if (!StringUtils.isEmpty(computerName)) {
        return computerName;
      }
    } catch (Exception e) {
      LOGGER.warn("Error getting server property ComputerNamePhysicalNetBIOS: {}", e.toString());
    }
    // Fall back to the MachineName server property
    return getJdbcTemplate().queryForObject("select convert(nvarchar(128), serverproperty('MachineName'))",
                                            String.class);
  }

  @Override
  public boolean isSysAdmin(String user) {
    // The opening of the call is left without a closing parenthesis so that an optional second
    // argument can be appended before it is closed.
    String sql = "select is_srvrolemember('sysadmin'";
    // A backslash marks a Windows account, whose sysadmin rights may come through group membership
    // rather than the account itself.
    if (user != null && user.contains("\\")) {
      // issue an xp_logininfo select to figure out the different ways of user access to resolve current user's sysadmin
      // role
      SQLServerLogins foundlogins = getLoginInfo(user);
      if (foundlogins.loginPathExists()) {
        SQLServerLoginInfo[] logins = foundlogins.getLogins();
        String sqlBase = sql;
        // Each permission path is tried as the second argument; for a path like DOMAIN\Admins the
        // statement becomes select is_srvrolemember('sysadmin','DOMAIN\Admins'), and a result of 1
        // ends the search with true.
        for (int i = 0; i < logins.length; i++) {
          sqlBase += ",'" + escapeLiteral(logins[i].getPermissionPath()) + "'";
          sqlBase += ")";
          if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), sqlBase) == 1) { // has sysadmin role
            return true;
          }
          // Resets the statement so the next path is appended to the bare prefix instead of to the
          // previous, already closed call.
          sqlBase = sql;
        }
        // When no permission path reports membership, the account name itself is checked as a last
        // try.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql + ",'" + escapeLiteral(user) + "')") == 1;
      }
      // If xp_logininfo returned nothing, or its failure was suppressed, the Windows account itself
      // is checked for sysadmin membership.
      return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql + ",'" + escapeLiteral(user) + "')") == 1;
    } else {
      // With a null user the one-argument form is used, which asks about the login of the current
      // connection.
      if (user != null) {
        sql += ",'" + escapeLiteral(user) + "'";
      }
      sql = sql + ")";
      return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) == 1;
    }

  }

  @Override
  public boolean isSysAdmin() {
    // Checks the connection's own login, since a null user makes isSysAdmin use the one-argument
    // is_srvrolemember form.
    return isSysAdmin(null);
  }

  @Override
  public boolean isServerWindowsAuthenticationOnly() {
    String sql = "select convert(nvarchar(128), serverproperty('IsIntegratedSecurityOnly'))";
    // The property is converted to text, and SpringJdbcUtils.queryForInt must read it as 1 for a
    // true result.
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) == 1;
  }

  @Override
  public SQLServerDatabase[] getDatabases() {
    // Databases are keyed by their dbid as a string so the log-file query can attach its rows to
    // the matching entry.
    final Map<String, SQLServerDatabase> databaseMap = new HashMap<>();
    // Kept as a final local so the anonymous row handler can read it; it is cast to char when
    // handed to each database.
    final int pathSeparator;
    // a SQL Server running on a Linux host uses '/' in file paths
    if (isRunningOnLinux()) {
      pathSeparator = '/';
    } else {
      pathSeparator = '\\';
    }

    String sql = "select dbid,name,filename,convert(sysname,DatabasePropertyEx(name,'Collation')) collation from " +
                 "sysdatabases";

    getJdbcTemplate().query(sql, new RowCallbackHandler() {
      @Override
      public void processRow(ResultSet rs) throws SQLException {
        String dbid = rs.getString(1);
        // Columns 2 and 4 are the name and collation; the data file from column 3 is set
        // separately below.
        SQLServerDatabase db = new SQLServerDatabase(dbid, rs.getString(2), rs.getString(4));
        db.setPathSeparator((char) pathSeparator);
        db.setDataFileName(rs.getString(3));
        databaseMap.put(dbid, db);
      }
    });

    try {
      // Rows with groupid 0 are the log files; for a database with several such rows the last one
      // read is kept.
      sql = "select dbid,filename from sysaltfiles with (NOLOCK) where groupid=0";
      getJdbcTemplate().query(sql, new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          String dbid = rs.getString(1);
          String logFileName = rs.getString(2);
          SQLServerDatabase db = databaseMap.get(dbid);
          // Rows for databases absent from the first query, or with no file name, are skipped.
          if (db != null && logFileName != null) {
            db.setLogFileName(logFileName);
          }
        }
      });
    } catch (Exception e) {
      // A failure here is only logged, so the databases are still returned, without log file
      // names.
      LOGGER.warn("Error retrieving database log files", e);
    }
    // The array follows HashMap iteration order, so callers cannot rely on it being sorted by dbid
    // or name.
    return databaseMap.values().toArray(new SQLServerDatabase[databaseMap.size()]);
  }

  @Override
  public List<SQLServerTable> getTablesInModelDatabase() {
    // Only base tables are listed; views in the model database are excluded by the TABLE_TYPE
    // filter.
    String sql = "select TABLE_SCHEMA,TABLE_NAME from model.INFORMATION_SCHEMA.TABLES with (NOLOCK) where TABLE_TYPE" +
                 " = 'BASE TABLE'";
    return getJdbcTemplate().query(sql, new RowMapper<SQLServerTable>() {
      @Override
      public SQLServerTable mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new SQLServerTable(rs.getString(1), rs.getString(2));
      }
    });
  }

  @Override
  public String getRepositoryCreationStatus(String databaseName, String schemaName) {
    // Reads one value from the CONPRM table of the given database and schema, keyed by the
    // REPO_CREATION_STATUS parameter.
    String sql = "select V from [" + escapeIdentifier(databaseName) + "].[" + escapeIdentifier(schemaName) +
                 "].CONPRM with (NOLOCK) where P = " +
                 "'REPO_CREATION_STATUS'";
    try {
      return getJdbcTemplate().queryForObject(sql, String.class);
    } catch (EmptyResultDataAccessException e) {
      return null;
    }
  }

  @Override
  public boolean databaseExists(String databaseName) {
    // Both sides are upper-cased, so the match ignores case; databaseName must be non-null because
    // toUpperCase is called on it.
    String sql = "select count(*) from sysdatabases with (NOLOCK) where upper(name) = '" +
                 escapeLiteral(databaseName.toUpperCase()) + "'";
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
  }

  @Override
  public void setDatabaseParameter(String databaseName, String parameter, String value) {
    // The parameter text is appended as given and only the database name is escaped; for parameter
    // RECOVERY and value SIMPLE the statement is ALTER DATABASE [db] SET RECOVERY SIMPLE.
    String sql = "ALTER DATABASE [" + escapeIdentifier(databaseName) + "] SET " + parameter;
    // An empty or null value leaves the parameter alone, for options that take no separate value.
    if (!StringUtils.isEmpty(value)) {
      sql += " " + value;
    }
    getJdbcTemplate().execute(sql);
  }

  @Override
  public boolean fileExists(String fileName) {
    String sql = "exec xp_fileexist '" + escapeLiteral(fileName) + "'";
    // A one-element array gives the anonymous handler a slot it can write, since it cannot assign
    // a local variable.
    final int[] results = new int[1];
    getJdbcTemplate().query(sql, new RowCallbackHandler() {
      @Override
      public void processRow(ResultSet rs) throws SQLException {
        // Keeps the first column of the last row read; with no rows the slot stays 0 and the
        // method returns false.
        results[0] = rs.getInt(1);
      }
    });
    return (results[0] == 1);
  }

  @Override
  public void createDatabase(String databaseName, String dataFileName, String logFileName, boolean unlimitedSize) {
    StringBuilder sql = new StringBuilder();
    // For a database named sales with unlimitedSize set, this builds CREATE DATABASE [sales] ON
    // PRIMARY (NAME='sales_data', FILENAME='...', MAXSIZE=UNLIMITED) LOG ON (NAME='sales_log',
    // FILENAME='...', MAXSIZE=UNLIMITED).
    sql.append("CREATE DATABASE [").append(escapeIdentifier(databaseName));
    sql.append("] ON PRIMARY (NAME='").append(escapeLiteral(databaseName)).append("_data', FILENAME='").append(
        escapeLiteral(dataFileName)).append("'");
    // Without unlimitedSize no MAXSIZE clause is written, leaving the server's own default.
    if (unlimitedSize) {
      sql.append(", MAXSIZE=UNLIMITED");
    }
    sql.append(")");
    sql.append(" LOG ON (NAME='").append(escapeLiteral(databaseName)).append("_log', FILENAME='").append(
        escapeLiteral(logFileName)).append("'");
    if (unlimitedSize) {
      sql.append(", MAXSIZE=UNLIMITED");
    }
    sql.append(")");
    getJdbcTemplate().execute(sql.toString());
  }

  @Override
  public void dropDatabase(String databaseName) {
    String sql = "drop database [" + escapeIdentifier(databaseName) + "]";
    getJdbcTemplate().execute(sql);
  }

  @Override
  public void dropLogin(String loginName, DatabaseVersion dbVersion) {
    String sql;
    // Major versions above 8 take the DROP LOGIN statement; version 8 and below use sp_droplogin.
    if (dbVersion.getMajorVersionNumber() > 8) {
      // SQL Server 2005 or later
      sql = "DROP LOGIN [" + escapeIdentifier(loginName) + "]";
    } else {
      // SQL Server 2000
      sql = "sp_droplogin '" + escapeLiteral(loginName) + "'";
    }
    getJdbcTemplate().execute(sql);
  }

  @Override
  public void createLogin(String loginName, String password, String dbName, DatabaseVersion dbVersion) {
    String sql;
    if (dbVersion.getMajorVersionNumber() > 8) {
      // SQL Server 2005 or later
      sql = "CREATE LOGIN [" + escapeIdentifier(loginName) + "] WITH PASSWORD=N'" + escapeLiteral(password) +
            "', DEFAULT_DATABASE=[" + escapeIdentifier(dbName) + "], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF";
    } else {
      // SQL Server 2000
      sql = "sp_addlogin '" + escapeLiteral(loginName) + "', '" + escapeLiteral(password) + "', '" +
            escapeLiteral(dbName) + "'";
    }
    getJdbcTemplate().execute(sql);
  }

  @Override
  public boolean isExistingUser(String databaseName, String userName) {
    // The database name prefixes sysusers, so this check works without switching the current
    // database.
    String sql = "select count(*) from [" + escapeIdentifier(databaseName) + "]..sysusers with (NOLOCK) where name='" +
                 escapeLiteral(userName) + "'";
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
  }

  protected void setCurrentDatabase(String databaseName) {
    // Changes the current database of the statement's session; later unqualified names resolve
    // there until the next switch.
    getJdbcTemplate().execute("use [" + escapeIdentifier(databaseName) + "]");
  }

  @Override
  public void createDatabaseSchema(String databaseName, String schemaName, String userName, String masterDbName) {
    // The switch is needed because CREATE SCHEMA always creates the schema in the current
    // database.
    setCurrentDatabase(databaseName);
    String sql = "CREATE SCHEMA [" + escapeIdentifier(schemaName) + "] AUTHORIZATION [" + escapeIdentifier(userName) +
                 "]";
    getJdbcTemplate().execute(sql);
    // The switch back to masterDbName runs only after CREATE SCHEMA succeeds.
    setCurrentDatabase(masterDbName);
  }

  @Override
  public boolean isSchemaInDatabase(String databaseName, String schemaName) {
    // Uses the sys.schemas catalog of the named database, addressed by prefix, so no switch is
    // needed.
    String sql = "select count(*) from [" + escapeIdentifier(databaseName) + "].sys.schemas with (NOLOCK) where name='" +
                 escapeLiteral(schemaName) + "'";
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
  }

  @Override
  public void createDatabaseUser(String databaseName, String loginName, String userName, String schemaName,
                                 String masterDbName, DatabaseVersion dbVersion, String password) {
    // CREATE USER and sp_grantdbaccess act on the current database, hence the switch before and
    // the switch back after.
    setCurrentDatabase(databaseName);
    String sql;
    if (dbVersion.getMajorVersionNumber() > 8) {
      // SQL Server 2005 or later
      sql = "CREATE USER [" + escapeIdentifier(userName) + "] FOR LOGIN [" + escapeIdentifier(loginName) +
            "] WITH DEFAULT_SCHEMA = [" + escapeIdentifier(schemaName) + "]";
    } else {
      // SQL Server 2000
      sql = "sp_grantdbaccess '" + escapeLiteral(loginName) + "','" + escapeLiteral(userName) + "'";
    }
    getJdbcTemplate().update(sql);
    setCurrentDatabase(masterDbName);
  }

  @Override
  public void dropDatabaseUser(String databaseName, String userName, String masterDbName, DatabaseVersion dbVersion) {
    // DROP USER and sp_dropuser act on the current database, so it must be switched first.
    setCurrentDatabase(databaseName);
    final String sql;
    if (dbVersion.getMajorVersionNumber() > 8) {
      // SQL Server 2005 or later
      sql = "DROP USER [" + escapeIdentifier(userName) + "]";
    } else {
      // SQL Server 2000
      sql = "sp_dropuser '" + escapeLiteral(userName) + "'";
    }
    getJdbcTemplate().update(sql);
    setCurrentDatabase(masterDbName);

  }

  @Override
  public boolean isDatabaseRoleMember(String databaseName, String userName, String roleName, String masterDbName) {
    // sysmembers and sysusers are unqualified here, so they resolve in whatever database is
    // current when the query runs.
    String sql = "select count(*) from sysmembers with (NOLOCK) where memberuid in (select uid from sysusers with " +
                 "(NOLOCK) where name='" + escapeLiteral(userName) + "') and groupuid in (select uid from sysusers " +
                 "with (NOLOCK) where name='" + escapeLiteral(roleName) + "')";
    // Switches to the target database before the count so the unqualified tables above refer to
    // it.
    getJdbcTemplate().update("use [" + escapeIdentifier(databaseName) + "]");
    int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
    // Restoring the master database happens only after the count query has returned without an
    // exception.
    getJdbcTemplate().update("use [" + escapeIdentifier(masterDbName) + "]");
    return count > 0;
  }

  @Override
  public void addDatabaseRoleMember(String databaseName, String userName, String roleName, String masterDbName) {
    getJdbcTemplate().update("use [" + escapeIdentifier(databaseName) + "]");
    // sp_addrolemember takes the role first and the member second, and it acts on the current
    // database set just above.
    String sql = "sp_addrolemember '" + escapeLiteral(roleName) + "','" + escapeLiteral(userName) + "'";
    getJdbcTemplate().update(sql);
    getJdbcTemplate().update("use [" + escapeIdentifier(masterDbName) + "]");
  }

  @Override
  public void addServerRoleMember(String loginName, String roleName, DatabaseVersion dbVersion) {
    String sql;
    // Major version 12 and above use ALTER SERVER ROLE; lower versions call sp_addsrvrolemember.
    if (dbVersion.getMajorVersionNumber() >= 12) {
      // SQL Server 2014 or later
      sql = MessageFormat.format(ALTER_SERVER_ROLE_SQL, escapeIdentifier(roleName), escapeIdentifier(loginName));
    } else {
      // older versions
      sql = "sp_addsrvrolemember @loginame=N'" + escapeLiteral(loginName) + "', @rolename=N'" +
            escapeLiteral(roleName) + "'";
    }
    getJdbcTemplate().update(sql);
  }

  @Override
  public boolean isServerRoleMember(String roleName) {
    return isServerRoleMember(roleName, null);
  }

  @Override
  public boolean isServerRoleMember(String roleName, String loginName) {
    String sql = null;
    String template;
    // A null or empty login uses the one-argument form, which checks the current connection's
    // login.
    if (loginName == null || loginName.isEmpty()) {
      // The doubled quotes in the template become single quotes after MessageFormat, producing
      // SELECT IS_SRVROLEMEMBER('role').
      template = "SELECT IS_SRVROLEMEMBER(''{0}'')";
      sql = MessageFormat.format(template, escapeLiteral(roleName));
    } else {
      template = "SELECT IS_SRVROLEMEMBER(''{0}'', ''{1}'')";
      sql = MessageFormat.format(template, escapeLiteral(roleName), escapeLiteral(loginName));
    }
    // Any result other than 1 gives false.
    return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) == 1;
  }

  @Override
  public SQLServerTable[] getDatabaseTables(String databaseName) {
    // Same base-table filter as getTablesInModelDatabase, but for the named database and returned
    // as an array.
    String sql = "select TABLE_SCHEMA,TABLE_NAME from [" + escapeIdentifier(databaseName) +
                 "].INFORMATION_SCHEMA.TABLES with (NOLOCK) " +
                 "where TABLE_TYPE='BASE TABLE'";
    List<SQLServerTable> list = getJdbcTemplate().query(sql, new RowMapper<SQLServerTable>() {
      @Override
      public SQLServerTable mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new SQLServerTable(rs.getString(1), rs.getString(2));
      }
    });
    return list.toArray(new SQLServerTable[list.size()]);
  }

  @Override
  public boolean grantViewServerStateToUser(String userName, boolean withGrantOption) {
    // get the permission status
    boolean hasViewServerState = hasEffectivePermission(userName,
                                                        "VIEW SERVER STATE",
                                                        withGrantOption);
    // if user don't have permission
    if (!hasViewServerState) {
      // grant VIEW SERVER STATE to user
      grantViewToUser("VIEW SERVER STATE", userName, withGrantOption);
    }
    // Returns whether the permission was already held before this call, not whether a grant was
    // issued.
    return hasViewServerState;
  }

  @Override
  public boolean hasViewServerStatePermission(String userName, boolean withGrantOption) {
    return hasEffectivePermission(userName, "VIEW SERVER STATE", withGrantOption);
  }

  @Override
  public boolean grantViewAnyDefinitionToUser(String userName, boolean withGrantOption) {
    // get the permission status
    boolean hasViewAnyDefinition = hasEffectivePermission(userName,
                                                          "VIEW ANY DEFINITION",
                                                          withGrantOption);
    // if user don't have permission
    if (!hasViewAnyDefinition) {
      // grant VIEW ANY DEFINITION to user
      grantViewToUser("VIEW ANY DEFINITION", userName, withGrantOption);
    }
    // As with VIEW SERVER STATE, true means no grant was needed and false means a grant was
    // attempted.
    return hasViewAnyDefinition;
  }

  @Override
  public boolean hasViewAnyDefinitionPermission(String userName, boolean withGrantOption) {
    return hasEffectivePermission(userName, "VIEW ANY DEFINITION", withGrantOption);
  }

  @Override
  public boolean grantViewAnyDatabaseToUser(String userName, boolean withGrantOption) {
    // get the permission status
    boolean hasViewAnyDatabase = hasEffectivePermission(userName,
                                                        "VIEW ANY DATABASE",
                                                        withGrantOption);
    // if user don't have permission
    if (!hasViewAnyDatabase) {
      // grant VIEW ANY DATABASE to user
      grantViewToUser("VIEW ANY DATABASE", userName, withGrantOption);
    }
    // The grant runs only when the check reports the permission missing, so a held permission is
    // never granted again.
    return hasViewAnyDatabase;
  }

  @Override
  public boolean hasViewAnyDatabasePermission(String userName, boolean withGrantOption) {
    return hasEffectivePermission(userName, "VIEW ANY DATABASE", withGrantOption);
  }

  @Override
  public boolean hasAlterAnyLoginPermission(String userName, boolean withGrantOption) {
    return hasEffectivePermission(userName, "ALTER ANY LOGIN", withGrantOption);
  }

  @Override
  public boolean hasAlterAnyUserPermission(String userName, boolean withGrantOption) {
    return hasEffectivePermission(userName, "ALTER ANY USER", withGrantOption);
  }

  private boolean hasEffectivePermission(String userName,
                                         String permission,
                                         boolean usesWithGrantOption) {
    // Both arguments are escaped for literals because the template places them inside N'...'
    // strings.
    String sql = MessageFormat.format(HAS_EFFECTIVE_SERVER_PERMISSION_SQL,
                                      escapeLiteral(permission),
                                      escapeLiteral(userName));
    boolean effectivePermission = false;
    try {
      // queryForObject expects exactly one row; a login without the permission returns no row,
      // which throws and ends in false through the catch.
      String permissionState = getJdbcTemplate().queryForObject(sql, String.class);
      if (permissionState != null) {
        if (usesWithGrantOption) {
          // With the grant option required, a plain GRANT is not enough; only
          // GRANT_WITH_GRANT_OPTION counts.
          effectivePermission = permissionState.equalsIgnoreCase("GRANT_WITH_GRANT_OPTION");
        } else {
          // Without the grant option either granting state counts, while any other state, such as
          // DENY, yields false.
          effectivePermission = permissionState.equalsIgnoreCase("GRANT") ||
                                permissionState.equalsIgnoreCase("GRANT_WITH_GRANT_OPTION");
        }
      }
    } catch (Exception e) {
      // a failing query is treated as missing permission
      effectivePermission = false;
    }
    return effectivePermission;
  }

  @Override
  public void enableOleAutomationProcedures() {
    // set show advanced options to 1, do re-config, set ole automation procedures to 1, do reconfig again
    setConfigOptionIfNecessary("show advanced options", 1);
    setConfigOptionIfNecessary("Ole Automation Procedures", 1);
    // initialize
    initializeOleAutomation();
  }

  /**
   * Compares the running value and changes the option only when it differs, so a second call does
   * no writes.
   */
  private void setConfigOptionIfNecessary(String option, int value) {
    int configValue = getConfigOptionRunValue(option);
    if (configValue != value) {
      LOGGER.debug("Updating config option [{}] from [{}] to [{}].", option, configValue, value);
      setConfigOption(option, value);
    }
  }

  private int getConfigOptionRunValue(String option) {
    String sql = "exec sp_configure '" + escapeLiteral(option) + "'";
    // sp_configure with just a name returns one row for that option; run_value holds the value
    // currently in effect.
    Integer runValue = getJdbcTemplate().query(sql, new ResultSetExtractor<Integer>() {
      @Override
      public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
        if (rs.next()) {
          return rs.getInt("run_value");
        }
        // Returning null for no row lets the caller fall back to 0.
        return null;
      }
    });
    if (runValue != null) {
      LOGGER.trace("Config option [{}] run value is [{}].", option, runValue);
      return runValue;
    }
    // default to 0
    return 0;
  }

  private void setConfigOption(String option, int value) {
    String sql = "exec sp_configure '" + escapeLiteral(option) + "', " + value;
    getJdbcTemplate().execute(sql);
    // RECONFIGURE WITH OVERRIDE makes the new value the run value that getConfigOptionRunValue
    // reads next time.
    getJdbcTemplate().execute("RECONFIGURE WITH OVERRIDE");
  }

  private void initializeOleAutomation() {
    // Creates a WMI locator, connects it to the local root\cimv2 namespace, and then destroys both
    // objects.
    String sql = "declare @WmiServiceLocator int, @WmiService int \n" +
                 "exec sp_OACreate 'WbemScripting.SWbemLocator', @WmiServiceLocator output, 5 \n" +
                 "exec sp_OAMethod @WmiServiceLocator, 'ConnectServer', @WmiService output, '.', 'root\\cimv2' \n" +
                 "exec sp_OADestroy @WmiService \n" +
                 "exec sp_OADestroy @WmiServiceLocator \n";
    getJdbcTemplate().execute(sql);
  }

  private boolean isRunningOnLinux() {
    String version = getDatabaseVersion();
    // The version text is matched ignoring case; a null version counts as not Linux.
    return version != null && version.toLowerCase().contains("linux");
  }

  private static String escapeLiteral(String value) {
    // Doubles each single quote so the value fits inside a quoted literal, turning a'b into a''b;
    // null passes through as null.
    return value == null ? null : value.replace("'", "''");
  }

  private static String escapeIdentifier(String value) {
    // Doubles each closing bracket so the value fits inside [ ], turning a]b into a]]b; null
    // passes through as null.
    return value == null ? null : value.replace("]", "]]");
  }
}
