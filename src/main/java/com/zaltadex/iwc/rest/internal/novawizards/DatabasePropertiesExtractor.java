/*
 * Reads cluster traits from generic database properties by testing the concrete type. It reports
 * availability-group listeners for SQL Server, and RAC status, multitenancy and RAC node names for
 * Oracle. Any other type, and null as well, since instanceof is false for null, yields false or an
 * empty set.
 */
package com.zaltadex.iwc.rest.internal.novawizards;

import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.properties.domain.DatabaseClusterProperties;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class DatabasePropertiesExtractor {

    private DatabasePropertiesExtractor() {
    }

    /**
     * The lambda's result is boxed into a Boolean to fit Function; any input that is not SQL
     * Server properties gives false.
     */
    public static final Function<DatabaseProperties, Boolean> isAgListener = properties -> {
        if (properties instanceof SqlServerDatabaseProperties) {
            return ((SqlServerDatabaseProperties) properties).isAgListener();
        } else {
            return false;
        }
    };

    public static final Function<DatabaseProperties, Boolean> isRac = properties -> {
        if (properties instanceof OracleDatabaseProperties) {
            return ((OracleDatabaseProperties) properties).isRac();
        } else {
            return false;
        }
    };

    /**
     * Only Oracle properties can report multitenant; every other type gives false.
     */
    public static final Function<DatabaseProperties, Boolean> isMultitenant = properties -> {
        if (properties instanceof OracleDatabaseProperties) {
            return ((OracleDatabaseProperties) properties).isMultitenant();
        } else {
            return false;
        }
    };

    /**
     * Maps each RAC node to its full node name and collects the names into a set, so nodes sharing
     * a full name appear once and the order is undefined.
     */
    public static final Function<DatabaseProperties, Set<String>> racNodes = properties -> {
        if (properties instanceof OracleDatabaseProperties) {
            return ((OracleDatabaseProperties) properties).getRacNodes().stream()
                                              .map(DatabaseClusterProperties::getFullNodeName)
                                              .collect(Collectors.toSet());
        } else {
            // Set.of() is immutable, so callers cannot add to the result they get for non-Oracle
            // input.
            return Set.of();
        }
    };


}
