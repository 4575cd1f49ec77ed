/*
 * Writes a list of audit events as one JDBC batch into CON_AUDIT_EVENT. Each row takes a fresh id
 * from the key generator, nullable fields are bound as SQL nulls, and text columns are cut to the
 * column limits before binding.
 */
package com.telletix.dpa.auditing.dao;

import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.telletix.dpa.auditing.domain.AuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Stores audit events in the repository table CON_AUDIT_EVENT, one row per event, with ids from
 * the key generator.
 */
public class AuditEventDaoJdbc extends AbstractDaoJdbc implements AuditEventDao
{
    static final String CON_AUDIT_EVENT = "CON_AUDIT_EVENT";

    /**
     * Descriptions and previous and new values are cut to 2000 characters; user name and remote
     * address are cut to 255.
     */
    private static final int MAX_TEXT_LENGTH = 2000;
    private static final int MAX_NAME_LENGTH = 255;

    @Language("SQL")
    private static final String INSERT_EVENT =
        "insert into CON_AUDIT_EVENT (ID, ACTIVITY_TYPE, ENTITY_ID, DESCRIPTION, PREVIOUS_VALUE, NEW_VALUE, USER_NAME, IP_ADDRESS, AUTOMATION, EVENT_DATE) "
            + "values (?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void insertEvents( final List<AuditEvent> events )
    {
        // Spring calls setValues once for each index from 0 to getBatchSize() - 1, then sends all
        // rows together.
        getJdbcTemplate().batchUpdate( INSERT_EVENT, new BatchPreparedStatementSetter()
        {
            @Override
            public void setValues( PreparedStatement ps, int i ) throws SQLException
            {
                AuditEvent event = events.get( i );
                // A key is requested per row while binding, so a batch of 3 events draws 3 keys
                // from CON_AUDIT_EVENT's sequence.
                ps.setLong( 1, getKeyGeneratorDao().generateKey( CON_AUDIT_EVENT ) );
                ps.setString( 2, event.getActivityType().name() );
                if( event.getEntityId() != null )
                {
                    ps.setLong( 3, event.getEntityId() );
                }
                else
                {
                    // A missing entity id is bound as a BIGINT null rather than 0.
                    ps.setNull( 3, Types.BIGINT );
                }
                ps.setString( 4, truncate( event.getDescription(), MAX_TEXT_LENGTH ) );
                ps.setString( 5, truncate( event.getPreviousValue(), MAX_TEXT_LENGTH ) );
                ps.setString( 6, truncate( event.getNewValue(), MAX_TEXT_LENGTH ) );
                ps.setString( 7, truncate( event.getUserName(), MAX_NAME_LENGTH ) );
                ps.setString( 8, truncate( event.getIpAddress(), MAX_NAME_LENGTH ) );
                // The automation flag is stored as the one-character text Y or N.
                ps.setString( 9, event.isAutomation() ? "Y" : "N" );
                ps.setTimestamp( 10, new Timestamp( event.getEventDate().getTime() ) );
            }

            @Override
            public int getBatchSize()
            {
                return events.size();
            }
        } );
    }

    private static String truncate( String value, int maxLength )
    {
        // Returns null and short strings unchanged; a 2500-character description becomes its first
        // 2000 characters.
        return value != null && value.length() > maxLength ? value.substring( 0, maxLength ) : value;
    }
}
