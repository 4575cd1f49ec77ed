/*
 * Answers two Oracle questions over the data source of its base class: whether a user holds the
 * DBA role, read from dba_role_privs, and which instance the session uses, read from v$instance.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.AbstractThreadLocaDataSourceDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Types;

import org.springframework.dao.DataAccessException;

public class RemoteDatabaseDaoJdbc
        extends AbstractThreadLocaDataSourceDao
        implements RemoteDatabaseDao
{
    private static final String SQL_DBA_USER = "select count(1) from dba_role_privs where granted_role='DBA' and grantee=";

    @Override
    public boolean isDBAUser(String userName)
    {
        try {
            if ( userName == null ) {
                // Appending user compares grantee with Oracle's USER function, the current
                // session's user name.
                return SpringJdbcUtils.queryForInt( getJdbcTemplate(), SQL_DBA_USER + "user" ) > 0;
            }
            return SpringJdbcUtils.queryForInt( getJdbcTemplate(), SQL_DBA_USER + "?",
                                                new Object[]{ userName }, new int[]{ Types.VARCHAR } ) > 0;
        }
        catch (DataAccessException err) {
            // Any data access failure is reported as not DBA.
            return false;
        }
    }

    @Override
    public String getInstanceName()
    {
        return getJdbcTemplate().queryForObject( "select instance_name from v$instance", String.class );
    }
}
