/*
 * Stores repository users and user groups in relational tables through a Spring JdbcTemplate, and
 * reads them back with their privileges. Users and groups share one privilege table keyed by owner
 * id, and the private updatePrivs rewrites an owner's rows after each insert or update. Bulk reads
 * run one query for the owners and collect them in an insertion-ordered map by id, then run a
 * second query over privilege rows and attach each row to its owner. Users that have a row in the
 * integration table are built as RepositoryOrionServiceUser objects with an expiration time. For
 * Oracle, the code picks statements that use (+) outer-join syntax, based on the repository
 * database type.
 */
package com.zaltadex.iwc.user.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryOrionServiceUser;
import com.zaltadex.iwc.core.RepositoryPrivilegeOwner;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

@SecurityResource
public class UserDaoImpl extends AbstractRepositoryDao implements UserDao {
    /**
     * The left outer join keeps users that have no integration row. For those users
     * ORION_SERVER_URL and EXPIRATION_DATE come back null, and that is how getRepositoryUsers
     * tells plain users from service users. Results are ordered by name, ignoring case.
     */
    private static final String SQL_GET_ALL_REPO_USERS =
            "select U.ID,U.NAME,U.EP,U.ROLE,O.ORION_SERVER_URL,O.EXPIRATION_DATE from CONUSER U left outer join CON_ORION_INTEGRATION O on " +
                    "U.ID=O.SERVICE_USER_ID order by lower(U.NAME)";
    /**
     * Gives the same result as SQL_GET_ALL_REPO_USERS, but marks the optional side with Oracle's
     * (+) instead of ANSI join syntax.
     */
    private static final String SQL_GET_ALL_REPO_USERS_ORACLE_SYNTAX =
            "select U.ID,U.NAME,U.EP,U.ROLE,O.ORION_SERVER_URL,O.EXPIRATION_DATE from CONUSER U, CON_ORION_INTEGRATION O where U.ID=O.SERVICE_USER_ID(+) order by lower(U.NAME)";
    /**
     * The join to CONUSER keeps only privilege rows whose USERID belongs to a user, so rows owned
     * by groups in the same table are left out.
     */
    private static final String SQL_GET_ALL_USER_PRIVILEGES =
            "select P.USERID,P.PRIVID,P.TARGETID from CONUSERPRIVS P, CONUSER U " +
                    "where P.USERID=U.ID";
    private static final String SQL_GET_ALL_REPO_USER_GROUPS =
            "select ID,GROUP_KEY,NAME,ROLE,EXISTS_ON_SERVER from CONUSERGROUP order by lower(NAME)";

    /**
     * Reads the same privilege table as user privileges; the join to CONUSERGROUP keeps only the
     * rows owned by groups.
     */
    private static final String SQL_GET_ALL_GROUP_PRIVILEGES =
            "select P.USERID,P.PRIVID,P.TARGETID from CONUSERPRIVS P, CONUSERGROUP G " +
                    "where P.USERID=G.ID";

    /**
     * The caller must lower-case the parameter, because only the column side is lower-cased in the
     * comparison.
     */
    private static final String SQL_GET_REPO_USERS_GROUP_BY_GROUP_KEY =
            "select ID,GROUP_KEY,NAME,ROLE,EXISTS_ON_SERVER from CONUSERGROUP where lower(GROUP_KEY) = ?";

    private static final String SQL_GET_REPO_USERS_GROUP_BY_ID =
            "select ID,GROUP_KEY,NAME,ROLE,EXISTS_ON_SERVER from CONUSERGROUP where ID = ?";

    /**
     * getAllGroupKeys appends a where clause to this base statement when it filters by
     * EXISTS_ON_SERVER.
     */
    private static final String SQL_GET_ALL_GROUP_KEYS = "select GROUP_KEY from CONUSERGROUP";

    private static final String SQL_GET_REPO_USERS_BY_NAME =
            "select ID from CONUSER where lower(NAME) = ?";

    private static final String SQL_DELETE_REPO_USER_BY_ID =
            "delete from CONUSER where ID=?";

    private static final String SQL_DELETE_REPO_USER_GROUP_BY_ID =
            "delete from CONUSERGROUP where ID=?";

    private static final String SQL_DELETE_REPO_USER_PRIVS_BY_ID =
            "delete from CONUSERPRIVS where USERID=?";

    private static final String SQL_COUNT_REPO_USERS_BY_NAME =
            "select count(1) NUM from CONUSER where lower(NAME) = ?";

    private static final String SQL_COUNT_REPO_USER_GROUPS_BY_GROUP_KEY =
            "select count(1) NUM from CONUSERGROUP where lower(GROUP_KEY) = ?";

    /**
     * Excluding the row's own id lets an update keep its name or change only its case. Example:
     * renaming user 7 from "Ann" to "ann" matches only ID 7, which is excluded, so the count is 0
     * and no duplicate is reported.
     */
    private static final String SQL_COUNT_REPO_USERS_BY_NAME_AND_NOT_ID =
            "select count(1) NUM from CONUSER where lower(NAME) = ? and ID <> ?";

    private static final String SQL_COUNT_REPO_USER_GROUPS_BY_GROUP_KEY_AND_NOT_ID =
            "select count(1) NUM from CONUSERGROUP where lower(GROUP_KEY) = ? and ID <> ?";
    private static final String SQL_INSERT_REPO_USER =
            "insert into CONUSER (ID, NAME, EP, ROLE) VALUES (?,?,?,?)";

    private static final String SQL_INSERT_REPO_USER_GROUP =
            "insert into CONUSERGROUP (ID, GROUP_KEY, NAME, ROLE, EXISTS_ON_SERVER) VALUES (?,?,?,?,?)";

    private static final String SQL_INSERT_REPO_USER_PRIV =
            "insert into CONUSERPRIVS (USERID, PRIVID, TARGETID) values (?,?,?)";
    private static final String SQL_UPDATE_REPO_USER_BY_ID =
            "update CONUSER set NAME=?, EP=?, ROLE=? where ID=?";

    private static final String SQL_UPDATE_REPO_USER_GROUP_BY_ID =
            "update CONUSERGROUP set GROUP_KEY=?, NAME=?, ROLE=?, EXISTS_ON_SERVER=? where ID=?";

    private static final String SQL_UPDATE_PASSWORD_BY_ID =
            "update CONUSER set EP=? where ID=?";

    /**
     * Joins every privilege row of the user. A user with three privileges yields three rows; a
     * user with none yields one row with null TARGETID and PRIVID.
     * RepositoryUserRowCallbackHandler folds these rows into one user.
     */
    private static final String SQL_GET_REPO_USERS_BY_ID =
            "select U.ID,U.NAME,U.EP,U.ROLE,P.TARGETID,P.PRIVID,O.ORION_SERVER_URL,O.EXPIRATION_DATE from CONUSER U left outer join " +
                    "CONUSERPRIVS P on U.ID=P.USERID left outer join CON_ORION_INTEGRATION O on U.ID = O.SERVICE_USER_ID where U.ID=?";

    private static final String SQL_GET_REPO_USERS_BY_ID_ORACLE_SYNTAX =
            "select U.ID,U.NAME,U.EP,U.ROLE,P.TARGETID,P.PRIVID,O.ORION_SERVER_URL,O.EXPIRATION_DATE from CONUSER U, CONUSERPRIVS P, CON_ORION_INTEGRATION O where " +
                    "U.ID=P.USERID(+) AND U.ID=O.SERVICE_USER_ID(+) and U.ID=?";
    /**
     * Supplies new ids for both users and groups, and both callers pass "CONUSER","ID". It must be
     * set through setKeyGeneratorDao before any insert runs.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    @SecurityWrite
    public void insertRepositoryUser(RepositoryUser user) throws DuplicateUserException, InvalidUserException {

        // The duplicate check runs before an id is generated or any row is written. A blank name
        // throws InvalidUserException from isExistingUser at this point.
        if(isExistingUser(user.getName())) {
            throw new DuplicateUserException(user.getName());
        }

        String id = getNextRepositoryUserId();
        // The generated id is written back onto the caller's object so that updatePrivs and the
        // caller both see it.
        user.setId(id);
        getJdbcTemplate().update(SQL_INSERT_REPO_USER, new Object[] {
                Long.valueOf(id),
                user.getName(),
                user.getPassword(),
                user.getRole().getCode()
                });

        // Runs after the user row is inserted, because privilege rows are stored under the new id.
        updatePrivs(user);
    }

    @Override
    @SecurityWrite
    public void updateRepositoryUsers(RepositoryUser[] users) throws InvalidUserException, DuplicateUserException {
        // Users are checked and written one at a time. The loop stops at the first user that
        // throws, and the users before it have already been written by this method.
        for (RepositoryUser user : users) {
            updateRepositoryUser(user);
        }
    }

    @Override
    @SecurityWrite
    public void updateRepositoryUser(RepositoryUser user) throws InvalidUserException, DuplicateUserException {
        // The check excludes this user's own id, so a user may keep its current name.
        if (isExistingUser(user.getName(), user.getId())) {
            throw new DuplicateUserException(user.getName());
        }

        // Name, password and role are all overwritten in one statement; the EP column gets
        // whatever getPassword returns.
        getJdbcTemplate().update(SQL_UPDATE_REPO_USER_BY_ID, new Object[] {
                user.getName(),
                user.getPassword(),
                user.getRole().getCode(),
                Long.valueOf(user.getId())
                });

        updatePrivs(user);
    }

    /**
     * Replaces all privileges of an owner: it deletes every row for the owner's id, then
     * re-inserts rows from getPrivileges only when the role is CUSTOM. Any other role therefore
     * leaves the owner with no stored privileges. Each map key is parsed with Long.valueOf as a
     * target id. Example: a CUSTOM owner 5 with {"12": [A, B]} gets two rows, (5, A, 12) and (5,
     * B, 12).
     */
    private void updatePrivs(RepositoryPrivilegeOwner repositoryPrivilegeOwner) {
        getJdbcTemplate().update(SQL_DELETE_REPO_USER_PRIVS_BY_ID, new Object[]{repositoryPrivilegeOwner.getId()});
        if (repositoryPrivilegeOwner.getRole() == IgniteRole.CUSTOM) {
            Map<String, List<IgnitePrivilege>> privMap = repositoryPrivilegeOwner.getPrivileges();
            for (Map.Entry<String, List<IgnitePrivilege>> mapEntry : privMap.entrySet()) {
                String targetId = mapEntry.getKey();
                for (IgnitePrivilege priv : mapEntry.getValue()) {
                    getJdbcTemplate().update(SQL_INSERT_REPO_USER_PRIV, new Object[]{
                            Long.valueOf(repositoryPrivilegeOwner.getId()),
                            priv.toInt(),
                            Long.valueOf(targetId)
                    });
                }
            }
        }
    }

    @Override
    public void deleteRepositoryUser(String id) {
        // Deletes the user row and then the privilege rows under the same id. Neither statement
        // checks that the id exists, so an unknown id simply affects zero rows.
        getJdbcTemplate().update(SQL_DELETE_REPO_USER_BY_ID, new Object[]{id});
        getJdbcTemplate().update(SQL_DELETE_REPO_USER_PRIVS_BY_ID, new Object[]{id});
    }

    @Override
    @SecurityRead(update = true, tableName = "CONUSER", idColumn = "ID", updateColumn = "EP")
    public Collection<RepositoryUser> getRepositoryUsers() {
        // The LinkedHashMap keeps the SQL name order for the returned values and lets the
        // privilege pass look users up by their id string.
        final Map<String,RepositoryUser> repoUserMap = new LinkedHashMap<String,RepositoryUser>();
        String sql = (getRepositoryDatabaseType() == DatabaseType.ORACLE) ? SQL_GET_ALL_REPO_USERS_ORACLE_SYNTAX : SQL_GET_ALL_REPO_USERS;
        getJdbcTemplate().query(sql,new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Converts the integer id to a string, the same form the privilege pass uses for
                // lookups.
                String id = String.valueOf(rs.getInt("ID"));
                String name = rs.getString("NAME");
                String roleCode = rs.getString("ROLE");
                IgniteRole role = IgniteRole.fromCode(roleCode);
                String orionServerUrl = rs.getString("ORION_SERVER_URL");
                Timestamp acccountExpTime = rs.getTimestamp("EXPIRATION_DATE");
                // A row with an unknown role code is logged and left out of the map, so its
                // privileges are also dropped in the second pass.
                if(role != null) {
                    RepositoryUser repoUser;
                    // A non-null server URL marks a service user. An integration row with a null
                    // EXPIRATION_DATE gives a null expiration time.
                    if(orionServerUrl != null) {
                        repoUser = new RepositoryOrionServiceUser();
                        Date expTime = acccountExpTime == null ? null : new Date(acccountExpTime.getTime());
                        ((RepositoryOrionServiceUser)repoUser).setAcccountExpirationTime(expTime);
                    } else {
                        repoUser = new RepositoryUser();
                    }
                    repoUser.setId(id);
                    repoUser.setName(name);
                    repoUser.setPassword(rs.getString("EP"));
                    repoUser.setRole(role);
                    repoUserMap.put(id, repoUser);
                } else {
                    logger.warn("RepositoryUser [{}] contains an invalid role [{}].", name, roleCode);
                }
             }
        });

        // Runs only after the map is complete. Rows whose USERID is not in the map, for example
        // users skipped for an invalid role, are ignored.
        getJdbcTemplate().query(SQL_GET_ALL_USER_PRIVILEGES,new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String id = String.valueOf(rs.getInt("USERID"));
                RepositoryUser repoUser = repoUserMap.get(id);
                if(repoUser != null) {
                    int privValue = rs.getInt("PRIVID");
                    IgnitePrivilege priv = IgnitePrivilege.fromId(privValue);
                    if (priv != null) {
                        repoUser.addPrivilege(rs.getString("TARGETID"), priv);
                    } else {
                        logger.warn("RepositoryUser [{}] contains an invalid privilege [{}].", repoUser.getName(), privValue);
                    }
                }
            }
        });

        // Returns the map's values in name order, one entry per user id.
        return repoUserMap.values();
    }

    @Override
    @SecurityRead
    public RepositoryUser getRepositoryUserByID(String id) {
        // A non-numeric id throws NumberFormatException here, before any query runs.
        Object[] idArgs = new Object[]{Long.valueOf(id)};
        int[] idTypes = new int[] { Types.NUMERIC };
        String sql = (getRepositoryDatabaseType() == DatabaseType.ORACLE) ?SQL_GET_REPO_USERS_BY_ID_ORACLE_SYNTAX : SQL_GET_REPO_USERS_BY_ID;
        RepositoryUserRowCallbackHandler rowCallbackHandler = new RepositoryUserRowCallbackHandler();
        // The handler receives every joined row. getUser then returns null if no row matched or
        // the user has a blank name.
        getJdbcTemplate().query(sql,idArgs,idTypes,rowCallbackHandler);
        return rowCallbackHandler.getUser();
    }

    @Override
    @SecurityRead
    public RepositoryUser getRepositoryUserByName(String name) {
        // The name is lower-cased to match lower(NAME) in the statement.
        Object[] nameArgs = new Object[]{name.toLowerCase()};
        int[] nameTypes = new int[] { Types.VARCHAR };
        // This query reads only the id; the full user, with privileges and integration data, is
        // then loaded by getRepositoryUserByID inside the extractor. If several rows match, only
        // the first is used. With no match the method returns null.
        return getJdbcTemplate().query(SQL_GET_REPO_USERS_BY_NAME,nameArgs,nameTypes,new ResultSetExtractor<RepositoryUser>() {
            @Override
            public RepositoryUser extractData(ResultSet rs) throws SQLException, DataAccessException {
                RepositoryUser repositoryUser = null;
                if(rs.next()) {
                    String id = String.valueOf(rs.getInt("ID"));
                    repositoryUser = getRepositoryUserByID(id);
                }
                return repositoryUser;
            }
        });
    }

    @Override
    public RepositoryUserGroup getRepositoryUserGroupByGroupKey(String groupKey) {
        // Lower-cased to match lower(GROUP_KEY) in the statement.
        Object[] nameArgs = new Object[]{groupKey.toLowerCase()};
        int[] nameTypes = new int[] { Types.VARCHAR };
        return getJdbcTemplate().query(SQL_GET_REPO_USERS_GROUP_BY_GROUP_KEY,nameArgs,nameTypes,repositoryUserGroupRSExtractor());
    }

    @Override
    public RepositoryUserGroup getRepositoryUserGroupById(String id) {
        // Passes the id as the given string, unlike the user lookups, which convert it to a
        // number. The group returned here carries no privileges, and neither does the one from the
        // lookup by key.
        return getJdbcTemplate().query(SQL_GET_REPO_USERS_GROUP_BY_ID,new Object[] {id},repositoryUserGroupRSExtractor());
    }

    @Override
    public List<String> getAllGroupKeys(Boolean existsOnServer) {
        String sql;
        Object[] ret = null;
        int[] retTypes = null;
        // A null argument means no filter; true and false select rows whose flag is "Y" and "N".
        if(existsOnServer == null) {
            sql = SQL_GET_ALL_GROUP_KEYS;
        } else {
            sql = SQL_GET_ALL_GROUP_KEYS + " where EXISTS_ON_SERVER = ?";
            ret = new Object[]{existsOnServer ? "Y" : "N"};
            retTypes = new int[] { Types.VARCHAR };
        }
        // When there is no filter, both args and types are null and the base statement runs with
        // no parameters.
        List<Map<String,Object>> rows = getJdbcTemplate().queryForList(sql,ret, retTypes);
        List<String> groupKeys = new ArrayList<String>(rows.size());
        for (Map row : rows) {
            groupKeys.add(row.get("GROUP_KEY").toString());
        }
        return groupKeys;
    }

    @Override
    public boolean isExistingUser(String userName) throws InvalidUserException {
        // A null or blank name is rejected with InvalidUserException instead of being queried.
        if (!StringUtils.hasText(userName))
            throw new InvalidUserException("user name","User name not specified.");

        Object[] nameArgs = new Object[]{userName.toLowerCase()};
        int[] nameTypes = new int[] { Types.VARCHAR };

        boolean isExistingUser = false;
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_REPO_USERS_BY_NAME, nameArgs, nameTypes) > 0)
            isExistingUser = true;

        return isExistingUser;
    }

    @Override
    public boolean isExistingUser(String userName, String userId) throws InvalidUserException {
        if (!StringUtils.hasText(userName))
            throw new InvalidUserException("user name","User name not specified.");

        // Integer.valueOf throws NumberFormatException for a non-numeric userId.
        Object[] nameArgs = new Object[]{userName.toLowerCase(), Integer.valueOf(userId)};
        int[] nameTypes = new int[] { Types.VARCHAR, Types.INTEGER };

        boolean isExistingUser = false;
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_REPO_USERS_BY_NAME_AND_NOT_ID, nameArgs, nameTypes) > 0)
            isExistingUser = true;

        return isExistingUser;
    }

    private String getNextRepositoryUserId() {
        // Converts the generated key to a string; callers convert it back with Long.valueOf when
        // binding.
        return	String.valueOf(keyGeneratorDao.generateKey("CONUSER","ID"));
    }

    @Override
    @SecurityWrite
    public void changePassword(RepositoryUser repositoryUser) {
        // Changes only the EP column. It does not check name, role, privileges or duplicates.
        getJdbcTemplate().update(SQL_UPDATE_PASSWORD_BY_ID, new Object[]{repositoryUser.getPassword(), Long.valueOf(repositoryUser.getId())});
    }

    // User Groups

    @Override
    public Collection<RepositoryUserGroup> getRepositoryUserGroups() {
        // Uses the same two-pass approach as getRepositoryUsers: first the groups keyed by id,
        // then group privilege rows attached to those groups.
        final Map<String,RepositoryUserGroup> repoUserGroupMap = new LinkedHashMap<String,RepositoryUserGroup>();
        getJdbcTemplate().query(SQL_GET_ALL_REPO_USER_GROUPS,new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String id = String.valueOf(rs.getInt("ID"));
                String groupKey = rs.getString("GROUP_KEY");
                String name = rs.getString("NAME");
                String roleCode = rs.getString("ROLE");
                // Any value other than "Y" in any case, including null, reads as false.
                boolean existsOnServer = "Y".equalsIgnoreCase(rs.getString("EXISTS_ON_SERVER"));
                IgniteRole role = IgniteRole.fromCode(roleCode);
                if(role != null) {
                    RepositoryUserGroup repoUserGroup = new RepositoryUserGroup(id, groupKey, name, role, existsOnServer);
                    repoUserGroupMap.put(id, repoUserGroup);
                } else {
                    logger.warn("RepositoryUserGroup [{}] contains an invalid role [{}].", name, roleCode);
                }
            }
        });

        getJdbcTemplate().query(SQL_GET_ALL_GROUP_PRIVILEGES,new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String id = String.valueOf(rs.getInt("USERID"));
                RepositoryUserGroup repoUserGroup = repoUserGroupMap.get(id);
                if(repoUserGroup != null) {
                    int privValue = rs.getInt("PRIVID");
                    IgnitePrivilege priv = IgnitePrivilege.fromId(privValue);
                    if (priv != null) {
                        repoUserGroup.addPrivilege(rs.getString("TARGETID"), priv);
                    } else {
                        logger.warn("RepositoryUserGroup [{}] contains an invalid privilege [{}].", repoUserGroup.getName(), privValue);
                    }
                }
            }
        });

        return repoUserGroupMap.values();
    }

    @Override
    public void updateRepositoryUserGroup(RepositoryUserGroup group) throws InvalidUserException, DuplicateUserException {
        // The group key must not be blank. The check excludes this group's own id, so a group may
        // keep its key.
        if (isExistingUserGroup(group.getGroupKey(), group.getId())) {
            throw new DuplicateUserException(group.getGroupKey());
        }

        getJdbcTemplate().update(SQL_UPDATE_REPO_USER_GROUP_BY_ID, new Object[] {
                group.getGroupKey(),
                group.getName(),
                group.getRole().getCode(),
                StringUtils.booleanToCharString(group.existsOnServer()),
                Long.valueOf(group.getId())
        });

        updatePrivs(group);
    }

    @Override
    public void insertRepositoryUserGroup(RepositoryUserGroup group) throws DuplicateUserException, InvalidUserException {

        // This overload has no blank check; a null group key throws NullPointerException at
        // toLowerCase.
        if(isExistingUserGroup(group.getGroupKey())) {
            throw new DuplicateUserException(group.getGroupKey());
        }

        // Group ids come from the same generator call that users use.
        String id = getNextRepositoryUserId();
        group.setId(id);
        getJdbcTemplate().update(SQL_INSERT_REPO_USER_GROUP, new Object[] {
                Long.valueOf(id),
                group.getGroupKey(),
                group.getName(),
                group.getRole().getCode(),
                StringUtils.booleanToCharString(group.existsOnServer())
        });

        updatePrivs(group);
    }

    @Override
    public void deleteRepositoryUserGroup(String id) {
        // Deletes the group row and then its privilege rows, using the same id.
        getJdbcTemplate().update(SQL_DELETE_REPO_USER_GROUP_BY_ID, new Object[]{id});
        getJdbcTemplate().update(SQL_DELETE_REPO_USER_PRIVS_BY_ID, new Object[]{id});
    }

    @Override
    public boolean isExistingUserGroup(String groupKey) {
        Object[] nameArgs = new Object[]{groupKey.toLowerCase()};
        int[] nameTypes = new int[] { Types.VARCHAR };

        boolean isExistingUser = false;
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_REPO_USER_GROUPS_BY_GROUP_KEY, nameArgs, nameTypes) > 0)
            isExistingUser = true;

        return isExistingUser;
    }

    /**
     * Used only by updateRepositoryUserGroup. It rejects a blank key, then counts other groups
     * that have the same key, ignoring case.
     */
    private boolean isExistingUserGroup(String groupKey, String id) throws InvalidUserException {
        if (!StringUtils.hasText(groupKey))
            throw new InvalidUserException("group key","group key not specified.");

        Object[] nameArgs = new Object[]{groupKey.toLowerCase(), Integer.valueOf(id)};
        int[] nameTypes = new int[] { Types.VARCHAR, Types.INTEGER };

        boolean isExistingUser = false;
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_REPO_USER_GROUPS_BY_GROUP_KEY_AND_NOT_ID, nameArgs, nameTypes) > 0)
            isExistingUser = true;

        return isExistingUser;
    }

    /**
     * Builds a new extractor on each call and reads only the first row. It returns null when there
     * are no rows or when the role code is unknown, which is also logged.
     */
    private ResultSetExtractor<RepositoryUserGroup> repositoryUserGroupRSExtractor() {
        return new ResultSetExtractor<RepositoryUserGroup>() {
            @Override
            public RepositoryUserGroup extractData(final ResultSet rs) throws SQLException, DataAccessException {
                RepositoryUserGroup repoUserGroup = null;
                if(rs.next()) {
                    String id = String.valueOf(rs.getInt("ID"));
                    String groupKey = rs.getString("GROUP_KEY");
                    String name = rs.getString("NAME");
                    String roleCode = rs.getString("ROLE");
                    boolean existsOnServer = "Y".equalsIgnoreCase(rs.getString("EXISTS_ON_SERVER"));
                    IgniteRole role = IgniteRole.fromCode(roleCode);
                    if(role != null) {
                        repoUserGroup = new RepositoryUserGroup(id, groupKey, name, role, existsOnServer);
                    } else {
                        logger.warn("RepositoryUserGroup [{}] contains an invalid role [{}].", name, roleCode);
                    }
                }
                return repoUserGroup;
            }
        };

    }

    // Builds one user from joined rows; each row may carry one privilege of that user.
    private class RepositoryUserRowCallbackHandler implements RowCallbackHandler {

        /**
         * Stays null until the first row arrives, and remains null if the query returns nothing.
         */
        RepositoryUser user;

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            // Only the first row builds the user; later rows of the same join only add privileges.
            if(this.user == null) {
                if(rs.getString("ORION_SERVER_URL") != null) {
                    this.user = new RepositoryOrionServiceUser();
                    Timestamp expirationDate = rs.getTimestamp("EXPIRATION_DATE");
                    java.util.Date acccountExpTime = expirationDate == null ? null : new java.util.Date(expirationDate.getTime());
                    ((RepositoryOrionServiceUser)this.user).setAcccountExpirationTime(acccountExpTime);
                } else {
                    this.user = new RepositoryUser();
                }
                this.user.setId(rs.getInt("ID"));
                this.user.setName(rs.getString("NAME"));
                this.user.setPassword(rs.getString("EP"));
                // An unknown role code leaves the role null here, whereas getRepositoryUsers would
                // drop such a user.
                this.user.setRole(IgniteRole.fromCode(rs.getString("ROLE")));
            }
            // A null TARGETID marks the single outer-join row of a user that has no privileges.
            if(rs.getString("TARGETID") != null) {
                int privValue = rs.getInt("PRIVID");
                IgnitePrivilege priv = IgnitePrivilege.fromId(privValue);
                if (priv != null) {
                    this.user.addPrivilege(rs.getString("TARGETID"), priv);
                } else {
                    logger.warn("RepositoryUser [{}] contains an invalid privilege [{}].", this.user.getName(), privValue);
                }
            }
        }
        public RepositoryUser getUser() {
            // Returns null when no row arrived or when the name read back is blank.
            if(this.user != null && StringUtils.hasText(this.user.getName())) {
                return this.user;
            } else {
                return null;
            }
        }
    }
}
