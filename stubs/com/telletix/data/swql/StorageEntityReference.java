/*
 * Stand-in for the maker's query-language model (no registry serves it): the plain entity
 * reference.
 */
package com.telletix.data.swql;

import com.telletix.data.entity.schemamodel.IEntity;

import java.util.ArrayList;
import java.util.List;

public class StorageEntityReference implements IStorageEntityReference {

    private final IEntity table;
    private final List<IPropertyReference> properties;

    public StorageEntityReference(IEntity table, List<? extends IPropertyReference> properties) {
        this.table = table;
        this.properties = new ArrayList<>(properties);
    }

    @Override
    public IEntity getTable() {
        return table;
    }

    @Override
    public List<IPropertyReference> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return table.getName() + properties;
    }
}
