/*
 * Read-only view of a monitored database: its identity, type, version, edition and JDBC driver
 * class, plus values looked up per Parameter, with a separate lookup for repository values.
 */
package com.zaltadex.ignite.common.database;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

public interface MonitoredDatabasePropertyProvider {

    Integer getId();

    String getName();

    DatabaseType getDatabaseType();

    DatabaseVersion getDatabaseVersion();

    ParameterValue getParameter(Parameter parameter);

    ParameterValue getRepositoryParameterValue(Parameter parameter);

    String getEditionString();

    String getJdbcDriverClassName();

}
