package com.telletix.dpa.credentials.dao;

import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads and writes the USERNAME and PASSWORD columns of one entity table (COND, CONV), by ID.
 * The password is stored as handed over; the security advisors on the subclasses' methods take care
 * of its encryption.
 */
public abstract class AbstractCredentialsDao implements CredentialsDao
{
    private final String selectCredentials;
    private final String updateCredentials;
    private final String tableName;

    protected AbstractCredentialsDao( String tableName )
    {
        this.tableName = tableName;
        // The table name goes into the SQL text rather than a bound parameter, so it must be a
        // fixed table name and never come from input.
        this.selectCredentials = "select USERNAME, PASSWORD from " + tableName + " where ID = ?";
        this.updateCredentials = "update " + tableName + " set USERNAME = ?, PASSWORD = ? where ID = ?";
    }

    protected abstract JdbcTemplate getJdbcTemplate();

    /**
     * @throws CredentialsException when the table holds no row for the id
     */
    @Override
    public Credentials getCredentials( long entityId )
    {
        // A list is used so that a missing row becomes a CredentialsException; if several rows
        // share the ID, the first one wins.
        List<Credentials> credentials = getJdbcTemplate().query( selectCredentials,
            ( rs, rowNum ) -> new CredentialsImpl( rs.getString( "USERNAME" ), rs.getString( "PASSWORD" ) ), entityId );
        if( credentials.isEmpty() )
        {
            throw new CredentialsException( "No credentials found in " + tableName + " for id " + entityId );
        }
        return credentials.get( 0 );
    }

    /**
     * @throws CredentialsException when the table holds no row for the id
     */
    @Override
    public void setCredentials( long entityId, @NotNull Credentials credentials )
    {
        // A count of 0 means there is no row for the id; nothing is ever inserted.
        int rows = getJdbcTemplate().update( updateCredentials, credentials.getUsername(), credentials.getStringPassword(), entityId );
        if( rows == 0 )
        {
            throw new CredentialsException( "No row found in " + tableName + " for id " + entityId + " to store credentials" );
        }
    }

    /**
     * Blanks username and password; the row itself stays.
     */
    @Override
    public void removeCredentials( long entityId )
    {
        // The update count is not checked here, so removing credentials for an unknown id passes
        // silently.
        getJdbcTemplate().update( updateCredentials, "", "", entityId );
    }
}
