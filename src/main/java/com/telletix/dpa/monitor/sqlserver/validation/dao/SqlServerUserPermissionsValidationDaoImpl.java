/*
 * Checks that a SQL Server monitoring login has the roles, permissions and database access it
 * needs, running every query through the inherited JdbcTemplate. SQL is built by filling ${...}
 * placeholders with StrSubstitutor or by concatenation, with user and login names passed through
 * escapeSqlLiteral. Several checks change the session's current database with USE and switch back
 * in finally blocks, so they rely on successive statements running on the same connection. Most
 * checks log failures and answer false instead of throwing.
 */
package com.telletix.dpa.monitor.sqlserver.validation.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLoginInfo;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLogins;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.sqlserver.validation.permissions.dao.SqlServerUserPermissionsValidationDao;
import com.telletix.dpa.database.sqlserver.validation.permissions.domain.SqlServerMonitorObjectRequirement;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public class SqlServerUserPermissionsValidationDaoImpl extends ThreadLocalDataSourceDao implements
    SqlServerUserPermissionsValidationDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerUserPermissionsValidationDaoImpl.class);

    @Language("SQL")
    private static final String DATABASE_LIST = "SELECT name FROM sys.databases ORDER BY name";

    /**
     * Same list without the master, msdb, tempdb and model databases; isDatabaseRoleMember uses it
     * for GOOGLE deployments.
     */
    @Language("SQL")
    private static final String DATABASE_LIST_GOOGLE =
        "SELECT name FROM sys.databases WHERE name NOT IN ('master','msdb','tempdb','model') ORDER BY name";

    /**
     * is_rolemember checks the session's user in whichever database is current, so the query is
     * re-run after each USE.
     */
    @Language("SQL")
    private static final String DATABASE_ROLE_MEMBER = "SELECT is_rolemember('${ROLE}')";

    @Language("SQL")
    private static final String SERVER_ROLE_MEMBER = "SELECT is_srvrolemember('${ROLE}')";

    @Language("SQL")
    private static final String CURRENT_DATABASE_NAME = "SELECT db_name()";

    /**
     * Matches principal types 'S' and 'U' by name in the current database and yields 1 or 0.
     */
    @Language("SQL")
    private static final String USER_EXISTS_IN_DATABASE =
        "SELECT CASE WHEN EXISTS(SELECT 1 FROM sys.database_principals WHERE type IN ('S', 'U') AND name = '${USERNAME}') THEN 1 ELSE 0 END";

    /**
     * Legacy query whose first half reads permissions granted directly to the named login and
     * whose second half reads those granted to the server roles it belongs to. UNION ALL keeps
     * duplicate rows.
     */
    @Language("SQL")
    private static final String GET_LOGIN_PERMISSIONS =
        "SELECT p.permission_name, p.state_desc "
            + " FROM sys.server_permissions AS p "
            + "JOIN sys.server_principals AS l "
            + "ON p.grantee_principal_id = l.principal_id "
            + " WHERE l.name = N'${USERNAME}'"
            + " UNION ALL "
            + "SELECT p.permission_name, p.state_desc "
            + " FROM sys.server_permissions AS p WITH (NOLOCK) "
            + "JOIN sys.server_principals AS l WITH (NOLOCK) "
            + "ON p.grantee_principal_id = l.principal_id "
            + " WHERE p.grantee_principal_id in ("
            + "   SELECT role_principal_id AS 'RolePrincipalId' "
            + "   FROM sys.server_role_members WITH (NOLOCK) "
            + "  WHERE member_principal_id=(SELECT principal_id FROM sys.server_principals WHERE name='${USERNAME}'))";

    /**
     * Lists the effective server-level permissions of the session's login by name only, so
     * getLoginPermissions records each one as GRANT.
     */
    @Language("SQL")
    private static final String GET_SESSION_LOGIN_PERMISSIONS = "SELECT permission_name FROM fn_my_permissions(NULL, 'SERVER')";

    /**
     * Yields 1 when the session holds the named permission on the named object, else 0.
     */
    @Language("SQL")
    private static final String HAS_OBJECT_PERMISSION =
        "SELECT CASE WHEN EXISTS(SELECT 1 FROM fn_my_permissions('${OBJECT_NAME}', 'OBJECT') WHERE permission_name = '${PERMISSION}') THEN 1 ELSE 0 END";

    /**
     * A name containing a backslash is resolved with xp_logininfo, and is_srvrolemember is asked
     * about the first permission path only, because the loop returns on its first pass. If
     * loginPathExists is false, the answer is false. Other names go straight in, so 'monitor'
     * gives select is_srvrolemember('sysadmin','monitor'). A null name leaves select
     * is_srvrolemember('sysadmin'), which asks about the session's own login.
     */
    @Override
    public boolean isSysadmin(String loginName) {
        String isSysadmin = "select is_srvrolemember('sysadmin'";
        if (loginName != null && loginName.contains("\\")) {
            SQLServerLogins logins = getLoginInfo(loginName);
            if (!logins.loginPathExists()) {
                return false;
            }
            for (SQLServerLoginInfo loginInfo : logins.getLogins()) {
                isSysadmin += ",'" + escapeSqlLiteral(loginInfo.getPermissionPath()) + "')";
                return (SpringJdbcUtils.queryForInt(getJdbcTemplate(), isSysadmin) == 1);
            }
        } else {
            if (loginName != null) {
                isSysadmin += ",'" + escapeSqlLiteral(loginName) + "'";
            }
            isSysadmin += ")";
            return (SpringJdbcUtils.queryForInt(getJdbcTemplate(), isSysadmin) == 1);
        }
        // Reached only when the backslash branch finds no login entries to iterate.
        return false;
    }

    /**
     * Makes databaseName current so that sys.database_principals is read there, and restores the
     * original database in finally. Both switches are skipped when databaseName is already
     * current. A failure to read the current name reaches the caller, while any later error is
     * logged and answers false.
     */
    @Override
    public boolean isExistingDatabaseUser(String userName, String databaseName) {
        String currentDatabaseName = getCurrentDatabaseName();
        try {
            if (!currentDatabaseName.equals(databaseName)) {
                switchDatabase(databaseName);
            }
            String query = StrSubstitutor.replace(USER_EXISTS_IN_DATABASE, Map.of("USERNAME", escapeSqlLiteral(userName)));
            return getJdbcTemplate().queryForObject(query, Integer.class) == 1;
        } catch (Exception e) {
            LOGGER.error("Failed to check user '{}' existence in '{}' database.", userName, databaseName, e);
        } finally {
            if (!currentDatabaseName.equals(databaseName)) {
                switchDatabase(currentDatabaseName);
            }
        }
        return false;
    }

    /**
     * Answers true only if is_rolemember returns 1 in every listed database. A miss sets false,
     * but the loop continues so that every miss is logged; for databases returning 1, 0, 1 the
     * answer is false. A database whose check throws is logged and leaves the answer unchanged.
     * userName appears only in log messages.
     */
    @Override
    public boolean isDatabaseRoleMember(String userName, String roleName, DeploymentLocationType deploymentLocationType) {
        String currentDatabaseName = getCurrentDatabaseName();
        try {
            try {
                boolean hasRole = true;
                List<String> databaseList = getJdbcTemplate().queryForList(
                    deploymentLocationType == DeploymentLocationType.GOOGLE ? DATABASE_LIST_GOOGLE : DATABASE_LIST,
                    String.class
                );
                String query = StrSubstitutor.replace(DATABASE_ROLE_MEMBER, Map.of("ROLE", roleName));
                for (String databaseName : databaseList) {
                    try {
                        switchDatabase(databaseName);
                        if (getJdbcTemplate().queryForObject(query, Integer.class) != 1) {
                            hasRole = false;
                            LOGGER.debug("Missing '{}' role for user '{}' in '{}' database.", roleName, userName, databaseName);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to check user permission '{}' for user '{}' in '{}' database",
                            roleName, userName, databaseName, e
                        );
                    }
                }
                return hasRole;
            } catch (Exception e) {
                LOGGER.error("Failed to check user permission '{}' for user '{}'", roleName, userName, e);
            }
        } finally {
            // Runs even when listing the databases failed, because the loop may have stopped in
            // any database.
            switchDatabase(currentDatabaseName);
        }

        return false;
    }

    /**
     * Asks about the session's own login, since no name is passed to is_srvrolemember; userName is
     * only logged, and any error answers false.
     */
    @Override
    public boolean isServerRoleMember(String userName, String roleName) {
        try {
            String query = StrSubstitutor.replace(SERVER_ROLE_MEMBER, Map.of("ROLE", roleName));
            return getJdbcTemplate().queryForObject(query, Integer.class) == 1;
        } catch (Exception e) {
            LOGGER.error("Failed to check server role membership '{}' for '{}'", roleName, userName, e);
        }

        return false;
    }

    /**
     * Prefers the session's effective permissions. If that query fails or returns nothing, it
     * falls back to the legacy per-login query, and a failure there yields an empty immutable map.
     * putIfAbsent keeps one GRANT entry per permission name.
     */
    @Override
    public Map<String,String> getLoginPermissions(String userName) {
        try {
            Map<String, String> permissions = new HashMap<>();
            try {
                getJdbcTemplate().query(GET_SESSION_LOGIN_PERMISSIONS, rs -> {
                    permissions.putIfAbsent(rs.getString("permission_name"), "GRANT");
                });
            } catch (Exception e) {
                LOGGER.error("Failed to get login permissions.", e);
            }
            if (!permissions.isEmpty()) {
                return permissions;
            }
            return getLoginPermissionsOld(userName);
        } catch (Exception e) {
            LOGGER.error("Failed to get login permissions for '{}'", userName, e);
        }

        return Map.of();
    }

    @Deprecated(since = "2021.3 SR2")
    private Map<String,String> getLoginPermissionsOld(String userName) {
        String query = StrSubstitutor.replace(GET_LOGIN_PERMISSIONS, Map.of("USERNAME", escapeSqlLiteral(userName)));
        HashMap<String, String> permissions = new HashMap<>();
        getJdbcTemplate().query(query, rs -> {
            permissions.put(rs.getString("permission_name"), rs.getString("state_desc"));
        });
        return permissions;
    }

    /**
     * Function, table and stored-procedure requirements are checked by permission; any other type
     * throws IllegalArgumentException instead of answering false.
     */
    @Override
    public boolean isObjectRequirementFulfilled(SqlServerMonitorObjectRequirement requirement) {
        switch (requirement.getType()) {
            case FUNCTION:
            case TABLE:
            case STORED_PROCEDURE:
                return hasObjectPermission(requirement);
            default:
                throw new IllegalArgumentException("Unsupported MonitoringObject '" + requirement.getType() + "'");
        }
    }

    @SuppressWarnings("Duplicates")
    private boolean hasObjectPermission(SqlServerMonitorObjectRequirement requirement) {
        if (requirement.getPermission().isPresent()) {
            try {
                String query = StrSubstitutor.replace(HAS_OBJECT_PERMISSION, Map.of(
                    "OBJECT_NAME", requirement.getName(),
                    "PERMISSION", requirement.getPermission().get()
                ));
                boolean hasPermission = getJdbcTemplate().queryForObject(query, Integer.class) == 1;
                if (!hasPermission) {
                    LOGGER.debug("Missing user permission for '{}' {}", requirement.getName(), requirement.getType());
                }
                return hasPermission;
            } catch (Exception e) {
                LOGGER.error("Failed to verify user permission for '{}' {}",
                    requirement.getName(), requirement.getType().name(), e
                );
            }
        }

        return false;
    }

    /**
     * Runs xp_logininfo with the 'all' option and wraps all returned rows in SQLServerLogins; no
     * rows leaves it without entries. A DataAccessException is swallowed, leaving the result
     * empty, only when its cause is an SQLException with a tolerated code and SQLState pair or
     * with the group-lookup message. Any other cause is rethrown.
     */
    private SQLServerLogins getLoginInfo(String loginName) {
        SQLServerLogins logins = new SQLServerLogins(loginName);
        String callxpLoginInfo = "xp_logininfo '" + escapeSqlLiteral(loginName) + "','all'";
        try {
            final List<SQLServerLoginInfo> loginInfos = getJdbcTemplate().query(callxpLoginInfo, (rs, rowNum) -> {
                final SQLServerLoginInfo info = new SQLServerLoginInfo();
                info.setAccountName(rs.getString("account name"));
                info.setType(rs.getString("type"));
                info.setPrivilege(rs.getString("privilege"));
                info.setMappedLoginName(rs.getString("mapped login name"));
                info.setPermissionPath(rs.getString("permission path"));
                return info;
            });
            if (!loginInfos.isEmpty()) {
                logins.addSQLServerLoginInfo(loginInfos.toArray(new SQLServerLoginInfo[0]));
            }
        } catch (final DataAccessException e) {
            boolean doThrow = true;
            final Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                final SQLException sqlException = (SQLException) cause;
                final String groupErrorMessage = "Could not obtain information about Windows NT group/user";
                String message = sqlException.getMessage();
                // A null message becomes a space so that the contains check below cannot throw.
                if (message == null) {
                    message = " ";
                }
                final int errorCode = sqlException.getErrorCode();
                // Unresolvable Windows users/groups and missing permissions are tolerated; anything else is rethrown
                if ((errorCode == 8198 || errorCode == 15404) && ("S1000".equals(sqlException.getSQLState()) || "S0011".equalsIgnoreCase(sqlException.getSQLState()))) {
                    doThrow = false;
                }
                else {
                    if (errorCode == 229 && ("42000".equals(sqlException.getSQLState()) || "S0005".equalsIgnoreCase(sqlException.getSQLState()))) {
                        doThrow = false;
                    }
                    else if (message.contains(groupErrorMessage)) {
                        doThrow = false;
                    }
                }
                // Logged for every SQLException cause, including ones that are rethrown
                // afterwards.
                LOGGER.warn("xp_logininfo failed to return login information: {}", sqlException.toString());
            }
            if (doThrow) {
                throw e;
            }
        }
        return logins;
    }

    private String getCurrentDatabaseName() {
        return getJdbcTemplate().queryForObject(CURRENT_DATABASE_NAME, String.class);
    }

    /**
     * Brackets let names with spaces or reserved words form a valid USE. USE changes the database
     * for the whole session, which is why callers restore it.
     */
    private void switchDatabase(final String databaseName) {
        getJdbcTemplate().execute("USE [" + databaseName + "]");
    }

    // Doubles single quotes so the value can be embedded in a T-SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Null is returned unchanged; O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

}
