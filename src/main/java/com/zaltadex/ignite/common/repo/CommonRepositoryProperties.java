/*
 * Keeps a database repository's settings as strings in an enum-keyed map, alongside a separately
 * held credentials supplier. Most getters and setters read or write a single key.
 * setCommonRepositoryProperties copies every key except user and password from a supplied map and
 * stores the supplier. A few accessors derive values: the database type is parsed from its string,
 * the client socket timeout falls back to a system property, and the additional and driver
 * property maps are serialized to and from single strings. toString lists the stored entries with
 * the password masked.
 */
package com.zaltadex.ignite.common.repo;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.domain.CredentialsSupplier;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds the required properties of a database repository including name, type, host
 * information, SID and credentials.
 *
 */
public class CommonRepositoryProperties
{
    /**
     * EnumMap iterates in the enum's declaration order, which fixes the order of entries in
     * toString; keys that were never set read as null.
     */
    private final Map<RepositoryProperty, String> propertiesMap = new EnumMap<>( RepositoryProperty.class );
    private CredentialsSupplier credentialsSupplier;

    private String get( RepositoryProperty property )
    {
        return propertiesMap.get( property );
    }

    private String put( RepositoryProperty property, String value )
    {
        return propertiesMap.put( property, value );
    }

    public DatabaseType getDatabaseType()
    {
        // A missing, empty or blank type string yields UNKNOWN; otherwise the trimmed text is
        // parsed, e.g. " oracle " is passed on as "oracle".
        DatabaseType databaseType = DatabaseType.UNKNOWN;
        String databaseTypeStr = propertiesMap.get( RepositoryProperty.DB_TYPE );
        if( databaseTypeStr != null && !databaseTypeStr.trim().isEmpty() )
            databaseType = DatabaseType.fromString( databaseTypeStr.trim() );

        return databaseType;
    }

    public void setDatabaseType( DatabaseType databaseType )
    {
        // Stores the enum's toString form, which getDatabaseType later passes back to fromString;
        // a null argument throws here.
        propertiesMap.put( RepositoryProperty.DB_TYPE, databaseType.toString() );
    }

    public String getName()
    {
        return propertiesMap.get( RepositoryProperty.NAME );
    }

    public void setName( String name )
    {
        propertiesMap.put( RepositoryProperty.NAME, name );
    }

    public void setCommonRepositoryProperties( Map<RepositoryProperty, String> propertiesMap, CredentialsSupplier credentialsSupplier )
    {
        // Merges rather than replaces: keys absent from the argument keep their current values,
        // and user and password are never copied in, so the user name comes only from the
        // supplier.
        for( RepositoryProperty property : propertiesMap.keySet() )
            if( property != RepositoryProperty.USER && property != RepositoryProperty.PASSWORD )
            {
                String propertyValue = propertiesMap.get( property );

                if( !StringUtils.equals( get( property ), propertyValue ) )
                    put( property, propertyValue );
            }

        // Replaced on every call, even with null, in which case getUser returns null.
        this.credentialsSupplier = credentialsSupplier;
    }

    public CredentialsSupplier getCredentialsSupplier()
    {
        return credentialsSupplier;
    }

    public String getGuid()
    {
        return propertiesMap.get( RepositoryProperty.GUID );
    }

    public void setGuid( String guid )
    {
        propertiesMap.put( RepositoryProperty.GUID, guid );
    }

    public String getDatabaseName()
    {
        return propertiesMap.get( RepositoryProperty.DB_NAME );
    }

    public void setDatabaseName( String databaseName )
    {
        propertiesMap.put( RepositoryProperty.DB_NAME, databaseName );
    }

    public String getHost()
    {
        return propertiesMap.get( RepositoryProperty.HOST );
    }

    public void setHost( String host )
    {
        propertiesMap.put( RepositoryProperty.HOST, host );
    }

    public String getPort()
    {
        return propertiesMap.get( RepositoryProperty.PORT );
    }

    public void setPort( String port )
    {
        propertiesMap.put( RepositoryProperty.PORT, port );
    }

    public String getServiceName() { return propertiesMap.get(RepositoryProperty.ORACLE_SERVICE_NAME); }

    public void setServiceName( String serviceName)
    {
        propertiesMap.put( RepositoryProperty.ORACLE_SERVICE_NAME, serviceName );
    }

    public String getSID()
    {
        return propertiesMap.get( RepositoryProperty.ORACLE_SID );
    }

    public void setSID( String sid )
    {
        propertiesMap.put( RepositoryProperty.ORACLE_SID, sid );
    }

    public String getOracleConnectDescriptor()
    {
        return propertiesMap.get( RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR );
    }

    public void setOracleConnectDescriptor( String connectDescriptor )
    {
        propertiesMap.put( RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR, connectDescriptor );
    }

    /**
     * Returns the client socket timeout for this repository.
     *
     * This value is obtained from context, in the following order:
     * <ol>
     * <li>The value for this specific repository from repo.properties.</li>
     * <li>The value obtained from system property (-Dcom.zaltadex.iwc.repo.defaultSocketTimeout).</li>
     * </ol>
     *
     * If no value could be determined, then null is returned.
     *
     * @return the integer socket timeout, or null if the value could not be determined
     */
    public Integer getClientSocketTimeout()
    {
        // Resolution order: the repository's own CLIENT_SO_TIMEOUT value, then the system
        // property, then null. The blank check trims, but parsing uses the raw text, so a value
        // such as " 30" is reported as invalid and falls through to the system property.
        Integer socketTimeout = null;

        String socketTimeoutStr = propertiesMap.get( RepositoryProperty.CLIENT_SO_TIMEOUT );
        if( socketTimeoutStr != null && !socketTimeoutStr.trim().isEmpty() )
        {
            try
            {
                socketTimeout = Integer.valueOf( socketTimeoutStr );
            }
            catch( NumberFormatException nfe )
            {
                // value is invalid, ignore and use the system default timeout
                System.err.println( "Invalid value ["+socketTimeoutStr+"] for property ["+RepositoryProperty.CLIENT_SO_TIMEOUT.getName()+"] in repo.properties" );
                socketTimeout = null;
            }
        }

        // socketTimeout still null, try the com.zaltadex.iwc.repo.defaultSocketTimeout system property
        if( socketTimeout == null )
        {
            // Reached when the repository value is absent, blank or unparseable.
            socketTimeoutStr = System.getProperty("com.zaltadex.iwc.repo.defaultSocketTimeout");
            if( socketTimeoutStr != null && !socketTimeoutStr.trim().isEmpty() )
            {
                try
                {
                    socketTimeout = Integer.valueOf(  socketTimeoutStr );
                }
                catch( NumberFormatException nfe )
                {
                    System.err.println( "Invalid value ["+socketTimeoutStr+"] for system property [com.zaltadex.iwc.repo.defaultSocketTimeout]" );
                    socketTimeout = null;
                }
            }
        }

        // Null only when neither source gives a parseable integer; zero and negative values are
        // returned unchanged.
        return socketTimeout;
    }

    /**
     * @return the URL to be used when connecting to this repository.
     */
    public String getOverrideUrl()
    {
        return propertiesMap.get( RepositoryProperty.OVERRIDE_URL );
    }

    public void setOverrideUrl( String overrideUrl )
    {
        propertiesMap.put( RepositoryProperty.OVERRIDE_URL, overrideUrl );
    }

    public String getOverrideDriverClassName()
    {
        return propertiesMap.get(RepositoryProperty.OVERRIDE_DRIVER_CLASSNAME);
    }

    public void setOverrideDriverClassName( String overrideDriverClassName )
    {
        propertiesMap.put( RepositoryProperty.OVERRIDE_DRIVER_CLASSNAME, overrideDriverClassName );
    }

    public String getJdbcDriverName()
    {
        return propertiesMap.get(RepositoryProperty.JDBC_DRIVER_NAME);
    }

    /**
     * @return a map of the additional properties for this repository.
     * Never null but may be empty.
     */
    @NotNull
    public Map<String, String> getAdditionalProperties()
    {
        // Read back through JdbcUtils from the single serialized string stored under ADD_PROPS.
        return JdbcUtils.deserializeProperties( propertiesMap.get( RepositoryProperty.ADD_PROPS ) );
    }

    public void setAdditionalProperties(@NotNull Map<String, String> additionalProperties )
    {
        // Overwrites the whole stored map; to change one entry, read the map, modify it and set it
        // back.
        propertiesMap.put( RepositoryProperty.ADD_PROPS, JdbcUtils.serializeProperties( additionalProperties ) );
    }

    /**
     * @return a map of the jdbc driver properties for this repository.
     * Never null but may be empty.
     */
    @NotNull
    public Map<String, String> getJdbcDriverProperties()
    {
        // Same scheme as the additional properties, but stored under URL_PROPS.
        return JdbcUtils.deserializeProperties( propertiesMap.get( RepositoryProperty.URL_PROPS ) );
    }

    public void setJdbcDriverProperties(@NotNull Map<String, String> jdbcDriverProperties )
    {
        propertiesMap.put( RepositoryProperty.URL_PROPS, JdbcUtils.serializeProperties( jdbcDriverProperties) );
    }

    public String getUser()
    {
        // Taken from the supplier on each call rather than from the map, so it tracks whatever the
        // supplier reports.
        return credentialsSupplier == null ? null : credentialsSupplier.getUsername();
    }

    @Override
    public String toString()
    {
        StringBuilder repoBuilder = new StringBuilder( "Repository Properties [" );
        // Only PASSWORD is masked; every other value, including null, is appended as it stands.
        for( Map.Entry<RepositoryProperty, String> property : propertiesMap.entrySet() )
        {
            if( property.getKey() == RepositoryProperty.PASSWORD )
                repoBuilder.append( property.getKey().getName() ).append( "=*****," );
            else
                repoBuilder.append( property.getKey().getName() ).append( "=" ).append( property.getValue() ).append( "," );
        }

        // E.g. "Repository Properties [repo.name=a,repo.host=b," becomes
        // "...[repo.name=a,repo.host=b]", and an empty map gives "Repository Properties []".
        String repoStr = repoBuilder.toString();
        // drop the trailing separator, if any
        if( repoStr.endsWith( "," ) )
            repoStr = repoStr.substring( 0, repoStr.length() - 1 );
        return repoStr + "]";
    }
}
