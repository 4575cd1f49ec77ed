/*
 * Dispatches each query call to the provider registered under the entity's table name.
 * createRelation, createFilteredRelation and entitySupportsFilters take the name from the storage
 * reference, while getEntityColumns takes it directly. All four forward their arguments unchanged
 * and throw IllegalStateException for a name that has no registered provider.
 */
package com.telletix.dpa.swis.dataprovider;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;

import java.util.HashMap;
import java.util.Map;

/**
 * DataProvider implementation which reroutes queries
 * to individual DPA-specific data providers for each entity.
 */
public class DpaDataProvider extends BaseDataProvider {

    /**
     * Keyed by exact entity name, so lookups are case-sensitive. The setter swaps in the caller's
     * map, and a null map makes every call throw NullPointerException.
     */
    private Map<String, IDataProvider> dataProviders = new HashMap<>();

    public void setDataProviders(Map<String, IDataProvider> dataProviders) {
        this.dataProviders = dataProviders;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference table, Iterable<IProperty> properties) {

        // Only the table's name takes part in routing; the full reference is still passed to the
        // chosen provider.
        String entityName = table.getTable().getName();

        IDataProvider dataProvider = dataProviders.get(entityName);
        if (dataProvider != null) {
            return dataProvider.createRelation(table, properties);
        } else {
            // Reached for any name missing from the map, including one registered with a null
            // provider.
            throw new IllegalStateException("Internal error: unknown entity: " + entityName);
        }
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference table, Iterable<IProperty> properties, IExpression filter) {
        String entityName = table.getTable().getName();

        IDataProvider dataProvider = dataProviders.get(entityName);
        if (dataProvider != null) {
            return dataProvider.createFilteredRelation(table, properties, filter);
        } else {
            throw new IllegalStateException("Internal error: unknown entity: " + entityName);
        }
    }

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference table) {
        String entityName = table.getTable().getName();

        IDataProvider dataProvider = dataProviders.get(entityName);
        if (dataProvider != null) {
            return dataProvider.entitySupportsFilters(table);
        } else {
            throw new IllegalStateException("Internal error: unknown entity: " + entityName);
        }
    }

    @Override
    public Iterable<IProperty> getEntityColumns(String entityName) {
        // Overrides the null default inherited from BaseDataProvider, so an unknown entity fails
        // loudly here instead of yielding null.
        IDataProvider dataProvider = dataProviders.get(entityName);
        if (dataProvider != null) {
            return dataProvider.getEntityColumns(entityName);
        } else {
            throw new IllegalStateException("Internal error: unknown entity: " + entityName);
        }
    }
}
