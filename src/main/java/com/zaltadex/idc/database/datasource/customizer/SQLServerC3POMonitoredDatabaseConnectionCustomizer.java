package com.zaltadex.idc.database.datasource.customizer;

import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * Customizer for pooled SQL Server connections to a monitored database; it tags each session
 * through context_info so its sessions can be counted.
 */
public class SQLServerC3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer {
    
    private static final String GET_SESSION_COUNT_SQL = "select COUNT(1) from master..sysprocesses with (NOLOCK) where context_info=?";
    private static final String SET_SESSION_GUID_SQL = "set context_info ?";
    
    private static final String SET_DEADLOCK_PRIORITY_SQL = "SET DEADLOCK_PRIORITY -10";
    
    /* (non-Javadoc)
     * @see com.mchange.v2.c3p0.AbstractConnectionCustomizer#onAcquire(java.sql.Connection, java.lang.String)
     */
    @Override
    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception
    {   
        // The base customization runs first, so the isolation level and deadlock priority set here
        // are applied on top of it.
        super.onAcquire(c, parentDataSourceIdentityToken);
        // Read-uncommitted is the default unless the system property is set to false, so
        // monitoring queries do not wait on locks held by the monitored workload.
        if (SystemPropertiesUtils.getBooleanProperty("com.zaltadex.monitor.conn.read.uncommitted",
                true) == true)
        {
            c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }
        // Runs last; setDeadlockPriority swallows its own failures, so acquisition never fails
        // because of it.
        setDeadlockPriority(c);
    }
    
    protected String getSessionCountQuery()
    {
        return GET_SESSION_COUNT_SQL;
    }
    
    /**
     * Counts server sessions whose context_info equals the UTF-8 bytes of the GUID, which are the
     * bytes setSessionGUID writes. Returns 0 when the query yields no row.
     */
    public int getSessionCount(Connection connection, String sessionGUID) throws Exception {
        // For MS SQL, we can use the context_info column in sysprocesses
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int sessionCount = 0;
        try {
            pstmt = connection.prepareStatement(getSessionCountQuery());
            // The encoding must match the one used in setSessionGUID, or the comparison against
            // context_info never matches.
            pstmt.setBytes(1, sessionGUID.getBytes(StandardCharsets.UTF_8));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                sessionCount = rs.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(pstmt);
        }
        return sessionCount;
    }
    
    /**
     * Writes the UTF-8 bytes of the GUID into this session's context_info so getSessionCount can
     * find the session.
     */
    public void setSessionGUID(Connection connection, String sessionGUID) throws Exception {
        // For MS SQL, we can use the context_info column in sysprocesses
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(SET_SESSION_GUID_SQL);
            pstmt.setBytes(1, sessionGUID.getBytes("UTF-8"));
            pstmt.execute();

        } finally {
            JdbcUtils.closeStatement(pstmt);
        }
    }

    public int getMultiDatabaseCount(Connection connection) throws Exception {
        // For MS SQL, we don't need to do anything for Multi-Database monitoring
        // The 'connected' user should be able to access all the databases on the instance, and
        // query all the metadata requred
        return 0;
        
    }

    /**
     * Lowers this session's deadlock priority so that, in a deadlock, this session is the one
     * chosen as the victim rather than a session of the monitored workload.
     */
    private void setDeadlockPriority(Connection connection) {
    	Statement statement = null;
        
        try {
            // The statement has no parameters, so a plain Statement is enough.
            statement = connection.createStatement();// not the prepared statement!            
            statement.execute(SET_DEADLOCK_PRIORITY_SQL);
        } catch (Exception e) {
            // Generally fails due to no permissions, which is fine.
            return;
        } finally {
            JdbcUtils.closeStatement(statement);
        }
    }

    @Override
    public boolean supportsReadOnlyConnection() {
        return true;
    }
}
