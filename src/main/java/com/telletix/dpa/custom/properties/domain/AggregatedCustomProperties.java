package com.telletix.dpa.custom.properties.domain;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Custom property values of a set of databases: for each database the ids of the values assigned
 * per property id, and the names of the properties and values by id.
 */
public class AggregatedCustomProperties {

    @NotNull
    private final Map<Integer, Map<Long, Set<Long>>> propertyValueIdsByDb;
    @NotNull
    private final Map<Long, String> propertyNames;
    @NotNull
    private final Map<Long, String> propertyValues;

    /**
     * @param propertyValueIdsByDb database id to (property id to the ids of the values assigned)
     * @param propertyNames        property id to property name
     * @param propertyValues       value id to value
     */
    public AggregatedCustomProperties(@NotNull Map<Integer, Map<Long, Set<Long>>> propertyValueIdsByDb,
                                      @NotNull Map<Long, String> propertyNames,
                                      @NotNull Map<Long, String> propertyValues) {
        // The maps are kept as passed in, not copied, so later changes to them show here.
        this.propertyValueIdsByDb = propertyValueIdsByDb;
        this.propertyNames = propertyNames;
        this.propertyValues = propertyValues;
    }

    /**
     * Whether a property of this name is known; the names are compared ignoring case.
     */
    public boolean hasProperty(@NotNull String propertyName) {
        // This is a linear scan over all property names.
        return propertyNames.values().stream().anyMatch(propertyName::equalsIgnoreCase);
    }

    /**
     * The values of the named property assigned to the database; empty when it has none.
     */
    @NotNull
    public Set<String> getValues(int databaseId, @NotNull String propertyName) {
        // An unknown database gives an empty map, so every property yields an empty set.
        Map<Long, Set<Long>> valueIdsByProperty = propertyValueIdsByDb.getOrDefault(databaseId, Collections.emptyMap());
        // Every property id whose name matches ignoring case contributes. With ids 1 "Env" and 2
        // "ENV" holding value ids {10} and {11}, both values are returned. Value ids missing from
        // propertyValues are dropped.
        return propertyNames.entrySet().stream()
                .filter(property -> propertyName.equalsIgnoreCase(property.getValue()))
                .flatMap(property -> valueIdsByProperty.getOrDefault(property.getKey(), Collections.emptySet()).stream())
                .map(propertyValues::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return "AggregatedCustomProperties{propertyValueIdsByDb=" + propertyValueIdsByDb + ", propertyNames=" + propertyNames
                + ", propertyValues=" + propertyValues + '}';
    }
}
