package com.telletix.dpa;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

import java.util.Map;

/**
 * The properties of the repository DPA connects to: where it is, what it is and how to reach it.
 */
public interface RepositoryProps {

    String getName();

    DatabaseType getDatabaseType();

    /**
     * Returns the product's own DatabaseType enum, unlike getDatabaseType, which returns the
     * connection library's type of the same simple name.
     */
    com.telletix.dpa.database.domain.enums.DatabaseType getRepositoryDatabaseType();

    /**
     * The database type as written in the repository properties.
     */
    String getRawDatabaseType();

    DatabaseVersion getDatabaseVersion();

    boolean isOracle8Repo();

    ConnectionProperties getConnectionProperties();

    String getSID();

    String getOracleConnectDescriptor();

    String getOverrideDriverClassName();

    String getOverrideUrl();

    Map<String, String> getAdditionalProperties();

    Map<String, String> getJdbcDriverProperties();

    /**
     * Socket timeout of repository connections, in seconds.
     */
    int getSocketTimeout();
}
