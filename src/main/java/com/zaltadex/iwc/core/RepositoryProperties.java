/*
 * Turns common repository settings into connection properties for the repository database and
 * exposes identity and naming details derived from them. Oracle repositories take a connect
 * descriptor, service name and SID, while other types take a database name. The authentication
 * scheme is always set to password. The driver class comes from an explicit override when one is
 * present, or else is chosen from the server type.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.domain.CredentialsSupplier;

import java.util.StringTokenizer;

public class RepositoryProperties
{
    private final DatabaseType dbType;
    private final String displayName;
    private final String guid;
    
    // Repository connection info.
    private final ConnectionProperties connectionProperties;


    // Builds the connection properties used for connecting to the repository database.
    public RepositoryProperties( CommonRepositoryProperties p )
    {
        this.dbType = p.getDatabaseType();
        this.guid = p.getGuid();
        this.displayName = p.getName();

        this.connectionProperties = new ConnectionProperties( dbType, ConnectionTarget.REPOSITORY );
        connectionProperties.setHost( p.getHost() );
        connectionProperties.setPort( p.getPort() );

        // Only Oracle uses the connect descriptor, service name and SID; every other type sets
        // just the database name.
        if ( dbType == DatabaseType.ORACLE )
        {
            connectionProperties.setOracleConnectionString( p.getOracleConnectDescriptor() );

            // Oracle-specific override properties
            connectionProperties.setServiceName( p.getServiceName() );
            connectionProperties.setOracleSID( p.getSID() );
        }
        else
        {
            connectionProperties.setDatabaseName( p.getDatabaseName() );
        }

        // Socket timeout is set only when configured, leaving the ConnectionProperties default
        // otherwise.
        Integer clientSocketTimeout = p.getClientSocketTimeout();
        if ( clientSocketTimeout != null )
        {
            connectionProperties.setSocketTimeout( clientSocketTimeout );
        }
        connectionProperties.setAdditionalProperties( p.getAdditionalProperties() );
        connectionProperties.setJdbcDriverProperties( p.getJdbcDriverProperties() );

        connectionProperties.setAuthenticationScheme( AuthenticationSchema.PASSWORD );
        CredentialsSupplier credentialsSupplier = p.getCredentialsSupplier();
        // The credentials supplier is bound only when present; without one, no supplier is set on
        // the properties.
        if ( credentialsSupplier != null )
        {
            connectionProperties.setCredentialsSupplier( credentialsSupplier::getCredentials );
        }

        connectionProperties.setJdbcDriverName( p.getJdbcDriverName() );
        String overrideDriverClassName = p.getOverrideDriverClassName();
        // Both null and empty overrides fall through to the driver derived from the database type.
        if ( StringUtils.isNotEmpty( overrideDriverClassName ) )
        {
            connectionProperties.setJdbcDriverClassName( overrideDriverClassName );
        }
        else
        // Determine driver from server type
        {
            CommonJdbcConnectionUtils.setRepoJdbcDriver( connectionProperties );
        }
    }

    public DatabaseType getDatabaseType()
    {
        // Reads the type back from the connection properties, which were created from the same
        // dbType.
        return connectionProperties.getDatabaseType();
    }

    public ConnectionProperties getConnectionProperties()
    {
        return connectionProperties.cloneProperties();
    }

    public String getPassword()
    {
        return connectionProperties.getPassword();
    }

    public String getOwner()
    {
        return connectionProperties.getFullUserName();
    }

    public String getUserName()
    {
        String owner = getOwner();
        if ( owner != null )
        {
            StringTokenizer tokens = new StringTokenizer( owner, "\\" );
            if ( tokens.countTokens() == 2 )
            {
                tokens.nextToken();
                return tokens.nextToken();
            }
            else
            {
                return owner; // Default to full owner
            }
        }
        else
        {
            return null;
        }
    }

    public String getGuid()
    {
        return guid;
    }

    public String getDisplayName()
    {
        String repositoryName = displayName;
        // Only SQL Server names get the database suffix, e.g. "Prod" with database "iwc" becomes
        // "Prod (iwc)".
        if ( dbType == DatabaseType.SQLSERVER && connectionProperties.getDatabaseName() != null )
        {
            repositoryName += " (" + connectionProperties.getDatabaseName() + ")";
        }
        return repositoryName;
    }
}
