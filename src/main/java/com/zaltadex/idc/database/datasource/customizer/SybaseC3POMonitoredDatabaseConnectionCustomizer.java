/*
 * Prepares pooled Sybase connections and tags them with a session identifier so that sessions can
 * be counted. When c3p0 acquires a connection, onAcquire runs the parent setup and then turns
 * quoted identifiers off and CIS RPC handling on. setSessionGUID splits a GUID at its first colon
 * and stores the two parts as the client name and client host name of the session. getSessionCount
 * counts sysprocesses rows whose two columns start with those parts, so both methods must be given
 * GUIDs in the same format.
 */
package com.zaltadex.idc.database.datasource.customizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.support.JdbcUtils;

public class SybaseC3POMonitoredDatabaseConnectionCustomizer extends C3POMonitoredDatabaseConnectionCustomizer {
    
    private static final String SET_QUOTED_IDENTIFIER_OFF_SQL = "SET QUOTED_IDENTIFIER OFF";
    private static final String SET_CIS_RPC_HANDLING_ON_SQL = "SET CIS_RPC_HANDLING ON";
    private static final String GET_SESSION_COUNT_SQL = "select COUNT(1) from sysprocesses where clientname like ? and clienthostname like ?";
    private static final String SET_SESSION_GUID_SQL = "SET CLIENTNAME ?\nSET CLIENTHOSTNAME ?";
    
    /* (non-Javadoc)
     * @see com.mchange.v2.c3p0.AbstractConnectionCustomizer#onAcquire(java.sql.Connection, java.lang.String)
     */
    @Override
    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception
    {
        super.onAcquire(c, parentDataSourceIdentityToken);
        // Runs after the parent setup, so these session options are applied on top of whatever the
        // superclass configured.
        setConnectionOptions(c);
    }

    
    public void setConnectionOptions(Connection c) throws SQLException
    {
        Statement stmt = null;
        try {
            stmt = c.createStatement();// not the prepared statement!            
            logger.trace("Customizing Sybase Monitored Database connection [{}] with SQL [{}]", c,  SET_QUOTED_IDENTIFIER_OFF_SQL);
            // If this execute throws, the second option is never set and the exception propagates
            // out of onAcquire; the finally block still closes the statement.
            stmt.execute(SET_QUOTED_IDENTIFIER_OFF_SQL);

            logger.trace("Customizing Sybase Monitored Database connection [{}] with SQL [{}]", c,  SET_CIS_RPC_HANDLING_ON_SQL);
            stmt.execute(SET_CIS_RPC_HANDLING_ON_SQL);
            
        } finally {
            JdbcUtils.closeStatement(stmt);
        }
    }
    
    public int getSessionCount(Connection connection, String sessionGUID) throws Exception {
        // For Sybase, we use clientname and clienthostname both to ensure uniqueness
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int sessionCount = 0;
        try {
            String[] guidSubStrings = splitGUID(sessionGUID);
            pstmt = connection.prepareStatement(GET_SESSION_COUNT_SQL);
            // The trailing % turns both filters into prefix matches; for the GUID "ab:cd" the
            // parameters are "ab%" and ":cd%", because the second part keeps the colon.
            pstmt.setString(1, guidSubStrings[0]+"%");
            pstmt.setString(2, guidSubStrings[1]+"%");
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
    
    public void setSessionGUID(Connection connection, String sessionGUID) throws Exception {
        // For Sybase, we use clientname and clienthostname both to ensure uniqueness
        PreparedStatement pstmt = null;
        try {
            String[] guidSubStrings = splitGUID(sessionGUID);
            pstmt = connection.prepareStatement(SET_SESSION_GUID_SQL);
            // Parameters follow the split order: the part before the colon becomes the client
            // name, and the rest, colon included, becomes the client host name.
            pstmt.setString(1, guidSubStrings[0]);
            pstmt.setString(2, guidSubStrings[1]);
            pstmt.execute();

        } finally {
            JdbcUtils.closeStatement(pstmt);
        }
    }

    public int getMultiDatabaseCount(Connection connection) throws Exception {
        // For Sybase, we don't need to do anything for Multi-Database monitoring
        // The 'connected' user should be able to access all the databases on the instance, and
        // query all the metadata requred
        return 0;     
    }

    @Override
    public boolean supportsReadOnlyConnection() {
        return true;
    }
    
    /**
     * Splits at the first colon only, and the second element starts with that colon. A GUID
     * without a colon makes indexOf return -1, and substring(0, -1) then throws
     * StringIndexOutOfBoundsException.
     */
    private String[] splitGUID(String guid) {
        String[] retArray = new String[2];
        int delimiterIdx = guid.indexOf(':');
        retArray[0] = guid.substring(0, delimiterIdx);
        retArray[1] = guid.substring(delimiterIdx);
        return retArray;
    }

}
