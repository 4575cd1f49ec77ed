package com.telletix.dpa.custom.properties;

import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.database.serverinfo.MonitoredDatabaseProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the custom properties that rules are evaluated against.
 */
public interface AggregatedCustomPropertiesInfoProvider {

    /**
     * The values of the named custom properties assigned to each database the provider gives.
     *
     * @param propertyNames names of the properties to read
     * @param provider      the databases to read them for
     */
    @NotNull
    AggregatedCustomProperties getAggregatedProperties(@NotNull Set<String> propertyNames, MonitoredDatabaseProvider provider);

    /**
     * Names of all custom properties.
     */
    @NotNull
    Set<String> getPropertyNames();
}
