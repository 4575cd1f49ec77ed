/*
 * Runs Oracle-specific setup work over JDBC. It reads instance, database, user and repository
 * details from the data dictionary, the v$ views and the CONPRM and CON_VERSION tables. It creates
 * or drops users, grants, synonyms, tables and views, loads PL/SQL packages from script files, and
 * pauses, counts or kills background jobs. Every method goes through the inherited
 * getJdbcTemplate(), and the class keeps no state of its own beyond static constants. The
 * WithUTLCON variants send their DDL through sys.utl_con.gp instead of running it directly;
 * loadUTLCONPackage, validateUTLCONPackage and validateUserForUTLCONExecute install that package
 * and check that it can be used.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.dao.OracleInformationDaoImpl;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.wizard.dao.OracleSetupDao;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstance;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderDao;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Setup DAO implementation for Oracle.
 */
public class OracleSetupDaoImpl extends OracleInformationDaoImpl implements OracleSetupDao {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleSetupDaoImpl.class);
    
    /**
     * Opening of a JDBC escape-syntax procedure call. Callers append the statement text as the
     * first quoted literal, then "','", the password as the second literal, and "')}" to close it.
     */
    private static final String SQL_GP_CALL_PREFIX = "{call sys.utl_con.gp('";
    
    /**
     * An unquoted Oracle identifier: a letter followed by letters, digits, _, $ or #. Names that
     * match are used bare; toIdentifier double-quotes everything else.
     */
    private static final Pattern SIMPLE_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    
    /**
     * Package script loaded first by loadConCapCrippled; the next constant is loaded only if
     * running this one raises a DataAccessException.
     */
    private static final String CONCAP_CRIPPLED_LOCATION = "resources/database/Oracle/concappi.plb";
    private static final String CONCAP9_CRIPPLED_LOCATION = "resources/database/Oracle/concappi9.plb";
    /**
     * Template for MessageFormat, where a doubled single quote prints one literal quote. For
     * example, owner SYS and package UTL_CON produce "... WHERE OWNER='SYS' AND
     * OBJECT_NAME='UTL_CON' AND OBJECT_TYPE='PACKAGE'". The values are inserted as they are, so
     * the case must match the dictionary exactly.
     */
    private static final String PACKAGE_EXISTS_STR = "SELECT COUNT(*) FROM DBA_OBJECTS " + 
                                                     "WHERE OWNER=''{0}'' AND OBJECT_NAME=''{1}'' AND OBJECT_TYPE=''PACKAGE''";
    
    /**
     * Lists one row per index column for INDEX segments. The named parameters :ownerList and
     * :tableList are Lists, which NamedParameterJdbcTemplate expands into one bind placeholder per
     * element inside each IN clause.
     */
    private static final String TABLE_INDEXES_SQL = " select s.OWNER, i.TABLE_NAME, ic.COLUMN_NAME, s.SEGMENT_NAME as INDEX_NAME from DBA_SEGMENTS s \n" +
            "         left join DBA_INDEXES i on s.SEGMENT_NAME = i.INDEX_NAME and s.OWNER = i.OWNER \n" +
            "         INNER JOIN DBA_IND_COLUMNS ic ON ic.INDEX_NAME = i.INDEX_NAME AND ic.INDEX_OWNER = i.OWNER \n" +
            "         where s.SEGMENT_TYPE = 'INDEX' and s.OWNER in (:ownerList) and i.TABLE_NAME in (:tableList)";
    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterValue(String parameterName) {
        // Both sides are upper-cased, so the lookup ignores the case of the parameter name.
        String sql = "select value from v$parameter where upper(name)=?";
        String value;
        try {
            value = getJdbcTemplate().queryForObject(sql, String.class, parameterName.toUpperCase());
        } catch(EmptyResultDataAccessException e) {
            // When no parameter has that name, the method returns null instead of throwing.
            value = null;
        }
        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public OracleInstanceCollection getGlobalInstances() {
        final String sql = "select inst_id,instance_number,instance_name,host_name from gv$instance";
        final OracleInstanceCollection instanceCollection = new OracleInstanceCollection();
        
        // gv$instance has one row per instance of a cluster, so the collection holds one
        // OracleInstance per running instance, in the order the rows arrive.
        getJdbcTemplate().query(sql,
            new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    OracleInstance instance = new OracleInstance(rs.getInt("inst_id"), rs.getInt("instance_number"), 
                                                                 rs.getString("instance_name"), rs.getString("host_name"));
                    instanceCollection.addInstance(instance);
                }
            });
        
        return instanceCollection;
    }
    
    public int getNumberOfInstances() {
        // Counts the same gv$instance rows that getGlobalInstances turns into objects.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from gv$instance");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String get11OrLowerDatabaseName() {
        // queryForObject expects exactly one row and throws if v$database returns none or several.
        return getJdbcTemplate().queryForObject("select name from v$database", String.class);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String get12OrHigherDatabaseName() {
        final String sql = "select CDB, NAME, sys_context('USERENV','CON_NAME') PDB_NAME from V$DATABASE";
        // A one-element array serves as a mutable holder, because the anonymous callback can only
        // capture effectively final locals. If no row comes back, the result stays null.
        final String[] name = new String[1];
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // In a container database (CDB = YES) the name returned is the current container
                // from sys_context; otherwise it is V$DATABASE.NAME.
                if ("YES".equalsIgnoreCase(rs.getString("CDB"))) {
                    name[0] = rs.getString("PDB_NAME");
                } else {
                    name[0] = rs.getString("NAME");
                }
            }
        });
        
        return name[0];
    }
    
    @Override
    public boolean getUserSchemaIsEmpty() {
        // True only when the connected schema owns no objects of any type.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from user_objects") == 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getInstanceInformation() {
        String sql = "select instance_name, instance_number, host_name from v$instance";
        // Filled in column order: instance name, instance number, host name. If v$instance returns
        // no row, all three elements stay null.
        final String[] info = new String[3];
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                info[0] = rs.getString(1);
                info[1] = rs.getString(2);
                info[2] = rs.getString(3);
            }
        });
        return info;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getTableExists(String tableName) {
        String sql = "select count(*) from user_tables where upper(table_name) = ?";
        // The name is compared case-insensitively against the tables owned by the connected user.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, new Object[] {tableName.toUpperCase()}) > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getObjectExists(String objectName) {
        // Only TABLE, VIEW and SYNONYM objects count; a package or sequence with the same name
        // gives false.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from user_objects where upper(object_name) = ? and object_type in ('TABLE','VIEW','SYNONYM')", 
                                           new Object[] {objectName.toUpperCase()}) > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExistingUser(String username) {
        // Looks across all database users in dba_users, so the session needs read access to that
        // view.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from dba_users where upper(username) = ?",
                                           new Object[] {username.toUpperCase()}) > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getRepositoryVersion() {
        String sql = "select v from conprm where p = 'RepoVersion'";
        int version;
        try {
            // A missing row or a value that is not an integer both give 0. Integer.parseInt also
            // throws NumberFormatException for a null value.
            version = Integer.parseInt(getJdbcTemplate().queryForObject(sql, String.class));
        } catch(NumberFormatException|EmptyResultDataAccessException e) {
            version = 0;
        }
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSynonymsByUser(String owner, Set<String> synonymNames) {
        // Each name is upper-cased and wrapped in single quotes inside the IN list, while the
        // owner is bound as a parameter. For example, {a, b} becomes IN ('A','B').
        String sql = "select SYNONYM_NAME from all_synonyms where owner = ? and SYNONYM_NAME in (" + 
                     synonymNames.stream().map(n -> "'"+n.toUpperCase()+"'")
                             .collect(Collectors.joining(","))+")";
        
        try {
            return getJdbcTemplate().queryForList(sql, new Object[]{owner.toUpperCase()}, String.class);
        } catch(EmptyResultDataAccessException e) {
            return null;
        }
    }
    
    @Override
    public HashMap<String, String> getObjectsByUser(String owner, Set<String> objectNames) {
        // joining with delimiter "','", prefix "'" and suffix "'" quotes each upper-cased name.
        // For example, {t1, v1} yields IN ('T1','V1').
        String sql = "select OBJECT_NAME, OBJECT_TYPE from ALL_OBJECTS where OWNER = ? and OBJECT_NAME in (" + 
                objectNames.stream().map(String::toUpperCase)
                        .collect(Collectors.joining("\',\'", "\'", "\'"))+")";
        
        // Maps object name to object type. If one name exists with several types, such as a
        // package and its body, the row read last wins.
        return getJdbcTemplate().query(sql, rs -> {
                HashMap<String, String> map = new HashMap<>();

                while(rs.next()) {
                    map.put(rs.getString("OBJECT_NAME"), rs.getString("OBJECT_TYPE"));
                }
                return map;
            }, owner.toUpperCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRepositoryCreationStatus() {
        String sql = "select v from conprm where p = 'REPO_CREATION_STATUS'";
        String status;
        try {
            // Null means the repository has no REPO_CREATION_STATUS row.
            status = getJdbcTemplate().queryForObject(sql, String.class);
        } catch(EmptyResultDataAccessException e) {
            status = null;
        }
        return status;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDBAUser() {
        int count;
        try {
            // session_roles lists only the roles enabled in this session. If that query fails for
            // any reason, the fallback checks roles granted to the user instead. An exception from
            // the fallback propagates to the caller.
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from session_roles where role='DBA'");
        } catch (Exception e) {
            LOGGER.warn("Error determining DBA role using session_roles. Trying user_role_privs. [{}]", e.toString());
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from user_role_privs where granted_role='DBA'");            
        }
        return count > 0;
    }
    
    @Override
    public void createUser(String userName, String password, String defaultTablespace, String temporaryTablespace) {
        // The password goes inside a double-quoted literal, so a double quote or NUL character in
        // it is rejected before any SQL is built.
        if(password.indexOf('"') >= 0 || password.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Password must not contain double quotes");
        }
        String sql = "CREATE USER "+toIdentifier(userName)+" IDENTIFIED BY \""+password+"\"";
        // A default tablespace also gets an unlimited quota on the same tablespace. Each optional
        // clause is added only when its argument is non-null.
        if(defaultTablespace != null) {
            String tablespace = toIdentifier(defaultTablespace);
            sql += " DEFAULT TABLESPACE "+tablespace+" QUOTA UNLIMITED ON "+tablespace;
        }
        if(temporaryTablespace != null) {
            sql += " TEMPORARY TABLESPACE "+toIdentifier(temporaryTablespace);
        }
        getJdbcTemplate().execute(sql);
    }
    
    /**
     * Doubles each single quote so the text can sit inside a '...' SQL literal. For example,
     * O'Brien becomes O''Brien.
     */
    private static String toStringLiteralContent(String value) {
        return value.replace("'", "''");
    }
    
    /**
     * Simple names are returned unchanged, and Oracle folds them to upper case. Any other name is
     * double-quoted, which keeps its case. For example, app_user stays app_user, while my-user
     * becomes "my-user". Empty names, and names containing a double quote or NUL, throw
     * IllegalArgumentException.
     */
    private static String toIdentifier(String name) {
        if(SIMPLE_IDENTIFIER.matcher(name).matches()) {
            return name;
        }
        if(name.isEmpty() || name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid identifier [" + name + "]");
        }
        return "\"" + name + "\"";
    }
    
    @Override
    public void dropUser(String userName, boolean cascade) {
        // With cascade the user's objects are dropped as well; without it Oracle refuses to drop a
        // user who still owns objects.
        String sql = "drop user "+toIdentifier(userName);
        if(cascade) {
            sql += " cascade";
        }
        
        getJdbcTemplate().execute(sql);
    }
    
    @Override
    public void grantSystemPermissions(String grantee, Set<String> permissions, boolean withAdminOption) {
        String sql = createGrantSystemPermissionsSQL(grantee, permissions, withAdminOption);
        getJdbcTemplate().execute(sql);
    }
    
    @Override
    public void grantSystemPermissionsWithUTLCON(String grantee, Set<String> permissions, boolean withAdminOption, String pwd) {
        String sql = createGrantSystemPermissionsSQL(grantee, permissions, withAdminOption);
        // The whole GRANT statement and the password are passed as two string literals to the gp
        // procedure. For example, permissions {CREATE SESSION} for grantee APP with password p
        // give {call sys.utl_con.gp('GRANT CREATE SESSION TO APP','p')}.
        getJdbcTemplate().execute(SQL_GP_CALL_PREFIX + toStringLiteralContent(sql) + "','"+toStringLiteralContent(pwd)+"')}");
    }
    
    /**
     * Builds a single GRANT that lists every permission, comma-joined in the set's iteration
     * order. The grantee is inserted as given. A null or empty set throws IllegalArgumentException
     * before anything runs.
     */
    private String createGrantSystemPermissionsSQL(String grantee, Set<String> permissions, boolean withAdminOption) {
        if(permissions != null && !permissions.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("GRANT ").append(permissions.stream().collect(Collectors.joining(",")));
            
            buffer.append(" TO ").append(grantee);
            if(withAdminOption) {
                buffer.append(" WITH ADMIN OPTION");
            }
            return buffer.toString();
        } else {
            throw new IllegalArgumentException("No permissions specified");
        }
    }
    
    @Override
    public void grantObjectPermissions(String grantee, String[] objectPermissions, boolean withAdminOption) {
        if(objectPermissions != null && objectPermissions.length != 0) {
            // Each object permission becomes its own GRANT statement. A failure stops the loop,
            // and this method does not undo the grants already executed.
            for(int i=0;i<objectPermissions.length;i++) {
                String sql = createGrantObjectPermissionsSQL(grantee, objectPermissions[i], withAdminOption);
                getJdbcTemplate().execute(sql.toString());
            }
        } else {
            throw new IllegalArgumentException("No permissions specified");
        }
    }
    
    @Override
    public void grantObjectPermissionsWithUTLCON(String grantee, String[] objectPermissions, boolean withAdminOption, String pwd) {
        if(objectPermissions != null && objectPermissions.length != 0) {
            // Same per-element loop as grantObjectPermissions, but each GRANT runs through
            // sys.utl_con.gp with the password as the second literal.
            for(int i=0;i<objectPermissions.length;i++) {
                String sql = createGrantObjectPermissionsSQL(grantee, objectPermissions[i], withAdminOption);
                getJdbcTemplate().execute(SQL_GP_CALL_PREFIX + toStringLiteralContent(sql.toString()) + "','"+toStringLiteralContent(pwd)+"')}");
            }
        } else {
            throw new IllegalArgumentException("No permissions specified");
        }
    }
    
    /**
     * Each permission string must already hold the privilege and its ON clause, because only TO
     * grantee and the optional WITH ADMIN OPTION are appended.
     */
    private String createGrantObjectPermissionsSQL(String grantee, String permission, boolean withAdminOption) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("GRANT ");
        buffer.append(permission);
        
        buffer.append(" TO ").append(grantee);
        if(withAdminOption) {
            buffer.append(" WITH ADMIN OPTION");
        }
        
        return buffer.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dropSynonym(String synonym) {
        getJdbcTemplate().execute("drop synonym "+synonym);
    }
    
    @Override
    public void dropSynonym(String synonym, String owner) {
        // The owner prefix lets this drop a synonym in another schema; the one-argument overload
        // drops one in the current schema.
        getJdbcTemplate().execute("drop synonym "+owner + "." + synonym);
    }
    
    @Override
    public void createSynonym(String synonym, String target) {
        // create or replace means an existing synonym of that name is silently repointed to the
        // new target.
        String sql = "create or replace synonym "+synonym+" for "+target;
        getJdbcTemplate().execute(sql);
        LOGGER.info("Created synonym {}", synonym);
    }
    
    @Override
    public void dropTable(String tableName) {
        String sql = "drop table "+tableName;
        getJdbcTemplate().execute(sql);
    }
    
    @Override
    public void createTable(String tableName, String columns) {
        // The columns argument is placed verbatim between the parentheses, so it must be a
        // complete column definition list.
        String sql = "create table "+tableName+"("+columns+")";
        getJdbcTemplate().execute(sql);
    }
    
    @Override
    public void createView(String viewName, String query, boolean orReplace) {
        // Builds the same statement as createViewWithUTLCON but runs it directly as the connected
        // user.
        String sql = createCreateViewSQL(viewName, query, orReplace);
        getJdbcTemplate().execute(sql.toString());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dropView(String viewName, String owner) {
        getJdbcTemplate().execute("drop view "+owner+ "." + viewName);
    }
    
    @Override
    public void createViewWithUTLCON(String viewName, String query, boolean orReplace, String pwd) {
        String sql = createCreateViewSQL(viewName, query, orReplace);
        // Runs the CREATE VIEW through sys.utl_con.gp, with the statement and password quoted as
        // literals.
        getJdbcTemplate().execute(SQL_GP_CALL_PREFIX+toStringLiteralContent(sql)+"','"+toStringLiteralContent(pwd)+"')}");
        LOGGER.info("Created view {}", viewName);
    }
    
    @Override
    public void createRdsViews() {
        // Each name here has a mapping in getRdsViewSql, so every call creates or replaces a view
        // owned by the connected user.
        String[] views = new String[] {"x$kcfio", "x$kcftio", "x$kglcursor", "x$kglna1", "x$ksuse"};
        for(String view : views) {
            createRdsView(view, true);
        }
    }
    
    @Override
    public void createRdsView(String viewName, boolean orReplace) {
        String sql = getRdsViewSql(viewName);
        // getRdsViewSql returns null for names it does not map; this check guards that case, so no
        // view is created for them.
        if(StringUtils.isNotEmpty(sql)) {
            createView(viewName, sql, orReplace);
        }
    }
    
    @Override
    public boolean packageExists(String packageName, String owner) {
        // Owner and package name must be given in the case stored in DBA_OBJECTS, usually upper
        // case.
        String sql = MessageFormat.format(PACKAGE_EXISTS_STR, owner, packageName);
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
    }
    
    @Override
    public boolean anyXViewOwnedByMonUserExists() {
        // Matches any view in the connected schema whose upper-cased name starts with X$, such as
        // those created by createRdsViews.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from user_objects where upper(object_name) like 'X$%' and object_type = 'VIEW'") > 0;
    }
    
    // Builds a view that mimics the given X$ table using V$ views.
    private String getRdsViewSql(String viewName) {
        // Each branch compares the name case-insensitively and aliases the V$ columns to the
        // column names the view exposes. Names with no mapping fall through to null.
        if(viewName.equalsIgnoreCase("x$kglna1")) {
            return "SELECT USERENV('Instance') inst_id, address kglhdadr, hash_value kglnahsh, sql_id kglnasqlid, command_type kgloboct, piece piece," +
                   "sql_text name FROM v$sqltext";
        } else if(viewName.equalsIgnoreCase("x$ksuse")) {
            // Only ACTIVE sessions are listed, joined to their current cursor in v$sql. The
            // parallel-execution coordinator id defaults to 0 when the session has no v$px_session
            // row. The constant columns are fixed values in the view.
            return "SELECT s.machine ksusemnm, s.osuser ksuseunm, s.username ksuudlna, s.program ksusepnm, s.sql_hash_value ksusesqh, " +
                   "s.sid indx, s.serial# ksuseser, case (s.WAIT_TIME)   when -1 then WAIT_TIME_MICRO   else 0 end ksusetim, s.event# ksuseopc, " +
                   "s.p1 ksusep1, s.p2 ksusep2, s.p3 ksusep3, s.blocking_session ksuseblocker, s.module ksuseapp, sq.PLAN_HASH_VALUE ksusesph, " +
                   "s.sql_child_number ksusesch, coalesce(pxs.QCSID, 0) ksuseqcsid, s.row_wait_obj# ksuseobj, 1 ksspaflg, 1 ksuseflg, " + 
                   "s.action ksuseact, 5 ksuseidl " + 
                   "FROM v$session s join v$sql sq on s.SQL_ID = sq.SQL_ID and s.SQL_HASH_VALUE = sq.HASH_VALUE and s.SQL_CHILD_NUMBER = sq.CHILD_NUMBER " + 
                   "left outer join v$px_session pxs on pxs.SADDR = s.SADDR and pxs.SID = s.SID and pxs.SERIAL# = s.SERIAL# " + 
                   "WHERE s.status='ACTIVE'";
        } else if(viewName.equalsIgnoreCase("x$kglcursor")) {
            return "SELECT hash_value kglnahsh, child_number kglobt09, sorts kglobt01, executions kglhdexc, elapsed_time kglobt07, parse_calls kglobt12, " + 
                   "disk_reads kglobt13, buffer_gets kglobt14, rows_processed kglobt15, sql_id kglobt03, USERENV('Instance') inst_id, child_address kglhdadr, " +
                   "address kglhdpar, command_type kglobt02 FROM v$sql s, V$INSTANCE i";
        } else if(viewName.equalsIgnoreCase("x$kcfio")) {
            return "select FILE# kcfiofno, PHYRDS  kcfiopyr, PHYWRTS  kcfiopyw, PHYBLKRD kcfiopbr, PHYBLKWRT kcfiopbw, " + 
                   "READTIM kcfioprt, WRITETIM kcfiopwt from V$FILESTAT";
        } else if(viewName.equalsIgnoreCase("x$kcftio")) {
            return "SELECT FILE# kcftiofno, PHYRDS kcftiopyr, PHYWRTS kcftiopyw, PHYBLKRD kcftiopbr, PHYBLKWRT kcftiopbw, " +
                   "READTIM kcftioprt, WRITETIM kcftiopwt FROM V$TEMPSTAT";
        }
        
        return null;
    }
    
    /**
     * With orReplace false the result is "create  view name as query"; the extra space is harmless
     * to the parser.
     */
    private String createCreateViewSQL(String viewName, String query, boolean orReplace) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create ");
        if(orReplace) {
            buffer.append("or replace");
        }
        
        buffer.append(" view ").append(viewName);
        buffer.append(" as ").append(query);
        
        return buffer.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void alterUser(String userName, String change, String option) {
        // Only the user name is passed through toIdentifier; change and option are appended
        // verbatim. For example, ("app", "account", "unlock") gives "alter user app account
        // unlock".
        String sql = "alter user "+toIdentifier(userName)+" "+change+" "+option;
        getJdbcTemplate().execute(sql);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateUTLCONPackage() {
        // Requires the UTL_CON package owned by SYS to exist with status VALID; a package that
        // fails to compile counts as missing.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from dba_objects where object_name='UTL_CON' "+
                                        "and owner='SYS' and object_type='PACKAGE' and status='VALID'") > 0;

    }
    
    @Override
    public int getUTLCONVersion() {
        // Calls the package's version function, so it fails with a DataAccessException if the
        // package is absent or invalid.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select sys.utl_con.version() from dual");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateUserForUTLCONExecute(String username) {
        // The user name is upper-cased before the comparison, matching how unquoted names are
        // stored in the dictionary.
        String sql = "select count(1) from dba_tab_privs where owner='SYS' and table_name='UTL_CON' and grantee = ? and privilege='EXECUTE'";
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, new Object[] {username.toUpperCase()}) > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void loadUTLCONPackage(DatabaseVersion version) {
        String path;
        // Picks the script by major version, newest first. For example, 12.2 selects the 12c file
        // and 11.2 the 11g file. Only for major versions of 8 or lower does the minor number
        // matter: 8.2 takes the 8iplus file, while 8.1 takes the base file.
        if(version.getMajorVersionNumber() > 11) {
            path = "resources/database/Oracle/utl_con_12c.plb";
        } else if(version.getMajorVersionNumber() > 10) {
            path = "resources/database/Oracle/utl_con_11g.plb";
        } else if(version.getMajorVersionNumber() > 9) {
            path = "resources/database/Oracle/utl_con_10g.plb";
        } else if(version.getMajorVersionNumber() > 8) {
            path = "resources/database/Oracle/utl_con_9i.plb";
        } else if(version.getMinorVersionNumber() > 1) {
            path = "resources/database/Oracle/utl_con_8iplus.plb";
        } else {
            path = "resources/database/Oracle/utl_con.plb";
        }
        
        String contents = FileUtils.getFileContents(path);
        String lineFeed = StringUtils.getLineFeed();
        
        // Normalize newlines and split into separate SQL statements.
        String[] statements = contents.replaceAll(StringUtils.getCarriageReturnLineFeed(), lineFeed).split(lineFeed+"/");
        // Execute the package header and package body.
        if(statements.length > 1) {
            // Only the first two pieces, the package header and the body, are run; any later
            // pieces are ignored. A blank piece is skipped rather than sent.
            for(int i=0;i<2;i++) {
                if(!statements[i].trim().isEmpty()) {
                    getJdbcTemplate().execute(statements[i]);
                }
            }
        } else {
            // Reached when the file holds no separator line, which means there is no body.
            throw new IllegalStateException("Invalid UTLCON file");
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void loadConCapCrippled() {
        // The first file is tried. If running it raises a DataAccessException, the whole 9i file
        // is run instead. A header already created by the first attempt is then replaced by the
        // one in the fallback file.
        try {
            executeLoadConCap(CONCAP_CRIPPLED_LOCATION);
        } catch(DataAccessException e) {
            // fall back to the 9i version
            executeLoadConCap(CONCAP9_CRIPPLED_LOCATION);
        }
    }
    
    private void executeLoadConCap(String path) {
        String packageFileContent = FileUtils.getFileContents(path);

        // Normalize newlines and split into separate SQL statements.
        String lineFeed = StringUtils.getLineFeed();
        // Splitting on a line feed followed by "/" breaks the script at its terminator lines.
        // Piece 0 is the package header and piece 1 the body.
        String[] statements = packageFileContent.replaceAll(StringUtils.getCarriageReturnLineFeed(), lineFeed).split(lineFeed+"/");
        // first statement is package header and second is package body
        if(StringUtils.hasText(statements[0])) {
            getJdbcTemplate().execute(statements[0]);

            if(StringUtils.hasText(statements[1])) {
                getJdbcTemplate().execute(statements[1]);
            } else {
                throw new IllegalStateException("Invalid package file ["+path+"]: missing package body");
            }
        } else {
            throw new IllegalStateException("Invalid package file ["+path+"]: missing package header");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedSysDate() {
        // Produces ten digits with no separators: a two-digit 24-hour hour, two-digit day,
        // two-digit month and four-digit year.
        return getJdbcTemplate().queryForObject("select to_char(sysdate, \'HH24DDMMYYYY\') FROM dual", String.class);
    }
    
    @Override
    public boolean isValidRepository() {
        boolean valid = false;
        try {
            // A new state provider is created on each call and given a connection from the
            // inherited getConnection(). Any exception, including failing to connect, leaves the
            // result false.
            IDCStateProviderDao idcStateProvider = new IDCStateProviderDao();
            idcStateProvider.setConnection(getConnection());
            valid = idcStateProvider.isValidRepo(DatabaseType.ORACLE);
        } catch(Exception e) {
            // Nothing - valid flag should already be false.
        }
        
        return valid;
    }
    
    @Override
    public boolean isValidPIReadyDatabase() {
        // True only when CONPRM has the REPO_READY_FOR_PI row with value exactly 'Y'.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from CONPRM where P = 'REPO_READY_FOR_PI' and V = 'Y'") > 0;
    }
    
    @Override
    public void setLegacyClientVersion() {
        // The array order must be VERSION, LASTCHANGE, ARTIFACT, because setConVersion binds it
        // unchanged into both its update and its insert.
        setConVersion(new Object[]{200000, new Date(), "CLIENTVERSION"});
    }
    
    @Override
    public void setPreUpgradeRepoVersion() {
        setConVersion(new Object[]{100900, new Date(), "REPOVERSION"});
    }

    @Override
    public int getConVersion(String artifact) {
        int version;
        try {
            // IncorrectResultSizeDataAccessException covers both a missing row and more than one
            // row, so either case gives 0.
            version = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select VERSION from CON_VERSION where ARTIFACT = ?", new Object[] {artifact});
        } catch(IncorrectResultSizeDataAccessException e) {
            version = 0;
        }
        return version;
    }
    
    private void setConVersion(Object[] values) {
        // Acts as an upsert: update first, then insert only when no row matched the artifact. The
        // two statements run separately.
        if(getJdbcTemplate().update("update CON_VERSION set VERSION = ?, LASTCHANGE = ? where ARTIFACT = ?", values) == 0) {
            getJdbcTemplate().update("insert into CON_VERSION (VERSION, LASTCHANGE, ARTIFACT) VALUES (?,?,?)", values);
        }
    }
    
    @Override
    public Integer[] getUserJobs(String whatFilter) {
        // Looks for dbms_job entries in the current schema whose upper-cased what text contains
        // the upper-cased filter. A null job number comes back as -1. Any % or _ in the filter
        // acts as a LIKE wildcard.
        String sql = "select nvl(job, -1) job from user_jobs where schema_user = USER and upper(what) like '%' || ? || '%'";
        List<Integer> jobs = getJdbcTemplate().query(sql, new ResultSetExtractor<List<Integer>>() {
            @Override
            public List<Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Integer> jobIds = new ArrayList<Integer>();
                while(rs.next()) {
                    jobIds.add(rs.getInt("job"));
                }
                return jobIds;
            }
        }, whatFilter.toUpperCase());
        
        return jobs.toArray(new Integer[jobs.size()]);
    }
    
    @Override
    public void removeUserJobs(Integer[] jobIds) {
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        // Each job is removed in its own anonymous PL/SQL block, with the id written into the
        // text. The first failure stops the loop.
        for(int i=0;i<jobIds.length;i++) {
            jdbcTemplate.execute("begin dbms_job.remove("+jobIds[i]+"); end;");
        }
    }
    
    @Override
    public void disableScheduler() {
        // Only changes an existing SCHEDULER_STATUS row; if none exists, nothing is updated.
        getJdbcTemplate().update("update CONPRM set V='PAUSED' where P='SCHEDULER_STATUS'");
    }
    
    @Override
    public void disableJavaMonitoring() {
        getJdbcTemplate().update("update conjservercontext set command = 'STOP'");
    }
    
    @Override
    public void disableLegacyJob(String jobName) {
        // Every CONPRM parameter whose name contains jobName, compared with case, is set to STOP,
        // so one call can stop several entries.
        String sql = "update conprm set v = 'STOP' where p LIKE '%' || ? || '%'";
        getJdbcTemplate().update(sql, jobName);
    }
    
    @Override
    public int getActiveJobsCount() {
        // Counts sessions of the current schema whose upper-cased module contains PROC and that
        // are not already killed. The next two methods apply the same rule to different module
        // substrings.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                "select count(1) from v$session where SCHEMANAME=USER and upper(MODULE) like '%PROC%' and STATUS <> 'KILLED'");
    }
    
    @Override
    public int getActiveCleanerJobsCount() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                "select count(1) from v$session where SCHEMANAME=USER and upper(MODULE) like '%CLEANUPTABLES%' and STATUS <> 'KILLED'");
    }
    
    @Override
    public int getActiveTrenderJobsCount() {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                "select count(1) from v$session where SCHEMANAME=USER and upper(MODULE) like '%TRENDJOB%' and STATUS <> 'KILLED'");
    }
    
    @Override
    public void killActiveJobs(String moduleFilter) {
        // MODULE is upper-cased but the filter is not, so only an upper-case filter can match
        // anything.
        String sql = "select SID,SERIAL#,MODULE from v$session where SCHEMANAME=USER and upper(MODULE) like '%' || ? || '%' and STATUS <> 'KILLED'";
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        List<KillJob> jobs = jdbcTemplate.query(sql, new ResultSetExtractor<List<KillJob>>() {
            @Override
            public List<KillJob> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<KillJob> jobs = new ArrayList<KillJob>();
                while(rs.next()) {
                    KillJob job = new KillJob();
                    job.sid = rs.getString("SID");
                    job.serial = rs.getString("SERIAL#");
                    job.module = rs.getString("MODULE");
                    jobs.add(job);
                }
                return jobs;
            }
        }, moduleFilter);
        
        // The session list is read in full before any kill is issued, so the kills do not run
        // while the query's cursor is still open.
        KillJob[] killJobs = jobs.toArray(new KillJob[jobs.size()]);
        for(int i=0;i<killJobs.length;i++) {
            LOGGER.debug("Killing Job: {}", killJobs[i]);
            try {
                jdbcTemplate.execute("alter system kill session \'"+killJobs[i].sid+","+killJobs[i].serial+"\'");
            } catch(DataAccessException e) {
                // Losing the connection is rethrown and ends the loop. Any other failure, such as
                // a session that has already ended, is logged and the next session is tried.
                if (e instanceof CannotGetJdbcConnectionException) {
                    throw e;
                }
                LOGGER.debug("Error killing {}: {}", killJobs[i], e);
            }
        }
    }
    
    @Override
    public Map<String, List<String>> getIndexMap(Map<String, List<String>> tableMap) {
        logger.info("Get the list of indexes ..");
        Map<String, List<String>> indexInfo = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // Owners come from the map's keys and tables from all of its value lists combined. The
        // filter therefore covers every owner-table pair, so a table listed under one owner also
        // matches that name under any other listed owner.
        Set<String> owners = new HashSet<>(tableMap.keySet());
        Set<String> tables = new HashSet<>();
        for(Map.Entry<String,List<String>> entry : tableMap.entrySet()) {
            tables.addAll(entry.getValue());
        }

        param.put("ownerList", new ArrayList<>(owners));
        param.put("tableList", new ArrayList<>(tables));
        new NamedParameterJdbcTemplate(this.getJdbcTemplate()).query(TABLE_INDEXES_SQL, param, (ResultSet rs) -> {
            String indexName = rs.getString("INDEX_NAME");
            String tableName = rs.getString("TABLE_NAME");
            String columnName = rs.getString("COLUMN_NAME");
            String owner = rs.getString("OWNER");

            // Keys are OWNER.TABLE.INDEX, and each value holds the index's columns in the order
            // the rows arrive. For example, index T1_IX on APP.T1 over columns A and B gives
            // "APP.T1.T1_IX" -> [A, B].
            indexInfo.computeIfAbsent(String.join(".", owner, tableName, indexName),
                    k -> new ArrayList<>()).add(columnName);
        });
        return indexInfo;
    }
    
    @Override
    public void dropLegacyConCap() {
        // Drops the package named concap in the current schema; if it does not exist, Oracle's
        // error reaches the caller as a DataAccessException.
        getJdbcTemplate().execute("drop package concap");
    }
    
    /**
     * Holds one session row read by killActiveJobs. sid and serial form the "sid,serial" pair used
     * by ALTER SYSTEM KILL SESSION, and module is kept for the log messages.
     */
    private class KillJob {
        public String sid;
        public String serial;
        public String module;

        @Override
        public String toString() {
            return "Session [sid=" + sid + ", serialNumber=" + serial + ", module=" + module + "]";
        }
    }
}
