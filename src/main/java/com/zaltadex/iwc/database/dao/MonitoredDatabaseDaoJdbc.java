/*
 * Reads monitored databases and database groups from the COND and CONDBGROUP repository tables
 * through injected row mappers, and reads and rewrites one database's wait event table, named
 * CONEV_ followed by the database id. Both row mappers must be set through their setters before
 * the matching query runs. Wait event rows are mapped inline on read and written back in one
 * batch, one update per event.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.properties.DatabaseGroupProperties;
import com.zaltadex.iwc.core.properties.DatabaseProperties;
import com.zaltadex.iwc.database.waits.DatabaseWaitEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

@SecurityResource
public class MonitoredDatabaseDaoJdbc
        extends AbstractRepositoryDao
        implements MonitoredDatabaseDao
{
    /**
     * The row mapper reads these columns by label; LICENSE is aliased to SP, which the mapper
     * stores as server properties. Rows whose F is 'X' are left out, and the rest come sorted by
     * NAME.
     */
    private static final String SQL_GET_DATABASES = "select ID,NAME,F,INSTANCE_NAME,CONN_HOST,MONDBVERSION,DB_TYPE,DBGROUPID," +
                                                    "LICENSE SP,SECURITY_MODEL,CONN_STRING,CONN_PORT,ORACLE_DBNAME," +
                                                    "CONN_DATABASE,CONN_SERVICE_NAME,CONN_SID,MACHINE_NAME,ALERTFLAG,TRENDFLAG," +
                                                    "ORACLE_ERP,CONN_ADD_PROPS,CONN_URL_PROPS,VMID,VMNAME,IP_ADDRESS,EDITION," +
                                                    "AUTH_SCHEMA,SSL_MODE,JDBC_DRIVER from COND where F<>'X' order by NAME";

    private static final String SQL_GET_DATABASE_GROUPS = "select ID,NAME,GROUPTYPE,SIGNATURE from CONDBGROUP order by NAME";

    /**
     * Joined around a database id: id 7 gives "update CONEV_7 set F=? where ID=?".
     */
    private static final String SQL_UPDATE_WAIT_EVENTS_PREFIX = "update CONEV_";
    private static final String SQL_UPDATE_WAIT_EVENTS_SUFFIX = " set F=? where ID=?";

    private static final String SQL_GET_DATABASE_EVENTS_PREFIX = "select ID,NAME,F from CONEV_";
    private static final String SQL_GET_DATABASE_EVENTS_SUFFIX = " order by lower(NAME)";

    private RowMapper<DatabaseProperties> databaseRowMapper;
    private RowMapper<DatabaseGroupProperties> databaseGroupRowMapper;

    public void setDatabaseRowMapper( RowMapper<DatabaseProperties> databaseRowMapper )
    {
        this.databaseRowMapper = databaseRowMapper;
    }

    public void setDatabaseGroupRowMapper( RowMapper<DatabaseGroupProperties> databaseGroupRowMapper )
    {
        this.databaseGroupRowMapper = databaseGroupRowMapper;
    }

    /**
     * The annotation names the CONN_ADD_PROPS column of COND and the encryptedAdditionalProperties
     * property, which the row mapper fills from that column.
     */
    @SecurityRead(type = 2, update = true,
            updateColumn = "CONN_ADD_PROPS", tableName = "COND",
            properties = "encryptedAdditionalProperties")
    public List<DatabaseProperties> getDatabaseProperties()
    {
        return getJdbcTemplate().query( SQL_GET_DATABASES, databaseRowMapper );
    }

    public List<DatabaseGroupProperties> getDatabaseGroupProperties()
    {
        return getJdbcTemplate().query( SQL_GET_DATABASE_GROUPS, databaseGroupRowMapper );
    }

    public List<DatabaseWaitEvent> getWaitEvents( Integer databaseId )
    {
        final String SQL_GET_DATABASE_EVENTS = SQL_GET_DATABASE_EVENTS_PREFIX + databaseId + SQL_GET_DATABASE_EVENTS_SUFFIX;

        return getJdbcTemplate().query( SQL_GET_DATABASE_EVENTS, new RowMapper<DatabaseWaitEvent>()
        {
            @Override
            public DatabaseWaitEvent mapRow( ResultSet rs, int rowNum ) throws SQLException
            {
                return new DatabaseWaitEvent( rs.getString( "ID" ),
                        rs.getString( "NAME" ),
                        "Y".equalsIgnoreCase( rs.getString( "F" ) )
                );
            }
        } );
    }

    public void updateExcludedWaitEvents( Integer databaseId, List<DatabaseWaitEvent> waitEvents )
    {
        final String SQL_UPDATE_WAIT_EVENTS = SQL_UPDATE_WAIT_EVENTS_PREFIX + databaseId + SQL_UPDATE_WAIT_EVENTS_SUFFIX;
        // Passes the per-statement update counts from the batch together with the list size, which
        // is also the number of statements the setter supplies.
        verifyBatchInsertResults(
                getJdbcTemplate().batchUpdate( SQL_UPDATE_WAIT_EVENTS, new WaitEventBatchPreparedStatementSetter( waitEvents ) ),
                waitEvents.size() );
    }

    /**
     * Supplies one update per wait event in list order; the list is held, not copied, so it must
     * not change while the batch runs.
     */
    private static class WaitEventBatchPreparedStatementSetter implements BatchPreparedStatementSetter
    {
        private final List<DatabaseWaitEvent> waitEvents;

        public WaitEventBatchPreparedStatementSetter( List<DatabaseWaitEvent> waitEvents )
        {
            this.waitEvents = waitEvents;
        }

        @Override
        public int getBatchSize()
        {
            return waitEvents.size();
        }

        @Override
        public void setValues( PreparedStatement preparedStatement, int i )
                throws SQLException
        {
            // Writes uppercase Y or N, which getWaitEvents reads back, then the id parsed as a
            // long; an id that is not a decimal number makes Long.parseLong throw
            // NumberFormatException.
            preparedStatement.setString( 1, waitEvents.get( i ).isEnabled() ? "Y" : "N" );
            preparedStatement.setLong( 2, Long.parseLong( waitEvents.get( i ).getId() ) );
        }
    }
}
