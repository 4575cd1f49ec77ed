/*
 * Context factory that resolves the database property names a rule uses, indexes the repository's
 * databases by id, and hands out contexts bound to one database id. Custom property values come
 * straight from the prebuilt AggregatedCustomProperties. Database property values are read on the
 * first request for a database and then cached for every later context with that id.
 */
package com.telletix.dpa.rules;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.rules.expression.DatabaseProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluation contexts over the databases of a repository and custom property values read
 * beforehand. The values of the database properties a rule uses are read once per database.
 */
public class RuleEvaluationContextFactoryImpl implements RuleEvaluationContextFactory {

    @NotNull
    private final AggregatedCustomProperties customProperties;
    @NotNull
    private final Set<DatabaseProperty> databaseProperties;
    @NotNull
    private final Map<Integer, MonitoredDatabase> databases;
    /**
     * Cache from database id to property values, filled lazily and guarded by the synchronized
     * accessor below.
     */
    private final Map<Integer, Map<DatabaseProperty, String>> databasePropertyValues = new HashMap<>();

    /**
     * @param repository         gives the databases and their properties
     * @param customProperties   the values of the custom properties the rules use
     * @param databaseProperties names of the database properties the rules use
     */
    public RuleEvaluationContextFactoryImpl(@NotNull Repository repository, @NotNull AggregatedCustomProperties customProperties,
                                            @NotNull Set<String> databaseProperties) {
        this.customProperties = customProperties;
        // Names that DatabaseProperty.find does not recognize are dropped, so names {A, B} with
        // only A known give a one-element set.
        this.databaseProperties = databaseProperties.stream()
                .map(DatabaseProperty::find)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
        // When no database property is used, the repository's databases are never fetched.
        // Duplicate ids keep the first database; toMap without the merge function would throw
        // IllegalStateException.
        this.databases = this.databaseProperties.isEmpty() ? Map.of() : Arrays.stream(repository.getDatabases())
                .collect(Collectors.toMap(MonitoredDatabase::getId, Function.identity(), (first, second) -> first));
    }

    @Override
    public boolean hasCustomProperty(@NotNull String propertyName) {
        return customProperties.hasProperty(propertyName);
    }

    @NotNull
    @Override
    public RuleEvaluationContext createContext(int databaseId) {
        return new RuleEvaluationContext() {
            @NotNull
            @Override
            public Set<String> getDatabasePropertyValues(@NotNull String propertyName) {
                String value = DatabaseProperty.find(propertyName)
                        .map(property -> getDatabasePropertyValuesOf(databaseId).get(property))
                        .orElse(null);
                // An unknown name, a property outside the rule's set, a database missing from the
                // repository and an empty string all end as an empty set. Otherwise the set holds
                // exactly one value.
                return value == null || value.isEmpty() ? Set.of() : Set.of(value);
            }

            @NotNull
            @Override
            public Set<String> getCustomPropertyValues(@NotNull String propertyName) {
                return customProperties.getValues(databaseId, propertyName);
            }
        };
    }

    /**
     * Synchronized because the HashMap cache is shared by every context this factory creates;
     * property reads run while the lock is held.
     */
    private synchronized Map<DatabaseProperty, String> getDatabasePropertyValuesOf(int databaseId) {
        return databasePropertyValues.computeIfAbsent(databaseId, id -> {
            MonitoredDatabase database = databases.get(id);
            Map<DatabaseProperty, String> values = new HashMap<>();
            // An id missing from the repository still caches an empty map, so it is not looked up
            // again.
            if (database != null) {
                databaseProperties.forEach(property -> values.put(property, property.read(database)));
            }
            return values;
        });
    }
}
