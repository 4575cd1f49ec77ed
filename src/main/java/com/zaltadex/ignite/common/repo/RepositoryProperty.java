/*
 * Lists the keys of repository settings, each tied to a dotted text name and, for credential keys,
 * to the credentials provider type it belongs to. fromName maps a text name back to its constant.
 * getCredentialsProviderTypeSpecific selects the constants tied to one provider type.
 */
package com.zaltadex.ignite.common.repo;

import com.telletix.dpa.credentials.domain.CredentialsProviderType;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public enum RepositoryProperty
{
    NAME( "repo.name" ),
    /**
     * Only USER, PASSWORD and CYBERARK_QUERY carry a provider type; all others get null through
     * the one-argument constructor.
     */
    USER( "repo.user", CredentialsProviderType.DPA ),
    PASSWORD( "repo.password", CredentialsProviderType.DPA),
    CYBERARK_QUERY( "repo.cyberarkQuery", CredentialsProviderType.CYBERARK_REMOTE),
    GUID( "repo.guid" ),
    GUID_HASH( "repo.guid.hash" ),
    DB_NAME( "repo.databaseName" ),
    HOST( "repo.host"),
    PORT( "repo.port" ),
    DB_TYPE( "repo.databaseType" ),
    ORACLE_SID( "repo.sid" ),
    ORACLE_CONNECT_DESCRIPTOR( "repo.connectDescriptor" ),
    ORACLE_SERVICE_NAME( "repo.serviceName" ),
    CREATED( "repo.created" ),
    ADD_PROPS("repo.additionalProperties"),
    URL_PROPS("repo.jdbcDriverProperties"),
    SO_TIMEOUT( "repo.socketTimeout" ),
    CLIENT_SO_TIMEOUT( "repo.clientSocketTimeout" ),

    DPAS( "repo.dpas" ),

    OVERRIDE_URL( "repo.overrideUrl" ),
    OVERRIDE_DRIVER_CLASSNAME( "repo.overrideDriverClassName" ),
    JDBC_DRIVER_NAME("repo.jdbcDriverName");

    private final String name;
    private final CredentialsProviderType credentialsProviderType;

    RepositoryProperty( String name )
    {
        this( name, null );
    }

    RepositoryProperty( String name, CredentialsProviderType credentialsProviderType )
    {
        this.name = name;
        this.credentialsProviderType = credentialsProviderType;
    }

    public String getName()
    {
        return name;
    }

    public CredentialsProviderType getCredentialsProviderType()
    {
        return credentialsProviderType;
    }

    public static RepositoryProperty fromName( String name )
    {
        // Linear scan with an exact, case-sensitive match; an unknown or null name returns null
        // rather than throwing.
        return Arrays.stream( RepositoryProperty.values() )
            .filter( property -> property.getName().equals( name ) )
            .findFirst()
            .orElse( null );
    }

    /**
     * Compares by identity, so DPA gives USER and PASSWORD, while null returns every constant that
     * has no provider type.
     */
    public static Collection<RepositoryProperty> getCredentialsProviderTypeSpecific(CredentialsProviderType credentialsProviderType)
    {
        return Arrays.stream( RepositoryProperty.values() )
            .filter( property -> property.credentialsProviderType == credentialsProviderType )
            .collect( Collectors.toList() );
    }
}
